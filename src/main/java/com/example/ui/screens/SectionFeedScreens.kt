/*
 * Builds the section feed screens for the app's content hubs. Each public section screen makes a
 * language-dependent list of FeedFilter chips and picks a web fallback URL, then hands both to the
 * private SectionFeedContent. That composable owns a keyed FeedViewModel, the saved chip index,
 * and the gradient header, filter row, banner and paginated feed. CategoryFeedScreen is a
 * standalone variant with a Material TopAppBar, and its filters are optional. In both, the active
 * filter drives FeedViewModel.ensureLoaded from a LaunchedEffect and applyFilter on chip taps,
 * while the view model's four flows feed PaginatedArticleFeed.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.ads.AdaptiveBannerAd
import com.example.data.model.Article
import com.example.data.model.CategoryInfo
import com.example.data.model.HubSectionKey
import com.example.data.repository.ScienceMasterRepository
import com.example.ui.components.CategoryFilterRow
import com.example.ui.components.PaginatedArticleFeed
import com.example.ui.theme.RoyalBlue
import com.example.ui.theme.RoyalBlueDark
import com.example.ui.viewmodel.FeedFilter
import com.example.ui.viewmodel.FeedViewModel
import com.example.util.AppLanguage
import com.example.util.LocalAppStrings

/**
 * Top-level section with no back button, so the header shows the section icon and a search button.
 * Search always sends the fixed query "madhyamik", whichever chip is selected.
 */
@Composable
fun MadhyamikScreen(
    repository: ScienceMasterRepository,
    language: AppLanguage,
    discoveredCategory: CategoryInfo?,
    bookmarkedIds: Set<Int>,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onSearchClick: (String) -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val isBn = language == AppLanguage.BENGALI
    // The list is rebuilt on every recomposition, with only the label switching on language. Its
    // order defines the chip indices that SectionFeedContent saves, so reordering entries changes
    // which chip a restored index selects. Only the first entry carries the discovered category
    // id, which is null when no category was discovered; the other five filter by search text
    // alone.
    val filters = listOf(
        FeedFilter(if (isBn) "সব মাধ্যমিক" else "All Madhyamik", discoveredCategory?.id, "madhyamik"),
        FeedFilter(if (isBn) "ভৌত বিজ্ঞান" else "Physical Science", searchQuery = "physical science"),
        FeedFilter(if (isBn) "জীবন বিজ্ঞান" else "Life Science", searchQuery = "life science"),
        FeedFilter(if (isBn) "গণিত" else "Mathematics", searchQuery = "math"),
        FeedFilter(if (isBn) "সাজেশন" else "Suggestions", searchQuery = "suggestion"),
        FeedFilter(if (isBn) "মক টেস্ট" else "Mock Tests", searchQuery = "mock test")
    )
    // A discovered category's link takes precedence, and the enum's fixed URL is used only when
    // discoveredCategory is null.
    val fallbackUrl = discoveredCategory?.link ?: HubSectionKey.MADHYAMIK.fallbackUrl
    // remember(onSearchClick) keeps the adapted zero-argument lambda stable across recompositions
    // until the caller passes a different callback.
    SectionFeedContent(
        sectionKey = "madhyamik",
        title = strings.catMadhyamik,
        subtitle = strings.madhyamikDesc,
        icon = Icons.Filled.MenuBook,
        fallbackUrl = fallbackUrl,
        filters = filters,
        repository = repository,
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onArticleClick,
        onBookmarkClick = onBookmarkClick,
        onSearchClick = remember(onSearchClick) { { onSearchClick("madhyamik") } },
        onOpenFallbackUrl = onOpenFallbackUrl
    )
}

/**
 * Same shape as MadhyamikScreen, but with sectionKey "hs". Its search button sends "semester"
 * rather than the "HS" query used by the first chip.
 */
