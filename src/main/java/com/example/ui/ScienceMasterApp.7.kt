package com.example.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.example.ScienceMasterApplication
import com.example.data.model.Article
import com.example.data.model.HubSectionKey
import com.example.data.model.UserPreferences
import com.example.navigation.CategoryFeedRoute
import com.example.navigation.WebFallbackRoute
import com.example.ui.screens.CategoryFeedScreen
import com.example.ui.screens.PyqScreen
import com.example.ui.screens.SyllabusScreen
import com.example.ui.viewmodel.FeedFilter
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppStrings

@Composable
internal fun SyllabusRoute(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity?,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    val category = mainViewModel.resolveCategoryForSection(HubSectionKey.SYLLABUS)
    // Reading prefsDelegate.value and bookmarkedIdsDelegate.value during composition subscribes
    // this route, so a language or bookmark change recomposes the screen. Each callback is
    // remembered against the objects it captures, so it keeps the same identity across
    // recompositions. It is rebuilt only when one of those objects changes.
    SyllabusScreen(
        repository = app.repository,
        language = prefsDelegate.value.language,
        category = category,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onArticleSelected = remember(activity, navController) { syllabusSelectCallback(activity, navController) },
        onToggleBookmark = remember(mainViewModel) { { article: Article -> mainViewModel.toggleBookmark(article) } },
        onOpenWeb = remember(navController) {
            { url: String, title: String -> navController.navigate(WebFallbackRoute(url, title)) }
        },
    )
}

@Composable
internal fun PyqRoute(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity?,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    val category = mainViewModel.resolveCategoryForSection(HubSectionKey.QUESTION_PAPERS)
    PyqScreen(
        repository = app.repository,
        language = prefsDelegate.value.language,
        category = category,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onArticleSelected = remember(activity, navController) { pyqSelectCallback(activity, navController) },
        onToggleBookmark = remember(mainViewModel) { { article: Article -> mainViewModel.toggleBookmark(article) } },
        onOpenWeb = remember(navController) {
            { url: String, title: String -> navController.navigate(WebFallbackRoute(url, title)) }
        },
    )
}

@Composable
internal fun CategoryFeedRoute(
    mainViewModel: MainViewModel,
    strings: AppStrings,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity?,
    bookmarkedIdsDelegate: State<Set<Int>>,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Decodes the typed route from this entry's arguments, so this composable must be registered
    // for CategoryFeedRoute. sectionKey is a plain string, and the notes tabs appear only when it
    // equals "NOTES_PDF" exactly.
    val args = backStackEntry.toRoute<CategoryFeedRoute>()
    // The notes section gets an "all" tab plus one tab per class category.
    val notesFilters = if (args.sectionKey == "NOTES_PDF") {
        // These lookups may yield no category. The matching tab then gets a null categoryId and
        // falls back to the section's defaultQuery.
        val class9Cat = mainViewModel.resolveCategoryForSection(HubSectionKey.CLASS_9_PHYSICAL_SCIENCE)
        val class8Cat = mainViewModel.resolveCategoryForSection(HubSectionKey.CLASS_8_SCIENCE)
        val class7Cat = mainViewModel.resolveCategoryForSection(HubSectionKey.CLASS_7_SCIENCE)
        // The first tab takes the route's categoryId only when it is positive. Zero or a negative
        // id becomes null, so that tab relies on fallbackQuery alone.
        listOf(
            FeedFilter(
                label = strings.allNotesPdfTab,
                categoryId = if (args.categoryId > 0) args.categoryId else null,
                query = args.fallbackQuery
            ),
            FeedFilter(
                label = strings.class9PhysicalScienceTitle,
                categoryId = class9Cat?.id,
                query = HubSectionKey.CLASS_9_PHYSICAL_SCIENCE.defaultQuery
            ),
            FeedFilter(
                label = strings.class8ScienceTitle,
                categoryId = class8Cat?.id,
                query = HubSectionKey.CLASS_8_SCIENCE.defaultQuery
            ),
            FeedFilter(
                label = strings.class7ScienceTitle,
                categoryId = class7Cat?.id,
                query = HubSectionKey.CLASS_7_SCIENCE.defaultQuery
            ),
        )
    } else {
        // Every other section passes no extra filters, so CategoryFeedScreen shows only its own
        // content.
        emptyList()
    }

    // Bookmarks are read here as in SyllabusRoute, but the language is not, so preference changes
    // do not recompose this route.
    CategoryFeedScreen(
        sectionKey = args.sectionKey,
        title = args.title,
        rootCategoryId = args.categoryId,
        fallbackQuery = args.fallbackQuery,
        fallbackUrl = args.fallbackUrl,
        repository = app.repository,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onArticleSelected = remember(activity, navController) { categorySelectCallback(activity, navController) },
        onToggleBookmark = remember(mainViewModel) { { article: Article -> mainViewModel.toggleBookmark(article) } },
        onOpenWeb = remember(navController) {
            { url: String, title: String -> navController.navigate(WebFallbackRoute(url, title)) }
        },
        extraFilters = notesFilters,
    )
}
