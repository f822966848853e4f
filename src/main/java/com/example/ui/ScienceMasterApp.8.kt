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
import com.example.data.preferences.UserPreferences
import com.example.navigation.ArticleDetailRoute
import com.example.navigation.PdfViewerRoute
import com.example.navigation.SearchRoute
import com.example.navigation.WebFallbackRoute
import com.example.ui.screens.ArticleDetailScreen
import com.example.ui.screens.BookmarksScreen
import com.example.ui.screens.SearchScreen
import com.example.ui.viewmodel.MainViewModel

// Navigation callbacks and the destination builders for the article detail,
// search and bookmarks screens.
fun navigateBack(navController: NavHostController) {
    // popBackStack reports whether anything was popped, but that Boolean result is ignored here.
    navController.popBackStack()
}

fun toggleBookmark(mainViewModel: MainViewModel, article: com.example.data.model.Article) {
    mainViewModel.toggleBookmark(article)
}

fun openWebFallback(navController: NavHostController, url: String, title: String) {
    // Each call pushes a new back stack entry. No single-top option is set, so repeated calls
    // stack separate copies of the web fallback.
    navController.navigate(WebFallbackRoute(url = url, title = title))
}

@Composable
fun AnimatedContentScope.ArticleDetailDestination(
    backStackEntry: NavBackStackEntry,
    app: ScienceMasterApplication,
    navController: NavHostController,
    mainViewModel: MainViewModel,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    activity: Activity
) {
    // The typed route is decoded from this entry's arguments, so postId, postUrl and title are the
    // values given when ArticleDetailRoute was navigated to.
    val route = backStackEntry.toRoute<ArticleDetailRoute>()
    ArticleDetailScreen(
        postId = route.postId,
        postUrl = route.postUrl,
        fallbackTitle = route.title,
        repository = app.repository,
        bookmarkedIds = bookmarkedIdsOf(bookmarkedIdsDelegate),
        themeMode = prefsOf(prefsDelegate).themeMode,
        fontScaleOption = prefsOf(prefsDelegate).fontScale,
        onBack = { navigateBack(navController) },
        onToggleBookmark = { toggleBookmark(mainViewModel, it) },
        onOpenPdf = { url, title -> navController.navigate(PdfViewerRoute(url = url, title = title)) },
        // Links are resolved against the activity and the nav controller; remembered per pair
        onOpenLink = remember(activity, navController) { { url: String -> openExternalLink(activity, navController, url) } },
        onOpenWebFallback = { url, title -> openWebFallback(navController, url, title) }
    )
}

@Composable
fun AnimatedContentScope.SearchDestination(
    backStackEntry: NavBackStackEntry,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity,
    mainViewModel: MainViewModel,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>
) {
    val route = backStackEntry.toRoute<SearchRoute>()
    // bookmarkedIdsDelegate.value is read during composition, so any change to the bookmark set
    // recomposes this destination.
    SearchScreen(
        initialQuery = route.initialQuery,
        recentSearches = prefsOf(prefsDelegate).recentSearches,
        repository = app.repository,
        preferencesRepository = app.preferencesRepository,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        onBack = { navigateBack(navController) },
        onOpenLink = remember(activity, navController) { { url: String -> openExternalLink(activity, navController, url) } },
        onToggleBookmark = { toggleBookmark(mainViewModel, it) },
        onOpenWebFallback = { url, title -> openWebFallback(navController, url, title) }
    )
}

@Composable
fun AnimatedContentScope.BookmarksDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    activity: Activity,
    mainViewModel: MainViewModel,
    bookmarksDelegate: State<List<Article>>
) {
    // onOpenLink is remembered with activity and navController as keys, so the same lambda
    // instance survives recomposition until either of them changes.
    BookmarksScreen(
        bookmarks = bookmarksOf(bookmarksDelegate),
        onBack = { navigateBackFromBookmarks(navController) },
        onOpenLink = remember(activity, navController) { { url: String -> openExternalLink(activity, navController, url) } },
        onRemoveBookmark = { removeBookmark(mainViewModel, it) }
    )
}