@Composable
fun HigherSecondaryScreen(
    repository: ScienceMasterRepository,
    language: AppLanguage,
    discoveredCategory: CategoryInfo?,
    bookmarkedIds: Set<Int>,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onSearchClick: (String) -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val isBn = language == AppLanguage.BENGALI
    // Five chips. The "Science" chip sends one combined query string, "chemistry physics biology",
    // rather than three separate filters.
    val filters = listOf(
        FeedFilter(if (isBn) "সব উচ্চমাধ্যমিক" else "All HS", discoveredCategory?.id, "HS"),
        FeedFilter(if (isBn) "সেমিস্টার আপডেট" else "Semester Updates", searchQuery = "semester"),
        FeedFilter(if (isBn) "বিজ্ঞান বিভাগ" else "Science", searchQuery = "chemistry physics biology"),
        FeedFilter(if (isBn) "রুটিন ও নোটিশ" else "Routines", searchQuery = "routine"),
        FeedFilter(if (isBn) "প্রশ্নপত্র" else "Question Papers", searchQuery = "question paper")
    )
    val fallbackUrl = discoveredCategory?.link ?: HubSectionKey.HIGHER_SECONDARY.fallbackUrl
    SectionFeedContent(
        sectionKey = "hs",
        title = strings.catHigherSec,
        subtitle = strings.higherSecDesc,
        icon = Icons.Filled.MenuBook,
        fallbackUrl = fallbackUrl,
        filters = filters,
        repository = repository,
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onArticleClick,
        onBookmarkClick = onBookmarkClick,
        onSearchClick = remember(onSearchClick) { { onSearchClick("semester") } },
        onOpenFallbackUrl = onOpenFallbackUrl
    )
}

/**
 * Sub-screen with a back button. In SectionFeedContent, showBackButton = true replaces the icon
 * tile with a back arrow and hides the search button, so the empty onSearchClick passed here is
 * never reachable from the header.
 */
@Composable
fun JobsCareerScreen(
    repository: ScienceMasterRepository,
    language: AppLanguage,
    discoveredCategory: CategoryInfo?,
    bookmarkedIds: Set<Int>,
    onBack: () -> Unit,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val isBn = language == AppLanguage.BENGALI
    // While this composable is in composition, the system back gesture calls onBack instead of the
    // default back handling. The header arrow calls the same onBack.
    BackHandler(onBack = onBack)
    val filters = listOf(
        FeedFilter(if (isBn) "সব আপডেট" else "All Career", discoveredCategory?.id, "job career"),
        FeedFilter(if (isBn) "সরকারি চাকরি" else "Govt Jobs", searchQuery = "recruitment"),
        FeedFilter(if (isBn) "\u0985\u09b2\u09bf\u09ae\u09cd\u09aa\u09bf\u09af\u09bc\u09be\u09a1" else "Olympiads", searchQuery = "olympiad"),
        FeedFilter(if (isBn) "স্কলারশিপ" else "Scholarships", searchQuery = "scholarship"),
        FeedFilter(if (isBn) "সাধারণ জ্ঞান" else "General Knowledge", searchQuery = "gk")
    )
    val fallbackUrl = discoveredCategory?.link ?: HubSectionKey.JOBS.fallbackUrl
    SectionFeedContent(
        sectionKey = "jobs",
        title = strings.catJobs,
        subtitle = strings.govtJobDesc,
        icon = Icons.Filled.Work,
        fallbackUrl = fallbackUrl,
        filters = filters,
        repository = repository,
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onArticleClick,
        onBookmarkClick = onBookmarkClick,
        onSearchClick = {},
        onOpenFallbackUrl = onOpenFallbackUrl,
        showBackButton = true,
        onBack = onBack
    )
}

/**
 * Top-level section whose search button sends "scholarship". Its first chip uses the same query,
 * so searching matches the "All" chip.
 */
