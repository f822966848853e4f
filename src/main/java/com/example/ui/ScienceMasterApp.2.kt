package com.example.ui

import android.app.Activity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ScienceMasterApplication
import com.example.navigation.HigherSecondaryRoute
import com.example.navigation.HomeRoute
import com.example.navigation.MadhyamikRoute
import com.example.navigation.MoreRoute
import com.example.navigation.OnboardingRoute
import com.example.navigation.ScholarshipRoute
import com.example.notifications.OneSignalManager
import com.example.ui.viewmodel.FeedViewModel
import com.example.ui.viewmodel.MainViewModel
import com.example.util.LocalAppStrings
import com.google.firebase.auth.FirebaseUser

// Whether the destination is one of the bottom-bar tabs.
private fun NavDestination.isTopLevelTab(): Boolean =
    hasRoute<HomeRoute>() ||
    hasRoute<MadhyamikRoute>() ||
    hasRoute<HigherSecondaryRoute>() ||
    hasRoute<ScholarshipRoute>() ||
    hasRoute<MoreRoute>()

// Authenticated main content: sets up the view models, collects their state, wires the
// navigation and the deep-link listener, builds the bottom tabs and lays out the scaffold.
@Composable
private fun AuthenticatedScienceMasterContent(
    currentUser: FirebaseUser,
    initialHasCompletedOnboarding: Boolean,
    widthSizeClass: WindowWidthSizeClass,
    onRequestNotificationPermission: () -> Unit
) {
    val context = LocalContext.current
    // The cast throws if the application class is not ScienceMasterApplication.
    val app = context.applicationContext as ScienceMasterApplication
    // Null when the composition's context is not itself an Activity, such as a ContextWrapper.
    val activity = context as? Activity

    val scope = rememberCoroutineScope()
    val credentialManager = remember(context) { CredentialManager.create(context) }

    val strings = LocalAppStrings.current

    val uid = currentUser.uid

    // --- ViewModels ------------------------------------------------------
    val mainViewModel: MainViewModel = viewModel(
        key = uid,
        factory = InitializerViewModelFactoryBuilder().apply {
            // Keying by uid gives each signed-in user a separate MainViewModel. The initializer
            // runs only when that key has no instance yet, so the uid and currentUser it captures
            // come from the first composition for that user.
            initializer {
                authenticatedMainViewModel(uid, currentUser, this)
            }
        }.build()
    )

    // The uid in the key keeps one user's feed state from reaching another account. The
    // "home_feed_" prefix keeps this key apart from the bare uid used for MainViewModel.
    val homeFeedViewModel: FeedViewModel = viewModel(
        key = "home_feed_$uid",
        factory = FeedViewModel.Factory(app.repository)
    )

    // These collect only while the lifecycle is at least STARTED. When it drops below, the last
    // value stays.
    val prefs by mainViewModel.userPreferences.collectAsStateWithLifecycle()
    val bookmarks by mainViewModel.bookmarks.collectAsStateWithLifecycle()
    val bookmarkedIds by mainViewModel.bookmarkedIds.collectAsStateWithLifecycle()
    val cloudBookmarksState by mainViewModel.cloudBookmarksState.collectAsStateWithLifecycle()
    val cloudSyncError by mainViewModel.cloudSyncError.collectAsStateWithLifecycle()
    val notifications by mainViewModel.notifications.collectAsStateWithLifecycle()
    val unreadCount by mainViewModel.unreadNotificationCount.collectAsStateWithLifecycle()

    // --- Navigation ------------------------------------------------------
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination

    // Keyed on Unit, so this collector starts once and runs until the composable leaves the
    // composition. A uid change alone does not restart it.
    LaunchedEffect(Unit) {
        OneSignalManager.deepLinkEvents.collect { deepLink ->
            deepLinkCollector(navController)(deepLink)
        }
    }

    // The destination is null before the graph is set, which hides the bar instead of failing.
    val showBottomBar = currentDestination?.isTopLevelTab() ?: false

    // --- Top-level tabs --------------------------------------------------
    val tabs = listOf(
        BottomNavTab(HomeRoute, strings.navHome, Icons.Filled.Home, Icons.Outlined.Home, testTag = "bottom_tab_home"),
        BottomNavTab(MadhyamikRoute, strings.navMadhyamik, Icons.Filled.MenuBook, Icons.Outlined.MenuBook, testTag = "bottom_tab_madhyamik"),
        BottomNavTab(HigherSecondaryRoute, strings.navHs, Icons.Filled.School, Icons.Outlined.School, testTag = "bottom_tab_hs"),
        BottomNavTab(ScholarshipRoute, strings.navScholarship, Icons.Filled.EmojiEvents, Icons.Outlined.EmojiEvents, testTag = "bottom_tab_scholarship"),
        BottomNavTab(MoreRoute, strings.navMore, Icons.Filled.GridView, Icons.Outlined.GridView, testTag = "bottom_tab_more")
    )

    // Medium and Expanded widths both get the rail. Only Compact gets the bottom bar.
    val useNavRail = widthSizeClass != WindowWidthSizeClass.Compact

    // Remembered per uid so the start route stays fixed for a user. A later change to
    // initialHasCompletedOnboarding does not move the graph's start while the uid is unchanged.
    val startDestination = remember(uid) {
        if (initialHasCompletedOnboarding) HomeRoute else OnboardingRoute
    }

    Scaffold(
        bottomBar = {
            authenticatedBottomBar(showBottomBar, useNavRail, tabs, currentDestination, navController)
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.navigationBars
    ) { paddingValues ->
        authenticatedScaffoldContent(showBottomBar, useNavRail, tabs, currentDestination, navController, startDestination, prefs, mainViewModel, onRequestNotificationPermission, homeFeedViewModel, bookmarkedIds, unreadCount, activity, app, cloudBookmarksState, cloudSyncError, currentUser, strings, credentialManager, scope, bookmarks, notifications, paddingValues)
    }
}
