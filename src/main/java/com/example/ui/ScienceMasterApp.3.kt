package com.example.ui

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.R
import com.example.ScienceMasterApplication
import com.example.ads.AdManager
import com.example.data.firebase.CloudBookmark
import com.example.data.firebase.FirestoreSyncRepository
import com.example.data.local.NotificationEntity
import com.example.data.model.Article
import com.example.data.model.UiState
import com.example.data.preferences.UserPreferences
import com.example.navigation.ArticleDetailRoute
import com.example.ui.viewmodel.MainViewModel
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

private fun createMainViewModel(
    uid: String,
    currentUser: FirebaseUser,
    extras: CreationExtras
): MainViewModel {
    // Fails fast if the extras lack the application, and the cast throws if the Application class
    // is not ScienceMasterApplication.
    val app = (extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
        ?: error("APPLICATION_KEY missing from CreationExtras")) as ScienceMasterApplication
    // The database id comes from a string resource, so getInstance opens that named Firestore
    // database rather than the default one.
    val firestoreDatabaseId = app.getString(R.string.firestore_database_id)
    val firestoreSyncRepository = FirestoreSyncRepository(
        FirebaseFirestore.getInstance(firestoreDatabaseId)
    )
    return MainViewModel(
        repository = app.repository,
        preferencesRepository = app.preferencesRepository,
        firestoreSyncRepository = firestoreSyncRepository,
        userId = uid,
        displayName = currentUser.displayName ?: "Science Master Student",
        email = currentUser.email,
        photoUrl = currentUser.photoUrl?.toString()
    )
}

private val isTabletScreen: Boolean
    /**
     * 840dp and wider counts as tablet: a 840dp screen uses the rail, an 839dp screen the bottom
     * bar.
     */
    @Composable get() = LocalConfiguration.current.screenWidthDp >= 840

/**
 * The route is a type-safe navigation object. It is matched by its class, so routes carrying
 * arguments still match.
 */
data class BottomNavTab(
    val route: Any,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
)

private fun openArticle(activity: Activity, navController: NavHostController, article: Article) {
    /**
     * The interstitial check runs before navigating, so any ad is shown from the screen the user
     * tapped on.
     */
    AdManager.maybeShowInterstitialOnArticleOpen(activity)
    navController.navigate(ArticleDetailRoute(article.id, article.link, article.title))
}

private fun openTab(navController: NavHostController, route: Any) {
    navController.navigate(route) {
        // Popping to the start destination with saveState, then restoreState, gives each tab its
        // own back stack. Switching away and back resumes where that tab was left.
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        // Reselecting the current tab reuses its entry instead of stacking a duplicate.
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun AuthenticatedScienceMasterContent(
    activity: Activity,
    currentUser: FirebaseUser,
    onSignOutClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val isTablet = isTabletScreen
    val navController = rememberNavController()

    // The initializer runs only when the ViewModelStoreOwner has no MainViewModel yet. Later
    // recompositions, even with a different currentUser, get the existing instance back.
    val mainViewModel: MainViewModel = viewModel(
        factory = viewModelFactory {
            initializer { createMainViewModel(currentUser.uid, currentUser, this) }
        }
    )

    val prefs: UserPreferences by mainViewModel.preferences.collectAsState()
    val bookmarks: List<Article> by mainViewModel.bookmarks.collectAsState()
    val bookmarkedIds: Set<Int> by mainViewModel.bookmarkedIds.collectAsState()
    val cloudBookmarksState: UiState<List<CloudBookmark>> by mainViewModel.cloudBookmarksState.collectAsState()
    val cloudSyncError: String? by mainViewModel.cloudSyncError.collectAsState()
    val notifications: List<NotificationEntity> by mainViewModel.notifications.collectAsState()
    val unreadCount: Int by mainViewModel.unreadCount.collectAsState()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination

    // Keyed on the message itself, so each new non-null message starts a fresh effect. The
    // not-configured sync message never reaches the snackbar and is not cleared here.
    LaunchedEffect(mainViewModel.errorMessage) {
        mainViewModel.errorMessage?.let { message ->
            if (message == SYNC_MESSAGE_CLOUD_NOT_CONFIGURED) return@let
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only afterwards. The key then goes back to null, and the same text can be shown
            // again later.
            mainViewModel.clearErrorMessage()
        }
    }

    // Restarts whenever isOffline flips. Going back online cancels this effect, which also
    // dismisses a snackbar still on screen, so the notice shows once per switch to offline.
    LaunchedEffect(mainViewModel.isOffline) {
        if (mainViewModel.isOffline) {
            snackbarHostState.showSnackbar("Offline mode active. Showing stored science data.")
        }
    }

    val tabs = listOf(
        BottomNavTab(HomeRoute, "Home", Icons.Default.Home, Icons.Outlined.Home, "bottom_nav_home"),
        BottomNavTab(EssentialsRoute, "Essentials", Icons.Default.Star, Icons.Outlined.Star, "bottom_nav_essentials"),
        BottomNavTab(SearchRoute, "Search", Icons.Default.Search, Icons.Outlined.Search, "bottom_nav_search"),
        BottomNavTab(BookmarksRoute, "Saved", Icons.Default.Bookmark, Icons.Outlined.BookmarkBorder, "bottom_nav_saved"),
        BottomNavTab(SettingsRoute, "Settings", Icons.Default.Settings, Icons.Outlined.Settings, "bottom_nav_settings")
    )

    // The bottom bar is only shown on the top-level tab destinations
    val showBottomBar = tabs.any { tab -> currentDestination?.hasRoute(tab.route::class) == true }

    // The rail and the bottom bar never show together. On tablets the bottom bar is suppressed
    // even on tab destinations.
    val useNavRail = isTablet

    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("science_master_app"),
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (showBottomBar && !useNavRail) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 4.dp
                ) {
                    // The selected state is derived from the current destination, not stored, so
                    // it follows back presses and deep links too.
                    tabs.forEach { tab ->
                        val isSelected = currentDestination?.hasRoute(tab.route::class) == true
                        NavigationBarItem(
                            selected = isSelected,
                            onClick = { openTab(navController, tab.route) },
                            icon = {
                                Icon(
                                    imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                                    contentDescription = tab.label
                                )
                            },
                            label = {
                                Text(
                                    text = tab.label,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            },
                            modifier = Modifier.testTag(tab.testTag),
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer
                            )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        ScienceMasterNavHost(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            navController = navController,
            mainViewModel = mainViewModel,
            activity = activity,
            currentUser = currentUser,
            scope = scope,
            onSignOutClick = onSignOutClick,
            showBottomBar = showBottomBar && !useNavRail,
            showNavigationRail = useNavRail,
            isOffline = mainViewModel.isOffline
        )
    }
}
