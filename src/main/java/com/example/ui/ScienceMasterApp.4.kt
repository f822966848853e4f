package com.example.ui

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.example.ScienceMasterApplication
import com.example.ui.viewmodel.FeedViewModel
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppStrings
import com.google.firebase.auth.FirebaseUser

// This excerpt holds the padded body of the authenticated screen: a row with an
// optional navigation rail of tabs beside a centred nav host. It uses these members,
// which are declared elsewhere in the file:
//
// private fun openTab(navController: NavHostController, route: Any)
// private fun NavGraphBuilder.authenticatedScienceMasterNavGraph(mainViewModel: MainViewModel, onRequestNotificationPermission: () -> Unit, navController: NavHostController, prefsDelegate: State<AppPreferences?>, homeFeedViewModel: FeedViewModel, activity: Activity, bookmarkedIdsDelegate: State<Set<String>>, unreadCountDelegate: State<Int>, app: ScienceMasterApplication, currentUser: FirebaseUser?, strings: AppStrings, credentialManager: CredentialManager, scope: CoroutineScope, cloudBookmarksStateDelegate: State<CloudBookmarksState>, cloudSyncErrorDelegate: State<String?>, bookmarksDelegate: State<List<Bookmark>>, notificationsDelegate: State<List<InAppNotification>>)
@Composable
private fun authenticatedScienceMasterScaffoldContent(
    showBottomBar: Boolean,
    useNavRail: Boolean,
    tabs: List<BottomNavTab>,
    currentDestination: NavDestination?,
    navController: NavHostController,
    startDestination: Any,
    prefsDelegate: State<AppPreferences?>,
    mainViewModel: MainViewModel,
    onRequestNotificationPermission: () -> Unit,
    homeFeedViewModel: FeedViewModel,
    bookmarkedIdsDelegate: State<Set<String>>,
    unreadCountDelegate: State<Int>,
    activity: Activity,
    app: ScienceMasterApplication,
    cloudBookmarksStateDelegate: State<CloudBookmarksState>,
    cloudSyncErrorDelegate: State<String?>,
    currentUser: FirebaseUser?,
    strings: AppStrings,
    credentialManager: CredentialManager,
    scope: kotlinx.coroutines.CoroutineScope,
    bookmarksDelegate: State<List<Bookmark>>,
    notificationsDelegate: State<List<InAppNotification>>,
    innerPadding: PaddingValues
) {
    // innerPadding keeps the rail and content clear of the scaffold's bars, so it is applied to
    // the whole row.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        verticalAlignment = Alignment.Top
    ) {
        // Navigation rail, shown when the bar is visible and the rail layout is in use
        if (showBottomBar && useNavRail) {
            // The rail is only shown when both flags hold, so with the bottom bar hidden no tab
            // navigation is drawn here at all.
            NavigationRail(containerColor = MaterialTheme.colorScheme.surface) {
                // A tab is selected when the current destination's route has the same class as the
                // tab's route, so arguments inside the route do not affect the match. With a null
                // destination no tab is selected.
                tabs.forEach { tab ->
                    val selected = currentDestination?.hasRoute(tab.route::class) == true
                    NavigationRailItem(
                        icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = tab.label) },
                        label = { Text(tab.label, maxLines = 1) },
                        selected = selected,
                        onClick = { openTab(navController, tab.route) },
                        modifier = Modifier.testTag(tab.testTag)
                    )
                }
            }
        }

        // Main content area, centred horizontally
        Box(
            modifier = Modifier.weight(1f).fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            // Content fills the Box up to 900dp and TopCenter centres it. For example, a 1100dp
            // Box leaves 100dp on each side, while a 600dp Box is filled edge to edge.
            val contentModifier = Modifier
                .widthIn(max = 900.dp) // Cap content width on wide screens
                .fillMaxSize()

            // The Box's weight(1f) gives the host whatever width the rail leaves, or the full row
            // when the rail is absent.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = contentModifier
            ) {
                // The State holders are passed on unread, so their values are read inside the
                // destinations. A change in bookmarks, notifications or preferences then updates
                // those destinations without recomposing this row or the rail.
                authenticatedScienceMasterNavGraph(
                    mainViewModel = mainViewModel,
                    onRequestNotificationPermission = onRequestNotificationPermission,
                    navController = navController,
                    prefsDelegate = prefsDelegate,
                    homeFeedViewModel = homeFeedViewModel,
                    bookmarkedIdsDelegate = bookmarkedIdsDelegate,
                    unreadCountDelegate = unreadCountDelegate,
                    activity = activity,
                    app = app,
                    cloudBookmarksStateDelegate = cloudBookmarksStateDelegate,
                    cloudSyncErrorDelegate = cloudSyncErrorDelegate,
                    currentUser = currentUser,
                    strings = strings,
                    credentialManager = credentialManager,
                    scope = scope,
                    bookmarksDelegate = bookmarksDelegate,
                    notificationsDelegate = notificationsDelegate
                )
            }
        }
    }
}
