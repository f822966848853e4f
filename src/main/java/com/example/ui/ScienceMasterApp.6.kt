package com.example.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ScienceMasterApplication
import com.example.data.model.Article
import com.example.data.model.HubSectionKey
import com.example.navigation.CategoryFeedRoute
import com.example.navigation.HigherSecondaryRoute
import com.example.navigation.JobsRoute
import com.example.navigation.MadhyamikRoute
import com.example.navigation.ScholarshipRoute
import com.example.navigation.SearchRoute
import com.example.navigation.SyllabusRoute
import com.example.navigation.WebFallbackRoute
import com.example.ui.screens.HigherSecondaryScreen
import com.example.ui.screens.JobsCareerScreen
import com.example.ui.screens.MadhyamikScreen
import com.example.ui.viewmodel.MainViewModel

/** Open a hub section. Madhyamik, higher secondary and scholarship open as tabs; syllabus
 * and jobs are pushed as their own screens. Every other hub section opens the category feed
 * for its resolved category (id -1 when none), using the category link or, failing that,
 * the section's fallback URL.
 */
fun openHubSection(navController: NavHostController, mainViewModel: MainViewModel, key: HubSectionKey, title: String) {
    when (key) {
        HubSectionKey.MADHYAMIK -> openTab(navController, MadhyamikRoute)
        HubSectionKey.HIGHER_SECONDARY -> openTab(navController, HigherSecondaryRoute)
        HubSectionKey.SCHOLARSHIP -> openTab(navController, ScholarshipRoute)
        HubSectionKey.SYLLABUS -> navController.navigate(SyllabusRoute)
        HubSectionKey.JOBS -> navController.navigate(JobsRoute)
        else -> {
            val cat = mainViewModel.resolveCategoryForSection(key)
            // sectionName carries the enum constant's name, so renaming a HubSectionKey constant
            // changes the value passed in the route.
            navController.navigate(
                CategoryFeedRoute(
                    sectionName = key.name,
                    title = title,
                    categoryId = cat?.id ?: -1,
                    query = key.defaultQuery,
                    fallbackUrl = cat?.link ?: key.fallbackUrl
                )
            )
        }
    }
}

/* ---------------- Hub section bookmark + web fallback handlers ---------------- */

fun bookmarkToggleHub(mainViewModel: MainViewModel, article: Article) = mainViewModel.toggleBookmark(article)

fun webFallbackHub(navController: NavHostController, url: String, title: String) =
    navController.navigate(WebFallbackRoute(url, title))

/* ---------------- Madhyamik section screen ---------------- */

fun bookmarkToggleMadhyamik(mainViewModel: MainViewModel, article: Article) = mainViewModel.toggleBookmark(article)

/**
 * Each search pushes a new SearchRoute carrying q onto the back stack.
 */
fun searchMadhyamik(navController: NavHostController, q: String) = navController.navigate(SearchRoute(q))

fun webFallbackMadhyamik(navController: NavHostController, url: String, title: String) =
    navController.navigate(WebFallbackRoute(url, title))

@Composable
fun madhyamikSectionScreen(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    activity: Activity,
    navController: NavHostController,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    composableScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val prefs = prefsOf(prefsDelegate)
    val bookmarkedIds = bookmarkedIdsOf(bookmarkedIdsDelegate)
    val ctx = activity
    // The handler is rebuilt only when the activity or nav controller changes; ctx is the same
    // object as activity, so the first key is in effect the activity.
    val onLinkClick = remember(ctx, navController) { madhyamikLinkHandler(activity, navController) }
    // Remembering the lambda keeps one instance across recompositions, so MadhyamikScreen receives
    // an unchanged callback and can skip recomposing when nothing else changed; a new instance is
    // made only when mainViewModel changes.
    val onToggleBookmark: (Article) -> Unit = remember(mainViewModel) {
        { article -> bookmarkToggleMadhyamik(mainViewModel, article) }
    }
    val onSearch: (String) -> Unit = remember(navController) {
        { q -> searchMadhyamik(navController, q) }
    }
    val onOpenWebFallback: (String, String) -> Unit = remember(navController) {
        { url, title -> webFallbackMadhyamik(navController, url, title) }
    }

    MadhyamikScreen(
        repository = app.repository,
        prefs = prefs.language,
        preLoadICategory = mainViewModel.resolveCategoryForSection(HubSectionKey.MADHYAMIK),
        bookmarkedIds = bookmarkedIds,
        onLinkClick = onLinkClick,
        onArticleToggleBookmark = onToggleBookmark,
        onSearch = onSearch,
        onOpenWebFallback = onOpenWebFallback
    )
}

