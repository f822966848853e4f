/*
 * Chooses the theme, the localized strings and which screen to show (splash, sign-in or the
 * signed-in shell) from the stored preferences and the Firebase auth state. The signed-in shell
 * creates a MainViewModel for each account and a shared home FeedViewModel, and collects their
 * flows into State holders. Those holders pass unread through the scaffold into the navigation
 * graph, and each destination reads them there. Typed route objects drive every move: the
 * top-level tabs pop to the start destination and save and restore their stacks, while section,
 * article, search, PDF and web fallback screens are pushed on top. Push deep links from
 * OneSignalManager go into the same nav controller, and the window width class decides between a
 * bottom bar and a navigation rail.
 */
package com.example.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.example.R
import com.example.ScienceMasterApplication
import com.example.ads.AdManager
import com.example.data.firebase.CloudBookmark
import com.example.data.firebase.FirestoreSyncRepository
import com.example.data.local.NotificationEntity
import com.example.data.model.Article
import com.example.data.model.CategoryInfo
import com.example.data.model.HubSectionKey
import com.example.data.model.UiState
import com.example.data.model.WebPageInfo
import com.example.data.remote.NetworkModule
import com.example.data.preferences.UserPreferences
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
import com.example.notifications.OneSignalManager
import com.example.ui.auth.authStateFlow
import com.example.ui.auth.signOutGoogle
import com.example.ui.screens.AboutScienceMasterScreen
import com.example.ui.screens.ArticleDetailScreen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.BookmarksScreen
import com.example.ui.screens.CategoryFeedScreen
import com.example.ui.screens.HigherSecondaryScreen
import com.example.ui.screens.HomeDashboardScreen
import com.example.ui.screens.JobsCareerScreen
import com.example.ui.screens.MadhyamikScreen
import com.example.ui.screens.MoreScreen
import com.example.ui.screens.NotificationsScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.PdfViewerScreen
import com.example.ui.screens.PyqScreen
import com.example.ui.screens.ScholarshipScreen
import com.example.ui.screens.SearchScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.SyllabusScreen
import com.example.ui.screens.WebFallbackScreen
import com.example.ui.theme.ScienceMasterTheme
import com.example.ui.viewmodel.FeedFilter
import com.example.ui.viewmodel.FeedViewModel
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppLanguage
import com.example.util.AppStrings
import com.example.util.FontScaleOption
import com.example.util.IntentHelpers
import com.example.util.LocalAppStrings
import com.example.util.ThemeMode
import com.example.util.stringsFor
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Root composable: picks the theme and strings, then shows the splash, sign-in or main content.
@Composable
fun ScienceMasterApp(
    widthSizeClass: WindowWidthSizeClass,
    onRequestNotificationPermission: () -> Unit,
) {
    // The application context is cast to ScienceMasterApplication to reach its repositories, so
    // the cast throws ClassCastException if the manifest names a different application class.
    val context = LocalContext.current
    val application = context.applicationContext as ScienceMasterApplication
    // Language changes chosen on the sign-in screen launch in this scope, which is cancelled when
    // ScienceMasterApp leaves composition.
    val applicationScope = rememberCoroutineScope()
    // Until the repository's first emission, the defaults of UserPreferences() decide the theme,
    // the language and the onboarding flag handed to the splash screen. Collection runs only while
    // the lifecycle is at least STARTED.
    val userPreferences by application.preferencesRepository.preferencesFlow.collectAsStateWithLifecycle(
        initialValue = UserPreferences(),
    )
    // remember keeps one flow instance for this composition. Building it inline would create a new
    // flow on each recomposition and restart its collection.
    val authState = remember { authStateFlow(Firebase.auth) }
    // Seeding with Firebase.auth.currentUser lets a user who is already signed in skip the sign-in
    // branch on the first frame instead of seeing it briefly until the flow emits.
    val firebaseUser by authState.collectAsStateWithLifecycle(initialValue = Firebase.auth.currentUser)
    // rememberSaveable keeps the flag in saved instance state, so rotating the device or restoring
    // the activity does not replay the splash.
    var splashCompleted by rememberSaveable { mutableStateOf(false) }
    // SYSTEM follows the device setting at each recomposition, and LIGHT and DARK override it. For
    // example, DARK gives darkTheme = true even when the device is in light mode.
    val darkTheme = when (userPreferences.themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // These strings are provided through LocalAppStrings just below, so every descendant reads the
    // same language through LocalAppStrings.current, as the signed-in content does.
    val localizedStrings = stringsFor(userPreferences.language)
    CompositionLocalProvider(LocalAppStrings provides localizedStrings) {
        ScienceMasterTheme(
            darkTheme = darkTheme,
            isBengali = userPreferences.language == AppLanguage.BENGALI,
        ) {
            // Copying the delegated firebaseUser into a local val allows a smart cast, so the else
            // branch can use user.uid as non-null.
            val user = firebaseUser
            // The branch order matters: the splash always shows first, even for a signed-in user,
            // and the auth check runs only after onFinished flips splashCompleted.
            when {
                !splashCompleted -> SplashScreen(
                    hasCompletedOnboarding = userPreferences.hasCompletedOnboarding,
                    onFinished = { splashCompleted = true },
                )
                // onSignInSuccess does nothing here. The screen leaves this branch only when the
                // collected firebaseUser becomes non-null and the when recomposes into the else
                // branch.
                user == null -> AuthScreen(
                    currentLanguage = userPreferences.language,
                    onLanguageSelected = { language ->
                        applicationScope.launch { application.preferencesRepository.setLanguage(language) }
                    },
                    onSignInSuccess = {},
                )
                // Keyed by uid so a different account gets fresh content state
                else -> key(user.uid) {
                    // Only the onboarding flag at the time of composition is passed. The signed-in
                    // content remembers its start destination per uid, so a later change to the
                    // flag does not move the start of an existing graph.
                    AuthenticatedScienceMasterContent(
                        currentUser = user,
                        initialHasCompletedOnboarding = userPreferences.hasCompletedOnboarding,
                        widthSizeClass = widthSizeClass,
                        onRequestNotificationPermission = onRequestNotificationPermission,
                    )
                }
            }
        }
    }
}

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
    // The same application cast as in ScienceMasterApp, which fails in the same way if the
    // application class differs.
    val app = context.applicationContext as ScienceMasterApplication
    // The cast throws if the composition's context is not itself an Activity, such as a
    // ContextWrapper.
    val activity = context as Activity

    // This scope is handed down to the More screen's sign-out handler and is cancelled when this
    // content leaves composition, for example when the uid key changes.
    val scope = rememberCoroutineScope()
    // remember(context) rebuilds the CredentialManager only when the context changes, not on every
    // recomposition.
    val credentialManager = remember(context) { CredentialManager.create(context) }

    // Reads the strings provided by ScienceMasterApp. They also supply the tab labels below and
    // the titles of the privacy, disclaimer and mock test routes.
    val strings = LocalAppStrings.current

    // The uid keys the view models and the remembered start destination, so every per-account
    // piece of state follows a change of account.
    val uid = currentUser.uid

    // --- ViewModels ------------------------------------------------------
    val mainViewModel: MainViewModel = viewModel(
        key = uid,
        factory = InitializerViewModelFactoryBuilder().apply {
            // The initializer's receiver is the CreationExtras, passed on as this. Together with
            // key = uid above, each account gets its own MainViewModel in the ViewModelStore, and
            // a new user never reuses the previous user's instance.
            initializer {
                authenticatedMainViewModel(uid, currentUser, this)
            }
        }.build()
    )

    // The key differs from the MainViewModel's because the store holds one instance per key
    // string. For uid "abc" the key is "home_feed_abc", which keeps the home feed separate for
    // each account.
    val homeFeedViewModel: FeedViewModel = viewModel(
        key = "home_feed_$uid",
        factory = FeedViewModel.Factory(app.repository)
    )

    // These collect only while the lifecycle is at least STARTED. When it drops below, the last
    // value stays. The State holders are handed on unread, so each destination reads its values.
    val prefs = mainViewModel.userPreferences.collectAsStateWithLifecycle()
    val bookmarks = mainViewModel.bookmarks.collectAsStateWithLifecycle()
    val bookmarkedIds = mainViewModel.bookmarkedIds.collectAsStateWithLifecycle()
    val cloudBookmarksState = mainViewModel.cloudBookmarksState.collectAsStateWithLifecycle()
    val cloudSyncError = mainViewModel.cloudSyncError.collectAsStateWithLifecycle()
    val notifications = mainViewModel.notifications.collectAsStateWithLifecycle()
    // The unread count feeds both the home dashboard badge and the More screen, which is why it is
    // collected here once rather than in each destination.
    val unreadCount = mainViewModel.unreadNotificationCount.collectAsStateWithLifecycle()

    // --- Navigation ------------------------------------------------------
    val navController = rememberNavController()
    // currentBackStackEntryAsState recomposes this function on every navigation, so the bar's
    // visibility and the selected tab follow the current destination.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The destination is null until the NavHost has set its graph and pushed the start
    // destination, which is the case on the very first frame.
    val currentDestination = navBackStackEntry?.destination

    // The LaunchedEffect keyed on Unit starts one collector that lives as long as this content.
    // Because the caller keys on uid, a new account restarts it. Each event creates a new
    // DeepLinkNavigator around the same nav controller.
    LaunchedEffect(Unit) {
        OneSignalManager.deepLinkEvents.collect { deepLink ->
            DeepLinkNavigator(navController).emit(deepLink)
        }
    }

    // A null destination counts as no tab, so no bar or rail is drawn before the graph is ready or
    // on pushed screens such as article detail.
    val showBottomBar = currentDestination?.isTopLevelTab() ?: false

    // --- Top-level tabs --------------------------------------------------
    val tabs = listOf(
        BottomNavTab(HomeRoute, strings.navHome, Icons.Filled.Home, Icons.Outlined.Home, testTag = "bottom_tab_home"),
        BottomNavTab(MadhyamikRoute, strings.navMadhyamik, Icons.Filled.MenuBook, Icons.Outlined.MenuBook, testTag = "bottom_tab_madhyamik"),
        BottomNavTab(HigherSecondaryRoute, strings.navHigherSec, Icons.Filled.School, Icons.Outlined.School, testTag = "bottom_tab_hs"),
        BottomNavTab(ScholarshipRoute, strings.navScholarship, Icons.Filled.EmojiEvents, Icons.Outlined.EmojiEvents, testTag = "bottom_tab_scholarship"),
        BottomNavTab(MoreRoute, strings.navMore, Icons.Filled.GridView, Icons.Outlined.GridView, testTag = "bottom_tab_more")
    )

    // Compact width uses the bottom bar, and Medium or Expanded width uses the rail. The bar
    // checks !useNavRail and the rail checks useNavRail, so at most one of them appears.
    val useNavRail = widthSizeClass != WindowWidthSizeClass.Compact

    // The choice is made once per uid. When onboarding finishes, the stored flag changes but the
    // NavHost keeps OnboardingRoute as its start; onboarding then navigates to Home itself and
    // pops the onboarding entry.
    val startDestination = remember(uid) {
        if (initialHasCompletedOnboarding) HomeRoute else OnboardingRoute
    }

    // contentWindowInsets set to navigationBars makes paddingValues include the system navigation
    // bar inset, and the padded Row in the content applies that padding.
    Scaffold(
        bottomBar = {
            authenticatedBottomBar(showBottomBar, useNavRail, tabs, currentDestination, navController)
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.navigationBars
    ) { paddingValues ->
        authenticatedScienceMasterScaffoldContent(showBottomBar, useNavRail, tabs, currentDestination, navController, startDestination, prefs, mainViewModel, onRequestNotificationPermission, homeFeedViewModel, bookmarkedIds, unreadCount, activity, app, cloudBookmarksState, cloudSyncError, currentUser, strings, credentialManager, scope, bookmarks, notifications, paddingValues)
    }
}

/**
 * Builds the per-account MainViewModel from CreationExtras. The error() call throws
 * IllegalStateException when the factory was used without an application in its extras.
 */
private fun authenticatedMainViewModel(
    uid: String,
    currentUser: FirebaseUser,
    extras: CreationExtras
): MainViewModel {
    val app = (extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
        ?: error("APPLICATION_KEY missing from CreationExtras")) as ScienceMasterApplication
    // The Firestore database id comes from a string resource, and getInstance(databaseId) selects
    // that named database instead of the default one.
    val firestoreDatabaseId = app.getString(R.string.firestore_database_id)
    val firestoreSyncRepository = FirestoreSyncRepository(
        FirebaseFirestore.getInstance(firestoreDatabaseId)
    )
    // When the Firebase profile has no display name, the fixed "Science Master Student" name is
    // used. The photo URI becomes a String, or null when the profile has no photo.
    return MainViewModel(
        repository = app.repository,
        preferencesRepository = app.preferencesRepository,
        firestoreSyncRepository = firestoreSyncRepository,
        currentUserId = uid,
        initialDisplayName = currentUser.displayName ?: "Science Master Student",
        initialEmail = currentUser.email,
        initialPhotoUrl = currentUser.photoUrl?.toString()
    )
}

/**
 * The interstitial call comes first, and the navigation on the next line runs whatever it does.
 * The route carries the id, the link and the title, and the title becomes the detail screen's
 * fallbackTitle.
 */
internal fun openArticle(activity: Activity, navController: NavHostController, article: Article) {
    AdManager.maybeShowInterstitialOnArticleOpen(activity)
    navController.navigate(ArticleDetailRoute(article.id, article.link, article.title))
}

/**
 * popUpTo the start destination with saveState stores the stack of the tab being left, and
 * restoreState brings back a tab's stack when it is reopened. launchSingleTop stops a second copy
 * of a tab from stacking up. For example, Home, then Madhyamik, then an article, then Home, then
 * Madhyamik again shows that article again.
 */
private fun openTab(navController: NavHostController, route: Any) {
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

// The bottom bar of the signed-in shell: shown on the top-level tabs at compact width only.
@Composable
private fun authenticatedBottomBar(
    showBottomBar: Boolean,
    useNavRail: Boolean,
    tabs: List<BottomNavTab>,
    currentDestination: NavDestination?,
    navController: NavHostController
) {
    // The bar needs both a top-level tab destination and compact width. On wider windows the rail
    // in the scaffold content takes its place.
    if (showBottomBar && !useNavRail) {
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp
        ) {
            // The tabs are iterated in list order, so the order of the list is the visual order of
            // the items.
            tabs.forEach { tab ->
                val isSelected = currentDestination?.hasRoute(tab.route::class) == true
                // Selection compares the destination's route class with the tab's route object
                // class. A tab is therefore highlighted only while its own route is the current
                // destination.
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

// The padded body of the authenticated screen: a row with an optional navigation rail of tabs
// beside a centred nav host.
@Composable
private fun authenticatedScienceMasterScaffoldContent(
    showBottomBar: Boolean,
    useNavRail: Boolean,
    tabs: List<BottomNavTab>,
    currentDestination: NavDestination?,
    navController: NavHostController,
    startDestination: Any,
    prefsDelegate: State<UserPreferences>,
    mainViewModel: MainViewModel,
    onRequestNotificationPermission: () -> Unit,
    homeFeedViewModel: FeedViewModel,
    bookmarkedIdsDelegate: State<Set<Int>>,
    unreadCountDelegate: State<Int>,
    activity: Activity,
    app: ScienceMasterApplication,
    cloudBookmarksStateDelegate: State<UiState<List<CloudBookmark>>>,
    cloudSyncErrorDelegate: State<String?>,
    currentUser: FirebaseUser,
    strings: AppStrings,
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    bookmarksDelegate: State<List<Article>>,
    notificationsDelegate: State<List<NotificationEntity>>,
    innerPadding: PaddingValues
) {
    // The innerPadding from the Scaffold is applied once here, so the rail and the NavHost both
    // sit above the system navigation bar inset.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        verticalAlignment = Alignment.Top
    ) {
        // Navigation rail, shown when the bar is visible and the rail layout is in use
        if (showBottomBar && useNavRail) {
            // The rail holds the same five tabs as the bottom bar and uses openTab in the same
            // way, so the back stack behaves the same at every width.
            NavigationRail(containerColor = MaterialTheme.colorScheme.surface) {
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
            // On a box 1200dp wide, the content is capped at 900dp and the TopCenter alignment
            // leaves 150dp on each side. On a box narrower than 900dp, the cap has no effect.
            val contentModifier = Modifier
                .widthIn(max = 900.dp) // Cap content width on wide screens
                .fillMaxSize()

            // The start destination is the value remembered per uid above, so later recompositions
            // hand the NavHost the same start route.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = contentModifier
            ) {
                // Only the State holders go down into the graph builder. Their values are read
                // inside each composable destination, so only the visible destination recomposes
                // when a flow emits.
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
    // Reading prefs.value during composition makes this destination recompose when the language
    // changes, so the onboarding screen switches language at once.
    val language = prefs.value.language
    // Keying on the view model keeps the same lambda instance across recompositions. The trailing
    // Unit fixes the lambda's type as (AppLanguage) -> Unit, whatever setLanguage returns.
    val onLanguageChange = remember(mainViewModel) {
        { lang: AppLanguage -> mainViewModel.setLanguage(lang); Unit }
    }
    val onFinish = remember(mainViewModel, onRequestNotificationPermission, navController) {
        {
            // The order matters: the flag is stored first, then the permission prompt is
            // requested, then navigation happens. popUpTo OnboardingRoute inclusive removes
            // onboarding, so Back from Home does not return to it.
            mainViewModel.completeOnboarding()
            onRequestNotificationPermission()
            navController.navigate(HomeRoute) { popUpTo(OnboardingRoute) { inclusive = true } }
            Unit
        }
    }
    // The arguments are positional, so they must stay in the order OnboardingScreen declares them.
    OnboardingScreen(language, onLanguageChange, onFinish)
}

// Home destination: collects the feed state and wires the dashboard callbacks.
@Composable
private fun homeContent(
    homeFeedViewModel: FeedViewModel,
    mainViewModel: MainViewModel,
    navController: NavHostController,
    activity: Activity,
    bookmarkedIds: State<Set<Int>>,
    unreadCount: State<Int>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Keyed on Unit, the load runs once each time this destination enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadHomeFeed(homeFeedViewModel) }
    // Each flow of the home feed is collected here rather than in the parent, so only the Home
    // destination recomposes when the feed pages, refreshes or loads more.
    val feedState by homeFeedViewModel.uiState.collectAsStateWithLifecycle()
    val refreshing by homeFeedViewModel.isRefreshing.collectAsStateWithLifecycle()
    val loadingMore by homeFeedViewModel.isLoadingMore.collectAsStateWithLifecycle()
    val hasMore by homeFeedViewModel.hasMore.collectAsStateWithLifecycle()
    // The bookmark set and the unread count are read here, not in the parent, so changes to them
    // recompose only this destination.
    val bookmarks = bookmarkedIds.value
    val unread = unreadCount.value
    // A pull to refresh reloads two things: the site metadata, with a true flag, and the feed
    // itself.
    val onRefresh = remember(mainViewModel, homeFeedViewModel) {
        { mainViewModel.refreshSiteMetadata(true); homeFeedViewModel.refresh(); Unit }
    }
    val onLoadMore = remember(homeFeedViewModel) {
        { homeFeedViewModel.loadNextPage(); Unit }
    }
    // SearchRoute() uses the route's default arguments, unlike the section screens, which pass a
    // query.
    val onSearch = remember(navController) { { navController.navigate(SearchRoute()) } }
    val onNotifications = remember(navController) { { navController.navigate(NotificationsRoute) } }
    val onBookmarks = remember(navController) { { navController.navigate(BookmarksRoute) } }
    // Hub tiles go through openHubSection, which decides between switching tab, pushing a screen
    // and opening a category feed.
    val onHubSection = remember(navController, mainViewModel) {
        { key: HubSectionKey, title: String -> openHubSection(navController, mainViewModel, key, title) }
    }
    // The handler is built once per activity and nav controller pair and is passed to the
    // dashboard as its link handler.
    val onLink = remember(activity, navController) { ArticleOpener(activity, navController) }
    val onArticleClick = remember(activity, navController) { { a: Article -> openArticle(activity, navController, a) } }
    val onUrlClick = remember(navController) { { u: String, t: String -> openWebFallback(navController, u, t) } }
    // All the arguments are positional, and onSearch, onNotifications and onBookmarks all have the
    // type () -> Unit. Swapping two of them would still compile but send taps to the wrong screen.
    HomeDashboardScreen(
        feedState, refreshing, loadingMore, hasMore, bookmarks, unread,
        onRefresh, onLoadMore, onSearch, onNotifications,
        onBookmarks, onHubSection, onLink, onArticleClick, onUrlClick
    )
}

/** Open a hub section. Madhyamik, higher secondary and scholarship open as tabs; syllabus
 * and jobs are pushed as their own screens. Every other hub section opens the category feed
 * for its resolved category (id -1 when none), using the category link or, failing that,
 * the section's fallback URL.
 */
fun openHubSection(navController: NavHostController, mainViewModel: MainViewModel, key: HubSectionKey, title: String) {
    // Madhyamik, higher secondary and scholarship go through openTab, so their saved tab stacks
    // are restored as if the bottom bar had been tapped. Syllabus and jobs are pushed above Home,
    // so Back returns to the dashboard.
    when (key) {
        HubSectionKey.MADHYAMIK -> openTab(navController, MadhyamikRoute)
        HubSectionKey.HIGHER_SECONDARY -> openTab(navController, HigherSecondaryRoute)
        HubSectionKey.SCHOLARSHIP -> openTab(navController, ScholarshipRoute)
        HubSectionKey.SYLLABUS -> navController.navigate(SyllabusRoute)
        HubSectionKey.JOBS -> navController.navigate(JobsRoute)
        else -> {
            // The category may be null when none is resolved. For example, a section with no
            // category gets categoryId -1 and the section's fallbackUrl. CategoryFeedDestination
            // treats only ids above zero as a real category.
            val cat = mainViewModel.resolveCategoryForSection(key)
            // sectionKey carries the enum constant's name, so renaming a HubSectionKey constant
            // changes the value passed in the route.
            navController.navigate(
                CategoryFeedRoute(
                    sectionKey = key.name,
                    title = title,
                    categoryId = cat?.id ?: -1,
                    fallbackQuery = key.defaultQuery,
                    fallbackUrl = cat?.link ?: key.fallbackUrl
                )
            )
        }
    }
}

/* ---------------- Hub section bookmark + web fallback handlers ---------------- */

fun bookmarkToggleHub(mainViewModel: MainViewModel, article: Article) = mainViewModel.toggleBookmark(article)

/**
 * Pushes the web fallback screen with the given URL and title, the same route that the other web
 * fallback helpers build.
 */
fun webFallbackHub(navController: NavHostController, url: String, title: String) =
    navController.navigate(WebFallbackRoute(url, title))

/* ---------------- Madhyamik section screen ---------------- */

fun bookmarkToggleMadhyamik(mainViewModel: MainViewModel, article: Article) = mainViewModel.toggleBookmark(article)

/**
 * SearchRoute(q) opens the search screen with q as its initial query.
 */
fun searchMadhyamik(navController: NavHostController, q: String) = navController.navigate(SearchRoute(q))

/**
 * Pushes the same WebFallbackRoute as webFallbackHub. The separate name keeps the Madhyamik
 * handlers grouped together.
 */
fun webFallbackMadhyamik(navController: NavHostController, url: String, title: String) =
    navController.navigate(WebFallbackRoute(url, title))

/**
 * The Madhyamik tab reads preferences and bookmarks from their State holders and hands the
 * repository to the screen. The category lookup is not remembered, so it runs on every
 * recomposition of this destination.
 */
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
    // Reading these values during composition subscribes this destination, so a change of language
    // or bookmarks recomposes it.
    val prefs = prefsDelegate.value
    val bookmarkedIds = bookmarkedIdsDelegate.value
    // The handler is rebuilt only when the activity or nav controller changes.
    val onLinkClick = remember(activity, navController) { ArticleOpener(activity, navController) }
    val onToggleBookmark: (Article) -> Unit = remember(mainViewModel) {
        { article -> bookmarkToggleMadhyamik(mainViewModel, article) }
    }
    val onSearch: (String) -> Unit = remember(navController) {
        { q -> searchMadhyamik(navController, q) }
    }
    val onOpenWebFallback: (String, String) -> Unit = remember(navController) {
        { url, title -> webFallbackMadhyamik(navController, url, title) }
    }

    // The discovered category may be null when resolution finds none, and the screen receives it
    // as it is.
    MadhyamikScreen(
        repository = app.repository,
        language = prefs.language,
        discoveredCategory = mainViewModel.resolveCategoryForSection(HubSectionKey.MADHYAMIK),
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onLinkClick,
        onBookmarkClick = onToggleBookmark,
        onSearchClick = onSearch,
        onOpenFallbackUrl = onOpenWebFallback
    )
}

/* ---------------- Higher secondary section screen ---------------- */

fun bookmarkToggleHigherSecondary(mainViewModel: MainViewModel, article: Article) = mainViewModel.toggleBookmark(article)

fun searchHigherSecondary(navController: NavHostController, q: String) = navController.navigate(SearchRoute(q))

fun webFallbackHigherSecondary(navController: NavHostController, url: String, title: String) =
    navController.navigate(WebFallbackRoute(url, title))

/**
 * Has the same structure as the Madhyamik destination, but resolves the HIGHER_SECONDARY category
 * and uses its own set of helper functions.
 */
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
    // As in the Madhyamik screen, reading the values here ties recomposition to changes of
    // language and bookmarks.
    val prefs = prefsDelegate.value
    val bookmarkedIds = bookmarkedIdsDelegate.value
    // Keyed the same way as the Madhyamik handler, so a new activity yields a new handler.
    val onLinkClick = remember(activity, navController) { ArticleOpener(activity, navController) }
    val onToggleBookmark: (Article) -> Unit = remember(mainViewModel) {
        { article -> bookmarkToggleHigherSecondary(mainViewModel, article) }
    }
    val onSearch: (String) -> Unit = remember(navController) {
        { q -> searchHigherSecondary(navController, q) }
    }
    val onOpenWebFallback: (String, String) -> Unit = remember(navController) {
        { url, title -> webFallbackHigherSecondary(navController, url, title) }
    }

    // The category is looked up with the HIGHER_SECONDARY key on every recomposition and passed
    // on, possibly null.
    HigherSecondaryScreen(
        repository = app.repository,
        language = prefs.language,
        discoveredCategory = mainViewModel.resolveCategoryForSection(HubSectionKey.HIGHER_SECONDARY),
        bookmarkedIds = bookmarkedIds,
        onArticleClick = onLinkClick,
        onBookmarkClick = onToggleBookmark,
        onSearchClick = onSearch,
        onOpenFallbackUrl = onOpenWebFallback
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
    // Jobs is a pushed screen rather than a tab, so unlike the tab screens it takes an onBack
    // callback and no search callback.
    val prefs = prefsDelegate.value
    val bookmarkedIds = bookmarkedIdsDelegate.value
    // The outer braces are remember's initializer and the inner braces are the lambda it stores,
    // so navigateBack runs on click, never during composition.
    val onBack = remember(navController) { { navigateBack(navController) } }
    // Built once per activity and nav controller pair, as in the tab screens.
    val onLinkClick = remember(activity, navController) { ArticleOpener(activity, navController) }
    // Uses the shared toggleBookmark helper rather than a section-specific one, with the same
    // effect of delegating to MainViewModel.toggleBookmark.
    val onToggleBookmark: (Article) -> Unit = remember(mainViewModel) {
        { article -> toggleBookmark(mainViewModel, article) }
    }
    // Uses openWebFallback, which builds the same WebFallbackRoute with named arguments.
    val onOpenWebFallback: (String, String) -> Unit = remember(navController) {
        { url, title -> openWebFallback(navController, url, title) }
    }

    // The jobs category is resolved with HubSectionKey.JOBS on each recomposition.
    JobsCareerScreen(
        repository = app.repository,
        language = prefs.language,
        discoveredCategory = mainViewModel.resolveCategoryForSection(HubSectionKey.JOBS),
        bookmarkedIds = bookmarkedIds,
        onBack = onBack,
        onArticleClick = onLinkClick,
        onBookmarkClick = onToggleBookmark,
        onOpenFallbackUrl = onOpenWebFallback
    )
}

/**
 * Syllabus is pushed from openHubSection, so onBack pops it and returns to the screen that opened
 * it.
 */
@Composable
internal fun SyllabusDestination(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    // The category may be null and is handed to the screen as it is. The screen also receives the
    // repository, so it can load its own content.
    val category = mainViewModel.resolveCategoryForSection(HubSectionKey.SYLLABUS)
    SyllabusScreen(
        repository = app.repository,
        language = prefsDelegate.value.language,
        discoveredCategory = category,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onArticleClick = remember(activity, navController) { ArticleOpener(activity, navController) },
        onBookmarkClick = remember(mainViewModel) { { article: Article -> mainViewModel.toggleBookmark(article) } },
        onOpenFallbackUrl = remember(navController) {
            { url: String, title: String -> navController.navigate(WebFallbackRoute(url, title)) }
        },
    )
}

/**
 * Opened from the More screen through PyqRoute. Its layout matches the syllabus destination, but
 * it resolves the QUESTION_PAPERS section.
 */
@Composable
internal fun PyqDestination(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity,
    prefsDelegate: State<UserPreferences>,
    bookmarkedIdsDelegate: State<Set<Int>>,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    // Question papers resolve with HubSectionKey.QUESTION_PAPERS, a key that openHubSection does
    // not switch on, so this screen is reached only through PyqRoute.
    val category = mainViewModel.resolveCategoryForSection(HubSectionKey.QUESTION_PAPERS)
    PyqScreen(
        repository = app.repository,
        language = prefsDelegate.value.language,
        discoveredCategory = category,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onArticleClick = remember(activity, navController) { ArticleOpener(activity, navController) },
        onBookmarkClick = remember(mainViewModel) { { article: Article -> mainViewModel.toggleBookmark(article) } },
        onOpenFallbackUrl = remember(navController) {
            { url: String, title: String -> navController.navigate(WebFallbackRoute(url, title)) }
        },
    )
}

/**
 * Serves every category feed opened by openHubSection and by the More screen's mock test entry,
 * and takes all of its inputs from the typed route arguments.
 */
@Composable
internal fun CategoryFeedDestination(
    mainViewModel: MainViewModel,
    strings: AppStrings,
    app: ScienceMasterApplication,
    navController: NavHostController,
    activity: Activity,
    bookmarkedIdsDelegate: State<Set<Int>>,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // toRoute decodes the back stack entry's arguments into CategoryFeedRoute, so the fields below
    // are the values given when the route was built.
    val args = backStackEntry.toRoute<CategoryFeedRoute>()
    // The notes section gets an "all" tab plus one tab per class category.
    val notesFilters = if (args.sectionKey == "NOTES_PDF") {
        // The "NOTES_PDF" comparison matches only when sectionKey came from key.name of a constant
        // with that name. With categoryId -1, the "all" filter gets a null id and relies on
        // fallbackQuery, and an unresolved class category likewise leaves a null id with that
        // class's defaultQuery.
        val class9Cat = mainViewModel.resolveCategoryForSection(HubSectionKey.CLASS_9_PHYSICAL_SCIENCE)
        val class8Cat = mainViewModel.resolveCategoryForSection(HubSectionKey.CLASS_8_SCIENCE)
        val class7Cat = mainViewModel.resolveCategoryForSection(HubSectionKey.CLASS_7_SCIENCE)
        listOf(
            FeedFilter(
                label = strings.viewAll,
                categoryId = if (args.categoryId > 0) args.categoryId else null,
                searchQuery = args.fallbackQuery
            ),
            FeedFilter(
                label = strings.classIX,
                categoryId = class9Cat?.id,
                searchQuery = HubSectionKey.CLASS_9_PHYSICAL_SCIENCE.defaultQuery
            ),
            FeedFilter(
                label = strings.classVIII,
                categoryId = class8Cat?.id,
                searchQuery = HubSectionKey.CLASS_8_SCIENCE.defaultQuery
            ),
            FeedFilter(
                label = strings.classVII,
                categoryId = class7Cat?.id,
                searchQuery = HubSectionKey.CLASS_7_SCIENCE.defaultQuery
            ),
        )
    } else {
        // Other sections get no filter tabs.
        emptyList()
    }

    // Bookmarks are read here as in SyllabusDestination, but the language is not, so preference changes
    // do not recompose this route.
    CategoryFeedScreen(
        sectionKey = args.sectionKey,
        title = args.title,
        categoryId = args.categoryId,
        fallbackQuery = args.fallbackQuery,
        fallbackUrl = args.fallbackUrl,
        repository = app.repository,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onArticleClick = remember(activity, navController) { ArticleOpener(activity, navController) },
        onBookmarkClick = remember(mainViewModel) { { article: Article -> mainViewModel.toggleBookmark(article) } },
        onOpenFallbackUrl = remember(navController) {
            { url: String, title: String -> navController.navigate(WebFallbackRoute(url, title)) }
        },
        filters = notesFilters,
    )
}

// Navigation callbacks and the destination builders for the article detail,
// search and bookmarks screens.
fun navigateBack(navController: NavHostController) {
    // The Boolean result of popBackStack is ignored, so these callbacks behave the same whether or
    // not an entry was popped.
    navController.popBackStack()
}

/**
 * Shared by the jobs, article detail and search destinations, and it delegates to the single
 * bookmark toggle on MainViewModel.
 */
fun toggleBookmark(mainViewModel: MainViewModel, article: Article) {
    mainViewModel.toggleBookmark(article)
}

/**
 * Opens a link from an article, a search result or a bookmark: a post of the site (a one-segment
 * permalink, /slug/) opens in the app by its URL, another page of the site (category/…, tag/…) in
 * the web fallback, a PDF in the viewer, and any other http(s) link outside the app.
 */
fun openExternalLink(activity: Activity, navController: NavHostController, url: String) {
    // Examples: a link "…/files/notes.pdf?dl=1" is cut at '?' and ends in ".pdf", so it opens in
    // the viewer on any host. A link on the site with path "/category/news/" has two segments and
    // opens in the web fallback, with the URL as its title. A link with path "/some-post/" has one
    // segment and becomes an ArticleDetailRoute. A host that is null or differs from the one in
    // NetworkModule.baseUrl() goes to IntentHelpers.
    val uri = url.toUri()
    when {
        url.substringBefore('?').endsWith(".pdf", ignoreCase = true) -> navController.navigate(PdfViewerRoute(pdfUrl = url))
        uri.host != NetworkModule.baseUrl().toUri().host -> IntentHelpers.openExternalUrl(activity, url)
        uri.pathSegments.size > 1 -> openWebFallback(navController, url, url)
        else -> navController.navigate(ArticleDetailRoute(postUrl = url))
    }
}

/**
 * Named arguments keep url and title from being swapped, since both are Strings.
 */
fun openWebFallback(navController: NavHostController, url: String, title: String) {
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
    // The article route holds either a post id or a post URL, as filled in by openArticle,
    // openExternalLink or a notification.
    val route = backStackEntry.toRoute<ArticleDetailRoute>()
    // Theme and font scale come from the preferences State, so changing them in Settings
    // recomposes an open article. onBack, onToggleBookmark, onOpenPdf and onOpenWebFallback are
    // built fresh on each recomposition.
    ArticleDetailScreen(
        postId = route.postId,
        postUrl = route.postUrl,
        fallbackTitle = route.title,
        repository = app.repository,
        bookmarkedIds = bookmarkedIdsDelegate.value,
        themeMode = prefsDelegate.value.themeMode,
        fontScaleOption = prefsDelegate.value.fontScale,
        onBack = { navigateBack(navController) },
        onToggleBookmark = { toggleBookmark(mainViewModel, it) },
        onOpenPdf = { url, title -> navController.navigate(PdfViewerRoute(pdfUrl = url, title = title)) },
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
    // initialQuery comes from the route, for example the q passed by a section's search box, or
    // the route's default for the dashboard search.
    val route = backStackEntry.toRoute<SearchRoute>()
    // Recent searches are read from the preferences State, and the preferences repository itself
    // is also passed, so the screen receives the list and the store together.
    SearchScreen(
        initialQuery = route.initialQuery,
        recentSearches = prefsDelegate.value.recentSearches,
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
    // The bookmark list comes from MainViewModel's collected flow. Removal passes the Int the
    // screen supplies on to removeBookmark through onRemoveBookmark.
    BookmarksScreen(
        bookmarks = bookmarksDelegate.value,
        onBack = { navigateBack(navController) },
        onOpenLink = remember(activity, navController) { { url: String -> openExternalLink(activity, navController, url) } },
        onRemoveBookmark = { onRemoveBookmark(mainViewModel, it) }
    )
}

// Registers the signed-in navigation destinations on the nav graph. State values are read
// inside each destination so that recomposition picks up their latest values.
private fun NavGraphBuilder.authenticatedScienceMasterNavGraph(
    mainViewModel: MainViewModel,
    onRequestNotificationPermission: () -> Unit,
    navController: NavHostController,
    prefsDelegate: State<UserPreferences>,
    homeFeedViewModel: FeedViewModel,
    bookmarkedIdsDelegate: State<Set<Int>>,
    unreadCountDelegate: State<Int>,
    activity: Activity,
    app: ScienceMasterApplication,
    cloudBookmarksStateDelegate: State<UiState<List<CloudBookmark>>>,
    cloudSyncErrorDelegate: State<String?>,
    currentUser: FirebaseUser,
    strings: AppStrings,
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    bookmarksDelegate: State<List<Article>>,
    notificationsDelegate: State<List<NotificationEntity>>
) {
    // Inside each composable<T> block, this is the AnimatedContentScope and it is the
    // NavBackStackEntry, and both are forwarded to the destination functions.
    composable<OnboardingRoute> {
        onboardingContent(mainViewModel, onRequestNotificationPermission, navController, prefsDelegate, this, it)
    }

    // homeFeedViewModel is supplied from outside this destination, so its feed outlives the Home
    // back stack entry. The section screens create their ViewModels per entry instead.
    composable<HomeRoute> {
        // The same homeFeedViewModel instance is passed on every composition of Home, so returning
        // to the tab shows the feed already loaded.
        homeContent(homeFeedViewModel, mainViewModel, navController, activity, bookmarkedIdsDelegate, unreadCountDelegate, this, it)
    }

    // The tab destinations share mainViewModel and the State holders, so a bookmark toggled on one
    // tab shows up on the others.
    composable<MadhyamikRoute> {
        madhyamikSectionScreen(mainViewModel, app, activity, navController, prefsDelegate, bookmarkedIdsDelegate, this, it)
    }

    composable<HigherSecondaryRoute> {
        higherSecondarySectionScreen(mainViewModel, app, activity, navController, prefsDelegate, bookmarkedIdsDelegate, this, it)
    }

    // Jobs is registered like the tab screens, but it is reached by a push from openHubSection,
    // not through openTab.
    composable<JobsRoute> {
        jobsSectionScreen(mainViewModel, app, navController, activity, prefsDelegate, bookmarkedIdsDelegate, this, it)
    }

    // More is the only destination that gets the credential manager, the coroutine scope and the
    // current user, which its sign-out and profile display need.
    composable<MoreRoute> {
        moreSettingsContent(
            mainViewModel, currentUser, strings, credentialManager, scope, navController,
            cloudBookmarksStateDelegate, cloudSyncErrorDelegate, bookmarksDelegate, unreadCountDelegate, this, it
        )
    }

    // Scholarship is a top-level tab but is also reached from the Home hub through openHubSection,
    // which uses openTab.
    composable<ScholarshipRoute> {
        scholarshipContent(mainViewModel, app, activity, navController, prefsDelegate, bookmarkedIdsDelegate, this, it)
    }

    composable<SyllabusRoute> {
        SyllabusDestination(mainViewModel, app, navController, activity, prefsDelegate, bookmarkedIdsDelegate, this, it)
    }

    composable<PyqRoute> {
        PyqDestination(mainViewModel, app, navController, activity, prefsDelegate, bookmarkedIdsDelegate, this, it)
    }

    // The back stack entry carries the CategoryFeedRoute arguments, which CategoryFeedDestination
    // decodes with toRoute.
    composable<CategoryFeedRoute> { backStackEntry ->
        CategoryFeedDestination(mainViewModel, strings, app, navController, activity, bookmarkedIdsDelegate, this, backStackEntry)
    }

    // Article detail is reached from openArticle, openExternalLink and tapped notifications, each
    // of which builds this route.
    composable<ArticleDetailRoute> { backStackEntry ->
        ArticleDetailDestination(backStackEntry, app, navController, mainViewModel, prefsDelegate, bookmarkedIdsDelegate, activity)
    }

    composable<SearchRoute> {
        SearchDestination(it, app, navController, activity, mainViewModel, prefsDelegate, bookmarkedIdsDelegate)
    }

    composable<BookmarksRoute> {
        BookmarksDestination(it, navController, activity, mainViewModel, bookmarksDelegate)
    }

    // PDF routes come from openExternalLink, from the article detail's onOpenPdf and from the web
    // fallback screen.
    composable<PdfViewerRoute> { backStackEntry ->
        pdfViewerDestination(app, navController, this, backStackEntry)
    }

    // Notifications receive only the list State and the view model's read-state callbacks.
    composable<NotificationsRoute> {
        notificationsDestination(navController, mainViewModel, notificationsDelegate, this, it)
    }

    // Settings writes each preference through MainViewModel, and the changes flow back through
    // prefsDelegate to every destination that reads it.
    composable<SettingsRoute> {
        settingsDestination(mainViewModel, navController, strings, prefsDelegate, this, it)
    }

    // The About destination needs only the view model for its page lookup and the nav controller.
    composable<AboutRoute> {
        AboutScienceMasterRoute(mainViewModel, navController, it)
    }

    // The web fallback decodes its URL and title from the back stack entry.
    composable<WebFallbackRoute> {
        WebFallbackDestination(navController, it)
    }
}

// Content of the "More" destination of the signed-in shell.
@Composable
internal fun moreSettingsContent(
    mainViewModel: MainViewModel,
    currentUser: FirebaseUser,
    strings: AppStrings,
    credentialManager: CredentialManager,
    scope: CoroutineScope,
    navController: NavHostController,
    cloudBookmarksState: State<UiState<List<CloudBookmark>>>,
    cloudSyncError: State<String?>,
    bookmarks: State<List<Article>>,
    unreadCount: State<Int>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
// Both page lookups run on every recomposition and may return null, which MoreScreen receives
// unchanged.
val privacyPage = mainViewModel.findPageBySlugKeywords("privacy")
val disclaimerPage = mainViewModel.findPageBySlugKeywords("disclaimer")
// The explicit type lets the when-free checks below test the state classes without a cast first.
val state: UiState<List<CloudBookmark>> = cloudBookmarksState.value
// Success and Empty (the cloud answered with no bookmarks) count as synced, so loading and error
// states both show as not synced.
val cloudSynced = state is UiState.Success<*> || state is UiState.Empty
// An error from the bookmark state wins over the separate sync error
val syncError: String? = (state as? UiState.Error)?.message ?: cloudSyncError.value
MoreScreen(
displayName = (currentUser.displayName ?: currentUser.email ?: strings.appName),
email = currentUser.email,
cloudSynced = (cloudSynced && syncError == null),
syncError = syncError,
onSignOut = remember(credentialManager, scope) {
{ signOutGoogle(credentialManager, scope) }
},
bookmarkCount = bookmarks.value.size,
notificationUnreadCount = unreadCount.value,
privacyPage = privacyPage,
disclaimerPage = disclaimerPage,
onOpenPyq = remember(navController) { {
// The question papers screen is pushed on top of More, so Back returns here.
navController.navigate(PyqRoute)
} },
onOpenMockTests = remember(mainViewModel, navController, strings) { {
// Builds the route the same way as openHubSection's fallback branch, but the title comes from
// strings.catMockTest. Keying remember on strings rebuilds the lambda after a change of language,
// so the title follows the language.
val sec = HubSectionKey.MOCK_TEST
val mockTestCat = mainViewModel.resolveCategoryForSection(sec)
navController.navigate(
CategoryFeedRoute(
sectionKey = sec.name,
title = strings.catMockTest,
categoryId = mockTestCat?.id ?: -1,
fallbackQuery = sec.defaultQuery,
fallbackUrl = (mockTestCat?.link ?: sec.fallbackUrl)
)
)
} },
onOpenBookmarks = remember(navController) { {
navController.navigate(BookmarksRoute)
} },
onOpenNotifications = remember(navController) { {
navController.navigate(NotificationsRoute)
} },
onOpenSettings = remember(navController) { {
navController.navigate(SettingsRoute)
} },
onOpenAbout = remember(navController) { {
navController.navigate(AboutRoute)
} },
onOpenWebFallback = remember(navController) { { url: String, title: String ->
navController.navigate(WebFallbackRoute(url = url, title = title))
} }
)
}

// Content of the scholarship destination of the signed-in shell.
@Composable
internal fun scholarshipContent(
    mainViewModel: MainViewModel,
    app: ScienceMasterApplication,
    activity: Activity,
    navController: NavHostController,
    prefs: State<UserPreferences>,
    bookmarkedIds: State<Set<Int>>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
// The scholarship category may be null, and the screen receives it unchanged.
val scholarshipCategory: CategoryInfo? = mainViewModel.resolveCategoryForSection(HubSectionKey.SCHOLARSHIP)
// Unlike the Madhyamik and higher secondary tabs, the callbacks are built inline here, but they
// have the same effects: toggle through MainViewModel, search through SearchRoute, and web pages
// through WebFallbackRoute.
ScholarshipScreen(
repository = app.repository,
language = prefs.value.language,
discoveredCategory = scholarshipCategory,
bookmarkedIds = bookmarkedIds.value,
onArticleClick = remember(activity, navController) { ArticleOpener(activity, navController) },
onBookmarkClick = remember(mainViewModel) { { article: Article ->
mainViewModel.toggleBookmark(article)
} },
onSearchClick = remember(navController) { { q: String ->
navController.navigate(SearchRoute(initialQuery = q))
} },
onOpenFallbackUrl = remember(navController) { { url: String, title: String ->
navController.navigate(WebFallbackRoute(url = url, title = title))
} }
)
}

/**
 * Receives an Int from the bookmarks screen and passes it straight to removeBookmark, so the
 * meaning of that number is whatever removeBookmark gives it.
 */
private fun onRemoveBookmark(mainViewModel: MainViewModel, index: Int) {
    mainViewModel.removeBookmark(index)
}

@Composable
private fun pdfViewerDestination(
    app: ScienceMasterApplication,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // The arguments below are positional: the URL, the title, the repository and then the back
    // callback, in PdfViewerScreen's order.
    val route = backStackEntry.toRoute<PdfViewerRoute>()
    PdfViewerScreen(
        route.pdfUrl,
        route.title,
        app.repository,
        { navigateBack(navController) }
    )
}

@Composable
private fun notificationsDestination(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    notifications: State<List<NotificationEntity>>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Reading the list here recomposes only this destination when notifications change.
    val list = notifications.value
    val onBack: () -> Unit = { navController.popBackStack() }
    val onMarkRead: (Long) -> Unit = { mainViewModel.markNotificationRead(it) }
    val onMarkAllRead: () -> Unit = { mainViewModel.markAllNotificationsRead() }
    // Opens the linked article only when the notification carries an id or a URL.
    val onOpen: (NotificationEntity) -> Unit = { notification ->
        val id: Int = notification.articleId ?: -1
        val url = notification.articleUrl ?: ""
        if (id > 0 || !url.isBlank()) {
            // Examples: articleId null and articleUrl null give id -1 and "", so the tap does
            // nothing. articleId 42 with no URL navigates with (42, "", title). A URL alone
            // navigates with id -1.
            navController.navigate(ArticleDetailRoute(id, url, notification.title))
        }
    }
    // Positional arguments again, so onMarkAllRead and onBack, both () -> Unit, must keep their
    // places.
    NotificationsScreen(list, onBack, onMarkRead, onMarkAllRead, onOpen)
}

@Composable
private fun settingsDestination(
    mainViewModel: MainViewModel,
    navController: NavHostController,
    strings: AppStrings,
    prefsDelegate: State<UserPreferences>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // The same lookups as on the More screen, used to build the privacy and disclaimer links.
    val privacyPage = mainViewModel.findPageBySlugKeywords("privacy")
    val disclaimerPage = mainViewModel.findPageBySlugKeywords("disclaimer")
    // Reading the preferences here makes the settings controls show changes made anywhere, since
    // every write goes back through the collected flow.
    val preferences = prefsDelegate.value
    val onBack: () -> Unit = { navController.popBackStack() }
    val onLanguage: (AppLanguage) -> Unit = { mainViewModel.setLanguage(it) }
    val onTheme: (ThemeMode) -> Unit = { mainViewModel.setThemeMode(it) }
    val onFontScale: (FontScaleOption) -> Unit = { mainViewModel.setFontScale(it) }
    val onNotifications: (Boolean) -> Unit = { mainViewModel.setNotificationsEnabled(it) }
    // Cache clearing goes through a private helper that calls clearCache on the view model.
    val onClearCache: () -> Unit = { clearMainViewModelCache(mainViewModel) }
    // The page found in the lookup is used when it exists, and a fixed site URL when it does not,
    // as navigateToPrivacyPolicy shows.
    val onPrivacy: () -> Unit = {
        navController.navigateToPrivacyPolicy(privacyPage, strings)
    }
    val onDisclaimer: () -> Unit = {
        navController.navigateToDisclaimer(disclaimerPage, strings)
    }
    // Every argument is positional, and onBack and onClearCache share the type () -> Unit, as do
    // onPrivacy and onDisclaimer, so their order must match SettingsScreen's parameter list.
    SettingsScreen(
        preferences,
        onBack,
        onLanguage,
        onTheme,
        onFontScale,
        onNotifications,
        onClearCache,
        onPrivacy,
        onDisclaimer
    )
}

// Navigation helpers and composable destinations of the app's authenticated graph:
// cache clearing, the privacy and disclaimer links, and the about and web fallback screens.
private fun clearMainViewModelCache(viewModel: MainViewModel) {
    // Kept as a function so the settings destination's callback stays a one-line lambda.
    viewModel.clearCache()
}

/**
 * A null lookup result falls back to the fixed privacy policy URL. The title shown is always the
 * localized strings.privacyPolicy, not the page's own title.
 */
private fun NavHostController.navigateToPrivacyPolicy(privacyPage: WebPageInfo?, strings: AppStrings) {
    val url = privacyPage?.link ?: "https://learning-portal.example/privacy-policy/"
    navigate(WebFallbackRoute(url, strings.privacyPolicy))
}

/**
 * Works like the privacy helper: the page's link when the page was found, otherwise the fixed
 * disclaimer URL, with the localized disclaimer title.
 */
private fun NavHostController.navigateToDisclaimer(disclaimerPage: WebPageInfo?, strings: AppStrings) {
    val url = disclaimerPage?.link ?: "https://learning-portal.example/disclaimer/"
    navigate(WebFallbackRoute(url, strings.disclaimer))
}

@Composable
private fun AnimatedContentScope.AboutScienceMasterRoute(
    mainViewModel: MainViewModel,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
                        // The "about" lookup may be null, and the screen receives it as it is.
                        // Links from the page open in the web fallback.
                        val aboutPage = mainViewModel.findPageBySlugKeywords("about")
                        AboutScienceMasterScreen(
                            about = aboutPage,
                            onBack = { navController.popBackStack() },
                            onNavigateToWebFallback = { url, title ->
                                navController.navigate(WebFallbackRoute(url, title))
                            }
                        )
}

@Composable
private fun AnimatedContentScope.WebFallbackDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
                        // The URL and title are the ones given when the route was pushed. PDF
                        // links found in the fallback page open the viewer through a positional
                        // PdfViewerRoute built from the URL and title.
                        val args = backStackEntry.toRoute<WebFallbackRoute>()
                        WebFallbackScreen(
                            originalUrl = args.url,
                            title = args.title,
                            onBack = { navController.popBackStack() },
                            onNavigateToPdf = { pdfUrl, pdfTitle ->
                                navController.navigate(PdfViewerRoute(pdfUrl, pdfTitle))
                            }
                        )
}