@Composable
fun ScholarshipScreen(
    repository: ScienceMasterRepository,
    language: AppLanguage,
    discoveredCategory: CategoryInfo?,
    bookmarkedIds: Set<Int>,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onSearchClick: (String) -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val isBn = language == AppLanguage.BENGALI
    // Ten chips, the longest list here. Labels that are identical in both languages are passed as
    // a single literal, with no language branch.
    val filters = listOf(
        FeedFilter(if (isBn) "সব স্কলারশিপ" else "All Scholarships", discoveredCategory?.id, "scholarship"),
        FeedFilter("SVMCM", searchQuery = "SVMCM"),
        FeedFilter(if (isBn) "নবান্ন" else "Nabanna", searchQuery = "nabanna"),
        FeedFilter(if (isBn) "ঐক্যশ্রী" else "Aikyashree", searchQuery = "aikyashree"),
        FeedFilter(if (isBn) "\u0993\u09df\u09c7\u09b8\u09bf\u09b8 (Oasis)" else "Oasis", searchQuery = "oasis"),
        FeedFilter("NMMSE", searchQuery = "NMMSE"),
        FeedFilter(if (isBn) "তরুণের স্বপ্ন" else "Taruner Swapna", searchQuery = "taruner swapna"),
        FeedFilter(if (isBn) "কন্যাশ্রী" else "Kanyashree", searchQuery = "kanyashree"),
        FeedFilter("NSP", searchQuery = "NSP"),
        FeedFilter("JBNSTS", searchQuery = "JBNSTS")
    )
    // Falls back to the enum's scholarship URL when no category was discovered.
    val fallbackUrl = discoveredCategory?.link ?: HubSectionKey.SCHOLARSHIP.fallbackUrl
    SectionFeedContent(
        sectionKey = "scholarship",
        title = strings.catScholarship,
        subtitle = strings.scholarshipDesc,
        icon = Icons.Filled.EmojiEvents,
        fallbackUrl = fallbackUrl,
        filters = filters,
        repository = repository,
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onArticleClick,
        onBookmarkClick = onBookmarkClick,
        onSearchClick = remember(onSearchClick) { { onSearchClick("scholarship") } },
        onOpenFallbackUrl = onOpenFallbackUrl
    )
}

/**
 * Back-enabled sub-screen with nine chips, one for each of classes 5 through 12 after the "All"
 * chip. It has no search button.
 */
@Composable
fun SyllabusScreen(
    repository: ScienceMasterRepository,
    language: AppLanguage,
    discoveredCategory: CategoryInfo?,
    bookmarkedIds: Set<Int>,
    onBack: () -> Unit,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val isBn = language == AppLanguage.BENGALI
    BackHandler(onBack = onBack)
    // Each class chip appends "syllabus" to its query. For example, "Class 9" sends "class 9
    // syllabus", so results stay within the syllabus topic.
    val filters = listOf(
        FeedFilter(if (isBn) "সব সিলেবাস" else "All Syllabus", discoveredCategory?.id, "syllabus"),
        FeedFilter(if (isBn) "পঞ্চম শ্রেণি" else "Class 5", searchQuery = "class 5 syllabus"),
        FeedFilter(if (isBn) "ষষ্ঠ শ্রেণি" else "Class 6", searchQuery = "class 6 syllabus"),
        FeedFilter(if (isBn) "সপ্তম শ্রেণি" else "Class 7", searchQuery = "class 7 syllabus"),
        FeedFilter(if (isBn) "অষ্টম শ্রেণি" else "Class 8", searchQuery = "class 8 syllabus"),
        FeedFilter(if (isBn) "নবম শ্রেণি" else "Class 9", searchQuery = "class 9 syllabus"),
        FeedFilter(if (isBn) "দশম শ্রেণি (মাধ্যমিক)" else "Class 10 (Madhyamik)", searchQuery = "class 10 syllabus"),
        FeedFilter(if (isBn) "একাদশ শ্রেণি" else "Class 11", searchQuery = "class 11 syllabus"),
        FeedFilter(if (isBn) "দ্বাদশ শ্রেণি (HS)" else "Class 12 (HS)", searchQuery = "class 12 syllabus")
    )
    val fallbackUrl = discoveredCategory?.link ?: HubSectionKey.SYLLABUS.fallbackUrl
    SectionFeedContent(
        sectionKey = "syllabus",
        title = strings.catSyllabus,
        subtitle = strings.syllabusDesc,
        icon = Icons.AutoMirrored.Filled.ListAlt,
        fallbackUrl = fallbackUrl,
        filters = filters,
        repository = repository,
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onArticleClick,
        onBookmarkClick = onBookmarkClick,
        onSearchClick = {},
        onOpenFallbackUrl = onOpenFallbackUrl,
        showBackButton = true,
        onBack = onBack
    )
}

