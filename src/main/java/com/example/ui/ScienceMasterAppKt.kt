package com.example.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.core.net.toUri
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.example.ScienceMasterApplication
import com.example.data.entity.NotificationEntity
import com.example.data.entity.UserPreferencesEntity
import com.example.data.model.Article
import com.example.navigation.AboutRoute
import com.example.navigation.ArticleDetailRoute
import com.example.navigation.BookmarksRoute
import com.example.navigation.CategoryFeedRoute
import com.example.navigation.HigherSecondaryRoute
import com.example.navigation.HomeRoute
import com.example.navigation.JobsRoute
import com.example.navigation.MadhyamikRoute
import com.example.navigation.MoreRoute
import com.example.navigation.NotificationsRoute
import com.example.navigation.OnboardingRoute
import com.example.navigation.PdfViewerRoute
import com.example.navigation.PyqRoute
import com.example.navigation.ScholarshipRoute
import com.example.navigation.SearchRoute
import com.example.navigation.SettingsRoute
import com.example.navigation.SyllabusRoute
import com.example.navigation.WebFallbackRoute
import com.example.ui.viewmodel.ArticleDetailViewModel
import com.example.ui.viewmodel.CategoryViewModel
import com.example.ui.viewmodel.FeedViewModel
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppStrings
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Registers the signed-in navigation destinations on the nav graph. State values are read
// inside each destination so that recomposition picks up their latest values.
private fun NavGraphBuilder.addAuthenticatedDestinations(
    navController: NavHostController,
    app: ScienceMasterApplication,
    mainViewModel: MainViewModel,
    homeFeedViewModel: FeedViewModel,
    bookmarksState: State<List<Article>>,
    unreadCountState: State<Int>,
    notificationsState: State<List<NotificationEntity>>,
    prefsState: State<UserPreferencesEntity?>,
    currentUser: FirebaseUser?,
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    cloudBookmarksState: State<com.example.cloud.CloudSyncState>,
    cloudSyncErrorState: State<String?>,
    strings: AppStrings,
    bookmarkedIdsState: State<List<String>>,
    activity: Activity?,
    onRequestNotificationPermission: () -> Unit
) {
    composable<OnboardingRoute> {
        // prefs is nullable and may be null until preferences have been loaded. OnboardingScreen
        // receives that null as is.
        OnboardingScreen(
            prefs = prefsState.value,
            onComplete = {
                mainViewModel.completeOnboarding()
                onRequestNotificationPermission()
                navController.navigate(HomeRoute) {
                    // Onboarding is removed from the back stack together with everything above it,
                    // so Back from Home cannot return to it.
                    popUpTo(OnboardingRoute) { inclusive = true }
                }
            }
        )
    }

    // homeFeedViewModel is supplied from outside this destination, so its feed and recent reads
    // outlive the Home back stack entry. The category screens create their ViewModels per entry
    // instead.
    composable<HomeRoute> {
        // collectAsStateWithLifecycle pauses collection while the entry's lifecycle is below
        // STARTED. It resumes when the destination becomes visible again.
        val displayState by homeFeedViewModel.feedState.collectAsStateWithLifecycle()
        val recentReads by homeFeedViewModel.recentReadArticles.collectAsStateWithLifecycle()
        
        // jobsState is collected here only to adjust the loading flag passed to HomeScreen.
        val jobsState by mainViewModel.jobsState.collectAsStateWithLifecycle()
        
        HomeScreen(
            displayState = if (jobsState.isLoading && displayState.items.isEmpty()) {
                displayState.copy(isLoading = false)
            } else {
                displayState
            },
            onNavigateCategory = { catRoute ->
                navController.navigate(catRoute) {
                    // launchSingleTop stops repeated taps from stacking a second copy of a
                    // destination that is already on top. The same option is used for every
                    // forward navigation in this graph.
                    launchSingleTop = true
                }
            },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    // Opening an article from Home adds ArticleDetailRoute on top of Home. Back
                    // returns to Home.
                    launchSingleTop = true
                }
            },
            onNavigateExam = { examRoute ->
                navController.navigate(examRoute) {
                    launchSingleTop = true
                }
            },
            onToggleBookmark = { id -> homeFeedViewModel.toggleBookmark(id) },
            onRefresh = { homeFeedViewModel.refreshFeedIfStale() },
            onNavigateJobs = {
                navController.navigate(JobsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateSearch = {
                navController.navigate(SearchRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateNotifications = {
                navController.navigate(NotificationsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateBookmarks = {
                navController.navigate(BookmarksRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateScholarship = {
                navController.navigate(ScholarshipRoute) {
                    launchSingleTop = true
                }
            },
            recentlyReadArticles = recentReads,
            cachedOfflineCount = homeFeedViewModel.getCachedOfflineCount(),
            onSyncOffline = { homeFeedViewModel.syncOffline() },
            setAutoSyncEnabled = { enabled -> homeFeedViewModel.setAutoSyncEnabled(enabled) },
            bookmarkedIds = bookmarkedIdsState.value,
            onExit = { activity?.finish() },
            unreadNotificationCount = unreadCountState.value
        )
    }

    composable<MadhyamikRoute> {
        // The factory runs once per back stack entry, so this instance is always created with the
        // "madhyamik" key. Leaving the destination discards it along with the entry.
        val madhyamikViewModel = viewModel<CategoryViewModel> {
            CategoryViewModel(
                articleRepository = app.articleRepository,
                categoryKey = "madhyamik"
            )
        }
        // feedState belongs to this destination's own CategoryViewModel. A refresh here does not
        // affect the Home feed.
        val catState by madhyamikViewModel.feedState.collectAsStateWithLifecycle()

        MadhyamikScreen(
            feedState = catState,
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onNavigateCategory = { catRoute ->
                navController.navigate(catRoute) {
                    launchSingleTop = true
                }
            },
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            onRefresh = { madhyamikViewModel.refresh() },
            prefs = prefsState.value,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<HigherSecondaryRoute> {
        // The factory runs once per back stack entry and always passes the "higher_sec" key. The
        // instance is separate from the Madhyamik one because each destination has its own entry.
        val hsViewModel = viewModel<CategoryViewModel> {
            CategoryViewModel(
                articleRepository = app.articleRepository,
                categoryKey = "higher_sec"
            )
        }
        val catState by hsViewModel.feedState.collectAsStateWithLifecycle()

        HigherSecondaryScreen(
            feedState = catState,
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onNavigateCategory = { catRoute ->
                navController.navigate(catRoute) {
                    launchSingleTop = true
                }
            },
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            onRefresh = { hsViewModel.refresh() },
            prefs = prefsState.value,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<JobsRoute> {
        // The modal message from mainViewModel is collected here and handed to JobsScreen along
        // with onClearModal, so JobsScreen shows the modal and can clear it.
        val modalState by mainViewModel.modalMessage.collectAsStateWithLifecycle()

        JobsScreen(
            repository = app.articleRepository,
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            onNavigateBack = {
                navController.popBackStack()
            },
            prefs = prefsState.value,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onShowModal = { title, message -> mainViewModel.showModal(title, message) },
            modalMessage = modalState,
            onClearModal = { mainViewModel.clearModal() }
        )
    }

    composable<MoreRoute> {
        // currentUser is the value passed into this function. The screen sees a change only when
        // the graph is rebuilt with a new user.
        com.example.ui.screens.MoreScreen(
            onNavigateSettings = {
                navController.navigate(SettingsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateCategory = { catRoute ->
                navController.navigate(catRoute) {
                    launchSingleTop = true
                }
            },
            strings = strings,
            currentUser = currentUser,
            credentialManager = credentialManager,
            onSignInClick = {
                scope.launch {
                    // Any exception from sign-in is turned into a modal. A null exception message
                    // falls back to a fixed text.
                    try {
                        mainViewModel.signInWithGoogle(credentialManager)
                    } catch (e: Exception) {
                        mainViewModel.showModal(
                            title = "Sign-In Failed",
                            message = e.message ?: "Failed to sign in with Google."
                        )
                    }
                }
            },
            onSignOutClick = {
                scope.launch {
                    // Sign-out runs in sequence inside one coroutine. Credential Manager state is
                    // cleared first, then the app user, then the confirmation modal is shown.
                    credentialManager.clearCredentialState(ClearCredentialStateRequest())
                    mainViewModel.clearAuthenticatedUser()
                    mainViewModel.showModal(
                        title = "Signed Out Successfully",
                        message = "Thank you for using CampusUpdate."
                    )
                }
            },
            onManualSyncClick = {
                scope.launch {
                    // The modal text depends on currentUser as passed into this function, not on
                    // any fresh auth check. The sync below is triggered whether or not a user is
                    // signed in.
                    mainViewModel.showModal(
                        title = "Cloud Sync",
                        message = if (currentUser == null) "Please sign in first to backup your bookmarks." else "Syncing bookmarks with cloud storage..."
                    )
                    // The bookmark list is read at click time, so the sync gets the latest
                    // bookmarks.
                    cloudBookmarksState.value.triggerManualSync(bookmarksState.value)
                }
            },
            isSyncing = cloudBookmarksState.value.isSyncing,
            syncKey = cloudBookmarksState.value.currentSyncKey,
            onSyncKeyChange = { key -> cloudBookmarksState.value.setSyncKey(key) },
            cloudSyncError = cloudSyncErrorState.value,
            onClearCloudSyncError = { mainViewModel.clearCloudSyncError() },
            bookmarkCount = bookmarksState.value.size,
            unreadNotificationCount = unreadCountState.value,
            onSelectLanguage = { lang -> mainViewModel.setLanguage(lang) }
        )
    }

    composable<ScholarshipRoute> {
        ScholarshipScreen(
            repository = app.articleRepository,
            onNavigateNotifications = {
                navController.navigate(NotificationsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateSettings = {
                navController.navigate(SettingsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            prefs = prefsState.value,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<SyllabusRoute> {
        SyllabusScreen(
            repository = app.articleRepository,
            onNavigateNotifications = {
                navController.navigate(NotificationsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateSettings = {
                navController.navigate(SettingsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            prefs = prefsState.value,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<PyqRoute> {
        PyqScreen(
            repository = app.articleRepository,
            onNavigateNotifications = {
                navController.navigate(NotificationsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateSettings = {
                navController.navigate(SettingsRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            prefs = prefsState.value,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    // Route arguments are decoded from the back stack entry on each composition of this
    // destination.
    composable<CategoryFeedRoute> { backStackEntry ->
        val route: CategoryFeedRoute = backStackEntry.toRoute()
        CategoryFeedScreen(
            categoryKey = route.categoryKey,
            labelTitle = route.labelTitle,
            repository = app.articleRepository,
            strings = strings,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onNavigateCategory = { catRoute ->
                navController.navigate(catRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<ArticleDetailRoute> { backStackEntry ->
        val route: ArticleDetailRoute = backStackEntry.toRoute()
        // The factory runs only when this back stack entry has no ArticleDetailViewModel yet, so
        // the articleId is fixed when the instance is created. Recomposition reuses the same
        // instance.
        val detailViewModel = viewModel<ArticleDetailViewModel> {
            ArticleDetailViewModel(
                app.articleRepository,
                route.articleId
            )
        }
        val articleState by detailViewModel.articleState.collectAsStateWithLifecycle()
        val relatedArticles by detailViewModel.relatedArticles.collectAsStateWithLifecycle()

        // onOpenPdf form-encodes the URL with URLEncoder before putting it in PdfViewerRoute. For
        // example, "a b/c.pdf" becomes "a+b%2Fc.pdf". The encoded text is what
        // PdfViewerRoute.encodedUrl carries.
        ArticleDetailScreen(
            articleId = route.articleId,
            articleState = articleState,
            relatedArticles = relatedArticles,
            bookmarkedIds = bookmarkedIdsState.value,
            prefs = prefsState.value,
            onToggleBookmark = { mainViewModel.toggleBookmark(it) },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onNavigateSource = { sourceUrl ->
                try {
                    // When activity is null nothing is started. When no app can handle ACTION_VIEW
                    // for the URI, startActivity throws and the catch below absorbs it.
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, sourceUrl.toUri()))
                } catch (_: Exception) {
                    // No app available to open the link
                }
            },
            onOpenPdf = { articleId, url ->
                navController.navigate(
                    PdfViewerRoute(
                        articleId = articleId,
                        encodedUrl = java.net.URLEncoder.encode(url, "UTF-8")
                    )
                ) {
                    launchSingleTop = true
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            },
            onShowModal = { title, message -> mainViewModel.showModal(title, message) }
        )
    }

    composable<SearchRoute> {
        com.example.ui.screens.SearchResultsScreen(
            repository = app.articleRepository,
            prefs = prefsState.value,
            bookmarkedIds = bookmarkedIdsState.value,
            activity = activity,
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onNavigateCategory = { catRoute ->
                navController.navigate(catRoute) {
                    launchSingleTop = true
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<BookmarksRoute> {
        BookmarksScreen(
            bookmarks = bookmarksState.value,
            activity = activity,
            onToggleBookmark = { id -> mainViewModel.toggleBookmark(id) },
            onNavigateArticle = { articleId ->
                navController.navigate(ArticleDetailRoute(articleId)) {
                    launchSingleTop = true
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<PdfViewerRoute> { backStackEntry ->
        val route: PdfViewerRoute = backStackEntry.toRoute()
        // The URL is passed exactly as stored in the route, still in its form-encoded text.
        com.example.ui.screens.PdfViewerScreen(
            articleId = route.articleId,
            encodedPdfUrl = route.encodedUrl,
            repository = app.articleRepository,
            onNavigateBack = { navController.popBackStack() }
        )
    }

    composable<NotificationsRoute> {
        NotificationListScreen(
            notifications = notificationsState.value,
            onMarkAllAsRead = { mainViewModel.markAllNotificationsAsRead() },
            onDeleteNotification = { id -> mainViewModel.deleteNotification(id) },
            onClearAll = { mainViewModel.clearAllNotifications() },
            onAddTestAlert = { title, body, type -> mainViewModel.addTestNotification(title, body, type) },
            onOpenNotification = { notif ->
                val linkId = notif.articleId
                if (!linkId.isNullOrEmpty()) {
                    // Only notifications with a non-null, non-empty articleId navigate; others do
                    // nothing when opened. Navigation exceptions are swallowed, so a tap never
                    // crashes this screen.
                    try {
                        navController.navigate(ArticleDetailRoute(linkId)) { launchSingleTop = true }
                    } catch (_: Exception) {
                        // Navigation failures are ignored
                    }
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable<SettingsRoute> {
        // prefs may be null while preferences load. SettingsScreen receives that value directly.
        SettingsScreen(
            prefs = prefsState.value,
            onToggleTheme = { newTheme -> mainViewModel.toggleThemeMode(newTheme) },
            onToggleFontPref = { f -> mainViewModel.toggleFontSize(f) },
            onToggleSwipe = { s -> mainViewModel.toggleSwipeTab(s) },
            onToggleNotifications = { checked -> mainViewModel.toggleNotificationPreferences(checked) },
            onToggleGeminiAi = { checked -> mainViewModel.toggleGeminiAi(checked) },
            onSelectLanguage = { lang -> mainViewModel.setLanguage(lang) },
            onClearCache = {
                mainViewModel.clearOfflineCache()
                mainViewModel.showModal(
                    title = "Cache Flushed",
                    message = "Local reading history and cache flushed successfully."
                )
            },
            onExportBackup = { key -> mainViewModel.exportBackupKey(key) },
            onRestoreBackup = { key, callback -> mainViewModel.restoreBackup(key, callback) },
            onNavigateAbout = {
                navController.navigate(AboutRoute) {
                    launchSingleTop = true
                }
            },
            onBack = {
                navController.popBackStack()
            },
            strings = strings
        )
    }

    composable<AboutRoute> {
        AboutDeveloperScreen(
            onShowModal = { title, message -> mainViewModel.showModal(title, message) },
            onBack = {
                navController.popBackStack()
            },
            onNavigateSettings = {
                navController.navigate(SettingsRoute) {
                    launchSingleTop = true
                }
            }
        )
    }

    composable<WebFallbackRoute> {
        com.example.ui.screens.WebFallbackScreen(
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
