package com.example.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.model.Article
import com.example.data.model.HubSectionKey
import com.example.data.model.UserPreferences
import com.example.navigation.BookmarksRoute
import com.example.navigation.HomeRoute
import com.example.navigation.NotificationsRoute
import com.example.navigation.OnboardingRoute
import com.example.navigation.SearchRoute
import com.example.ui.screens.HomeDashboardScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppLanguage

// Onboarding destination: after finishing, onboarding is removed from the back stack.
@Composable
private fun onboardingContent(
    mainViewModel: MainViewModel,
    onRequestNotificationPermission: () -> Unit,
    navController: NavHostController,
    prefs: State<UserPreferences>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val language = preferencesOf(prefs).language
    // Remembered per key, so the callbacks keep one identity across recompositions and are rebuilt
    // only when a key changes.
    val onLanguageChange = remember(mainViewModel) {
        { lang: AppLanguage -> mainViewModel.setLanguage(lang); Unit }
    }
    val onFinish = remember(mainViewModel, onRequestNotificationPermission, navController) {
        {
            // Completion is requested before the permission prompt and the navigation, so it is
            // never skipped by leaving this screen.
            mainViewModel.completeOnboarding()
            onRequestNotificationPermission()
            // inclusive = true pops OnboardingRoute itself, so Back from Home leaves the app
            // instead of returning to onboarding.
            navController.navigate(HomeRoute) { popUpTo(OnboardingRoute) { inclusive = true } }
            // The trailing Unit keeps the lambda typed () -> Unit whatever navigate returns.
            Unit
        }
    }
    OnboardingScreen(language, onLanguageChange, onFinish)
}

// Home destination: collects the feed state and wires the dashboard callbacks.
@Composable
private fun homeContent(
    homeFeedViewModel: com.example.ui.viewmodel.FeedViewModel,
    mainViewModel: MainViewModel,
    navController: NavHostController,
    activity: android.app.Activity,
    bookmarkedIds: State<Set<Int>>,
    unreadCount: State<Int>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Keyed on Unit, load() runs once each time this destination enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { homeFeedViewModel.load() }
    // These flows are collected only while the lifecycle is at least STARTED and pause in the
    // background.
    val feedState by homeFeedViewModel.uiState.collectAsStateWithLifecycle()
    val refreshing by homeFeedViewModel.isRefreshing.collectAsStateWithLifecycle()
    val loadingMore by homeFeedViewModel.isLoadingMore.collectAsStateWithLifecycle()
    val hasMore by homeFeedViewModel.hasMore.collectAsStateWithLifecycle()
    val bookmarks = bookmarkedIdsOf(bookmarkedIds)
    val unread = unreadCountOf(unreadCount)
    // A pull-to-refresh reloads the site metadata and the feed together.
    val onRefresh = remember(mainViewModel, homeFeedViewModel) {
        { mainViewModel.refreshSiteMetadata(true); homeFeedViewModel.refresh(); Unit }
    }
    val onLoadMore = remember(homeFeedViewModel) {
        { homeFeedViewModel.loadNextPage(); Unit }
    }
    val onSearch = remember(navController) { { navController.navigate(SearchRoute()) } }
    val onNotifications = remember(navController) { { navController.navigate(NotificationsRoute) } }
    val onBookmarks = remember(navController) { { navController.navigate(BookmarksRoute) } }
    val onHubSection = remember(navController, mainViewModel) {
        { key: HubSectionKey, title: String -> openHubSection(navController, mainViewModel, key, title) }
    }
    val onLink = remember(activity, navController) { openLinkFunction(activity, navController) }
    val onArticleClick = remember(mainViewModel) { { a: Article -> openArticle(mainViewModel, a) } }
    val onUrlClick = remember(navController) { { u: String, t: String -> openUrl(navController, u, t) } }
    HomeDashboardScreen(
        feedState, refreshing, loadingMore, hasMore, bookmarks, unread,
        onRefresh, onLoadMore, onSearch, onNotifications,
        onBookmarks, onHubSection, onLink, onArticleClick, onUrlClick
    )
}