/**
 * Back-enabled previous-year-paper screen. Its sectionKey "pyq" keys both the view model and the
 * saved chip index.
 */
@Composable
fun PyqScreen(
    repository: ScienceMasterRepository,
    language: AppLanguage,
    discoveredCategory: CategoryInfo?,
    bookmarkedIds: Set<Int>,
    onBack: () -> Unit,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val isBn = language == AppLanguage.BENGALI
    BackHandler(onBack = onBack)
    // The "All" chip and the Madhyamik and HS chips share the phrase "question paper", narrowed by
    // a board prefix. The VSO chip builds its label across two lines but sends only "VSO".
    val filters = listOf(
        FeedFilter(if (isBn) "সব প্রশ্নপত্র (PYQ)" else "All PYQ", discoveredCategory?.id, "question paper"),
        FeedFilter(if (isBn) "মাধ্যমিক PYQ" else "Madhyamik PYQ", searchQuery = "madhyamik question paper"),
        FeedFilter(if (isBn) "উচ্চমাধ্যমিক (HS)" else "HS PYQ", searchQuery = "hs question paper"),
        FeedFilter(
            if (isBn) "\u09ac\u09bf\u09a6\u09cd\u09af\u09be\u09b8\u09be\u0997\u09b0 \u09b8\u09be\u09af\u09bc\u09c7\u09a8\u09cd\u09b8 \u0985\u09b2\u09bf\u09ae\u09cd\u09aa\u09bf\u09af\u09bc\u09be\u09a1 (VSO)"
            else "Vidyasagar Science Olympiad (VSO)",
            searchQuery = "VSO"
        ),
        FeedFilter("NMMSE", searchQuery = "NMMSE question paper")
    )
    val fallbackUrl = discoveredCategory?.link ?: HubSectionKey.QUESTION_PAPERS.fallbackUrl
    SectionFeedContent(
        sectionKey = "pyq",
        title = strings.pyqTitle,
        subtitle = strings.pyqDesc,
        icon = Icons.Filled.HistoryEdu,
        fallbackUrl = fallbackUrl,
        filters = filters,
        repository = repository,
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onArticleClick,
        onBookmarkClick = onBookmarkClick,
        onSearchClick = {},
        onOpenFallbackUrl = onOpenFallbackUrl,
        showBackButton = true,
        onBack = onBack
    )
}