/* ---------------- Higher secondary section screen ---------------- */

fun bookmarkToggleHigherSecondary(mainViewModel: MainViewModel, article: Article) = mainViewModel.toggleBookmark(article)

fun searchHigherSecondary(navController: NavHostController, q: String) = navController.navigate(SearchRoute(q))

fun webFallbackHigherSecondary(navController: NavHostController, url: String, title: String) =
    navController.navigate(WebFallbackRoute(url, title))

@Composable
fun higherSecondarySectionScreen(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    activity: Activity,
    navController: NavHostController,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    composableScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val prefs = prefsOf(prefsDelegate)
    val bookmarkedIds = bookmarkedIdsOf(bookmarkedIdsDelegate)
    val ctx = activity
    // Keyed the same way as the Madhyamik handler: ctx is activity, so a new activity yields a new
    // handler.
    val onLinkClick = remember(ctx, navController) { higherSecondaryLinkHandler(activity, navController) }
    val onToggleBookmark: (Article) -> Unit = remember(mainViewModel) {
        { article -> bookmarkToggleHigherSecondary(mainViewModel, article) }
    }
    val onSearch: (String) -> Unit = remember(navController) {
        { q -> searchHigherSecondary(navController, q) }
    }
    val onOpenWebFallback: (String, String) -> Unit = remember(navController) {
        { url, title -> webFallbackHigherSecondary(navController, url, title) }
    }

    HigherSecondaryScreen(
        repository = app.repository,
        prefs = prefs.language,
        preLoadICategory = mainViewModel.resolveCategoryForSection(HubSectionKey.HIGHER_SECONDARY),
        bookmarkedIds = bookmarkedIds,
        onLinkClick = onLinkClick,
        onArticleToggleBookmark = onToggleBookmark,
        onSearch = onSearch,
        onOpenWebFallback = onOpenWebFallback
    )
}

/* ---------------- Jobs section screen ---------------- */

@Composable
fun jobsSectionScreen(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    composableScope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val prefs = prefsOf(prefsDelegate)
    val bookmarkedIds = bookmarkedIdsOf(bookmarkedIdsDelegate)
    // The outer braces are remember's initializer and the inner braces are the lambda it stores,
    // so navigateBackFromJobs runs on click, never during composition.
    val onBack = remember(navController) { { navigateBackFromJobs(navController) } }
    val onLinkClick = remember(activity, navController) { jobsLinkHandler(activity, navController) }
    val onToggleBookmark: (Article) -> Unit = remember(mainViewModel) {
        { article -> bookmarkToggleJobs(mainViewModel, article) }
    }
    val onOpenWebFallback: (String, String) -> Unit = remember(navController) {
        { url, title -> webFallbackJobs(navController, url, title) }
    }

    // Unlike the tab sections, jobs receives an onBack callback and no search callback.
    JobsCareerScreen(
        repository = app.repository,
        prefs = prefs.language,
        preLoadICategory = mainViewModel.resolveCategoryForSection(HubSectionKey.JOBS),
        bookmarkedIds = bookmarkedIds,
        onBack = onBack,
        onLinkClick = onLinkClick,
        onArticleToggleBookmark = onToggleBookmark,
        onOpenWebFallback = onOpenWebFallback
    )
}
