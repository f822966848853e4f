package com.example.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.example.ScienceMasterApplication
import com.example.data.local.NotificationEntity
import com.example.data.preferences.UserPreferences
import com.example.navigation.ArticleDetailRoute
import com.example.navigation.PdfViewerRoute
import com.example.navigation.WebPageRoute
import com.example.ui.screens.NotificationsScreen
import com.example.ui.screens.PdfViewerScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppLanguage
import com.example.util.AppStrings
import com.example.util.FontScaleOption
import com.example.util.ThemeMode

private fun navigateBack(navController: NavHostController) {
    // Pops one entry; the Boolean result is not used.
    navController.popBackStack()
}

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
    // Rebuilds the typed route arguments from the back stack entry.
    val route = backStackEntry.toRoute<PdfViewerRoute>()
    val pdfUrl = route.pdfUrl
    val title = route.title
    val repository = app.repository
    PdfViewerScreen(
        pdfUrl,
        title,
        repository,
        { navigateBack(navController) }
    )
}

@Composable
private fun notificationsDestination(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    notifications: State<List<NotificationEntity>>,
    animatedContentScope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    // Reading .value during composition subscribes this destination, so a changed list recomposes
    // the screen.
    val list = notifications.value
    val function: () -> Unit = { navController.popBackStack() }
    // Inside these lambdas `it` is the lambda's own argument, here the notification id, not the
    // NavBackStackEntry parameter of the same name.
    val function1: (Long) -> Unit = { mainViewModel.markNotificationRead(it) }
    val function2: () -> Unit = { mainViewModel.markAllNotificationsRead() }
    // Opens the linked article only when the notification carries an id or a URL.
    val function3: (NotificationEntity) -> Unit = { notification ->
        val articleId = notification.articleId
        val id: Int = articleId ?: -1
        val url = notification.articleUrl ?: ""
        if (id > 0 || !url.isBlank()) {
            // When only a URL is present the route carries id -1, and when only an id is present
            // it carries an empty URL.
            navController.navigate(ArticleDetailRoute(id, url, notification.title))
        }
    }
    NotificationsScreen(list, function, function1, function2, function3)
}

@Composable
private fun settingsDestination(
    mainViewModel: MainViewModel,
    navController: NavHostController,
    strings: AppStrings,
    prefsDelegate: State<UserPreferences>,
    animatedContentScope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    // Both pages are looked up on every recomposition, and the link lambdas below use the page
    // found in the latest composition.
    val privacyPage = mainViewModel.findPageBySlugKeywords("privacy")
    val disclaimerPage = mainViewModel.findPageBySlugKeywords("disclaimer")
    // Same as the notifications list: a preference change recomposes the settings screen.
    val preferences = prefsDelegate.value
    val function: () -> Unit = { navController.popBackStack() }
    // As above, `it` here is the chosen option passed in by SettingsScreen.
    val function1: (AppLanguage) -> Unit = { mainViewModel.setLanguage(it) }
    val function2: (ThemeMode) -> Unit = { mainViewModel.setThemeMode(it) }
    val function3: (FontScaleOption) -> Unit = { mainViewModel.setFontScale(it) }
    val function4: (Boolean) -> Unit = { mainViewModel.setNotificationsEnabled(it) }
    val function5: () -> Unit = { mainViewModel.clearOfflineCache() }
    val function6: () -> Unit = {
        navController.navigate(WebPageRoute(privacyPage.url, strings.getString("privacy_policy")))
    }
    val function7: () -> Unit = {
        navController.navigate(WebPageRoute(disclaimerPage.url, strings.getString("disclaimer")))
    }
    SettingsScreen(
        preferences,
        function,
        function1,
        function2,
        function3,
        function4,
        function5,
        function6,
        function7
    )
}