/**
 * Generic category feed with a Material TopAppBar instead of the gradient header. With filters it
 * behaves like SectionFeedContent, and without filters it loads categoryId plus fallbackQuery
 * directly. Unlike the section screens, it never shows a search button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryFeedScreen(
    sectionKey: String,
    title: String,
    categoryId: Int,
    fallbackQuery: String,
    fallbackUrl: String,
    repository: ScienceMasterRepository,
    bookmarkedIds: Set<Int>,
    onBack: () -> Unit,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit,
    filters: List<FeedFilter> = emptyList()
) {
    // Registers the system back gesture for this screen, matching the app-bar arrow below.
    BackHandler(onBack = onBack)

    // The "cat_feed_" prefix keeps these view models separate from the "section_feed_" ones even
    // when sectionKey values collide. The factory only matters the first time a key is created in
    // the current ViewModelStoreOwner.
    val feedViewModel: FeedViewModel = viewModel(
        key = "cat_feed_$sectionKey",
        factory = FeedViewModel.Factory(repository)
    )
    // Keying by sectionKey resets the chip index to 0 when a different section is shown.
    // rememberSaveable lets the index survive configuration changes.
    var selectedFilterIndex by rememberSaveable(sectionKey) { mutableIntStateOf(0) }
    // getOrElse guards a saved index that is too large for the current list by falling back to the
    // first chip. An empty list yields null, which selects the categoryId/fallbackQuery path
    // below.
    val activeFilter = if (filters.isNotEmpty()) filters.getOrElse(selectedFilterIndex) { filters.first() } else null

    // The effect restarts whenever the section, the fixed category inputs, the chip index or the
    // active filter's values change.
    LaunchedEffect(sectionKey, categoryId, fallbackQuery, selectedFilterIndex, activeFilter?.categoryId, activeFilter?.searchQuery) {
        // Non-positive category ids are treated as "no category"
        if (activeFilter != null) {
            // The first argument joins section, index, category id and query. For example, section
            // "news", index 1, id 12 and query "exam" give "news-1-12-exam". takeIf passes 12
            // through, while 0 or -3 become null.
            feedViewModel.ensureLoaded("$sectionKey-$selectedFilterIndex-${activeFilter.categoryId}-${activeFilter.searchQuery}", activeFilter.categoryId?.takeIf { it > 0 }, activeFilter.searchQuery)
        } else {
            // Without filters the index is not part of the string. For example, sectionKey "news",
            // categoryId -1 and fallbackQuery "science" give "news--1-science" and send a null
            // category with query "science".
            feedViewModel.ensureLoaded("$sectionKey-$categoryId-$fallbackQuery", categoryId.takeIf { it > 0 }, fallbackQuery)
        }
    }

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and
    // recomposes on each new value.
    val uiState by feedViewModel.uiState.collectAsStateWithLifecycle()
    val isRefreshing by feedViewModel.isRefreshing.collectAsStateWithLifecycle()
    val isLoadingMore by feedViewModel.isLoadingMore.collectAsStateWithLifecycle()
    val hasMore by feedViewModel.hasMore.collectAsStateWithLifecycle()

    Column(modifier = Modifier.fillMaxSize()) {
        // The app bar title is limited to one line with an ellipsis, so a long category name
        // cannot push the action icons off-screen.
        TopAppBar(
            title = {
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.minimumInteractiveComponentSize().testTag("category_back_button")
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
            actions = {
                IconButton(
                    onClick = { onOpenFallbackUrl(fallbackUrl, title) },
                    modifier = Modifier.minimumInteractiveComponentSize()
                ) {
                    Icon(Icons.Filled.Language, contentDescription = "Open in WebView")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )

        // Without filters, no chip row is drawn and selectedFilterIndex stays 0.
        if (filters.isNotEmpty()) {
            CategoryFilterRow(
                filters = filters,
                selectedIndex = selectedFilterIndex,
                onFilterSelected = { idx ->
                    selectedFilterIndex = idx
                    val chosen = filters[idx]
                    feedViewModel.applyFilter(chosen.categoryId, chosen.searchQuery)
                }
            )
        }

        // Banner sits between the chips and the feed, with 16 dp side padding and 4 dp vertical
        // padding.
        AdaptiveBannerAd(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

        // weight(1f) gives the feed all the height left after the app bar, chips and banner.
        // Refresh and next-page requests go straight to the view model.
        PaginatedArticleFeed(
            uiState = uiState,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            hasMore = hasMore,
            bookmarkedIds = bookmarkedIds,
            onRefresh = { feedViewModel.refresh() },
            onLoadNextPage = { feedViewModel.loadNextPage() },
            onArticleClick = onArticleClick,
            onBookmarkClick = onBookmarkClick,
            onOpenFallback = { onOpenFallbackUrl(fallbackUrl, title) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Shared body for all six section screens. filters must not be empty: filters.first() below throws
 * NoSuchElementException on an empty list. The callers here pass between five and ten chips.
 */
