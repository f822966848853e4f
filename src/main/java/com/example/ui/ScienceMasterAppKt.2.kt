package com.example.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.credentials.CredentialManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ScienceMasterApplication
import com.example.data.firebase.CloudBookmark
import com.example.data.model.Article
import com.example.data.model.CategoryInfo
import com.example.data.model.HubSectionKey
import com.example.data.model.UiState
import com.example.data.model.UserPreferences
import com.example.navigation.AboutRoute
import com.example.navigation.BookmarksRoute
import com.example.navigation.CategoryFeedRoute
import com.example.navigation.NotificationsRoute
import com.example.navigation.PyqRoute
import com.example.navigation.SearchRoute
import com.example.navigation.SettingsRoute
import com.example.navigation.WebFallbackRoute
import com.example.ui.auth.signOutGoogle
import com.example.ui.screens.MoreScreen
import com.example.ui.screens.ScholarshipScreen
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppStrings
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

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
    cloudSyncError: State<String>,
    bookmarks: State<List<Article>>,
    unreadCount: State<Int>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
// These lookups run on every recomposition because they are not remembered.
val privacyPage = mainViewModel.findPageBySlugKeywords("privacy")
val disclaimerPage = mainViewModel.findPageBySlugKeywords("disclaimer")
// Reading the value here makes this composable recompose whenever the bookmark state changes.
val state: UiState<List<CloudBookmark>> = cloudBookmarksState.value
// Only Success counts as synced, so loading and error states both show as not synced.
val cloudSynced = state is UiState.Success<*>
// An error from the bookmark state wins over the separate sync error
val syncError: String? = (state as? UiState.Error)?.message ?: cloudSyncError.value
// The display name falls back from the account name to the email, then to the app name.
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
// Every callback is remembered and keyed on what it captures, so MoreScreen gets the same lambda
// across recompositions until one of those keys changes.
navController.navigate(PyqRoute)
} },
onOpenMockTests = remember(mainViewModel, navController, strings) { {
// The enum constant name goes into the route so the section can travel as a plain string.
val sec = HubSectionKey.MOCK_TEST
val mockTestCat = mainViewModel.resolveCategoryForSection(sec)
// With no resolved category, -1 is passed as the id and the section's own fallback URL replaces
// the category link.
navController.navigate(
CategoryFeedRoute(
sectionKey = sec.name,
title = strings.mockTestTitle,
categoryId = mockTestCat?.id ?: -1,
query = sec.defaultQuery,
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
// This may be null, and ScholarshipScreen then receives no category.
val scholarshipCategory: CategoryInfo? = mainViewModel.resolveCategoryForSection(HubSectionKey.SCHOLARSHIP)
ScholarshipScreen(
repository = app.repository,
language = prefs.value.language,
scholarshipCategory = scholarshipCategory,
bookmarkedIds = bookmarkedIds.value,
linkHandler = remember(activity, navController) { ScholarshipLinkHandler(activity, navController) },
onToggleBookmark = remember(mainViewModel) { { article: Article ->
mainViewModel.toggleBookmark(article)
} },
onOpenSearch = remember(navController) { { q: String ->
navController.navigate(SearchRoute(query = q))
} },
onOpenWebFallback = remember(navController) { { url: String, title: String ->
navController.navigate(WebFallbackRoute(url = url, title = title))
} }
)
}