@Composable
private fun SectionFeedContent(
    sectionKey: String,
    title: String,
    subtitle: String,
    icon: ImageVector,
    fallbackUrl: String,
    filters: List<FeedFilter>,
    repository: ScienceMasterRepository,
    bookmarkedIds: Set<Int>,
    showBackButton: Boolean = false,
    onBack: () -> Unit = {},
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onSearchClick: () -> Unit,
    onOpenFallbackUrl: (String, String) -> Unit
) {
    // The view model is keyed per section, so each section keeps its own feed state while its
    // owner lives.
    val feedViewModel: FeedViewModel = viewModel(
        key = "section_feed_$sectionKey",
        factory = FeedViewModel.Factory(repository)
    )
    var selectedFilterIndex by rememberSaveable(sectionKey) { mutableIntStateOf(0) }
    // An out-of-range saved index falls back to the first chip. Unlike CategoryFeedScreen there is
    // no null case, because filters is required to be non-empty.
    val activeFilter = filters.getOrElse(selectedFilterIndex) { filters.first() }

    // Re-runs when the chip index or the active filter's id or query changes.
    LaunchedEffect(sectionKey, selectedFilterIndex, activeFilter.categoryId, activeFilter.searchQuery) {
        // The category id is passed as is, with no takeIf filter on non-positive values. For
        // example, HigherSecondaryScreen without a discovered category starts with "hs-0-null-HS",
        // a null id and query "HS". Tapping "Routines" gives "hs-3-null-routine".
        feedViewModel.ensureLoaded("$sectionKey-$selectedFilterIndex-${activeFilter.categoryId}-${activeFilter.searchQuery}", activeFilter.categoryId, activeFilter.searchQuery)
    }

    val uiState by feedViewModel.uiState.collectAsStateWithLifecycle()
    val isRefreshing by feedViewModel.isRefreshing.collectAsStateWithLifecycle()
    val isLoadingMore by feedViewModel.isLoadingMore.collectAsStateWithLifecycle()
    val hasMore by feedViewModel.hasMore.collectAsStateWithLifecycle()

    Column(modifier = Modifier.fillMaxSize()) {
        // background is applied before the inset padding, so the gradient extends under the status
        // bar. Only the content is pushed down, by the larger of the status-bar and display-cutout
        // top insets (union takes the maximum per side), plus 14 dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(RoyalBlueDark, RoyalBlue)))
                .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.displayCutout).only(WindowInsetsSides.Top))
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Sub-screens show a white back arrow in the leading slot. Top-level sections show
                // a 42 dp translucent tile with the section icon, followed by a 12 dp gap.
                if (showBackButton) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.minimumInteractiveComponentSize().testTag("section_back_button")
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                } else {
                    Surface(
                        modifier = Modifier.size(42.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White.copy(alpha = 0.16f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The icon's contentDescription reuses the title, so accessibility
                            // services read the section name.
                            Icon(icon, contentDescription = title, modifier = Modifier.size(22.dp), tint = Color.White)
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                }
                // weight(1f) makes the title column take all the spare width, keeping the action
                // buttons at the right edge. The subtitle is limited to one line with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(
                        subtitle,
                        color = Color.White.copy(alpha = 0.85f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Search appears only on top-level sections, the same condition that hides the
                // back arrow.
                if (!showBackButton) {
                    IconButton(onClick = onSearchClick, modifier = Modifier.minimumInteractiveComponentSize()) {
                        Icon(Icons.Filled.Search, contentDescription = "Search", tint = Color.White)
                    }
                }
                // Shown on every section. It opens the same URL and title as the feed's own
                // fallback action below.
                IconButton(
                    onClick = { onOpenFallbackUrl(fallbackUrl, title) },
                    modifier = Modifier.minimumInteractiveComponentSize()
                ) {
                    Icon(Icons.Filled.Language, contentDescription = "Open in WebView", tint = Color.White)
                }
            }
        }
        // The chip row is always shown here. A tap saves the index and applies that chip's filter
        // to the view model at once.
        CategoryFilterRow(
            filters = filters,
            selectedIndex = selectedFilterIndex,
            onFilterSelected = { idx ->
                selectedFilterIndex = idx
                val chosen = filters[idx]
                feedViewModel.applyFilter(chosen.categoryId, chosen.searchQuery)
            }
        )
        // Same banner placement as in CategoryFeedScreen.
        AdaptiveBannerAd(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

        // weight(1f) gives the feed the remaining height below the header, chips and banner.
        // onOpenFallback reuses the header's URL and title.
        PaginatedArticleFeed(
            uiState = uiState,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            hasMore = hasMore,
            bookmarkedIds = bookmarkedIds,
            onRefresh = { feedViewModel.refresh() },
            onLoadNextPage = { feedViewModel.loadNextPage() },
            onArticleClick = onArticleClick,
            onBookmarkClick = onBookmarkClick,
            onOpenFallback = { onOpenFallbackUrl(fallbackUrl, title) },
            modifier = Modifier.weight(1f)
        )
    }
}
