package com.example.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ScienceMasterApplication
import com.example.data.preferences.UserPreferences
import com.example.ui.auth.authStateFlow
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.theme.ScienceMasterTheme
import com.example.util.AppLanguage
import com.example.util.LocalAppStrings
import com.example.util.ThemeMode
import com.example.util.stringsFor
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch

// Root composable: picks the theme and strings, then shows the splash, sign-in or main content.
@Composable
fun ScienceMasterApp(
    widthSizeClass: WindowWidthSizeClass,
    onRequestNotificationPermission: () -> Unit,
) {
    val context = LocalContext.current
    val application = context.applicationContext as ScienceMasterApplication
    // Tied to this composition, so a pending language write is cancelled if it leaves.
    val applicationScope = rememberCoroutineScope()
    // Defaults apply until stored preferences arrive, so the splash may first see the default
    // onboarding flag.
    val userPreferences by application.preferencesRepository.preferencesFlow.collectAsStateWithLifecycle(
        initialValue = UserPreferences(),
    )
    // Remembered so recomposition doesn't rebuild the flow and restart collection.
    val authState = remember { authStateFlow(Firebase.auth) }
    // Starting from currentUser keeps a signed-in user from briefly seeing the sign-in screen
    // before the flow emits.
    val firebaseUser by authState.collectAsStateWithLifecycle(initialValue = Firebase.auth.currentUser)
    // Saveable, so the splash isn't shown again after rotation or process recreation.
    var splashCompleted by rememberSaveable { mutableStateOf(false) }
    val darkTheme = when (userPreferences.themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val localizedStrings = stringsFor(userPreferences.language)
    CompositionLocalProvider(LocalAppStrings provides localizedStrings) {
        ScienceMasterTheme(
            darkTheme = darkTheme,
            isBengali = userPreferences.language == AppLanguage.BENGALI,
        ) {
            // Copied into a local val because a delegated property can't be smart-cast, which the
            // null check below needs.
            val user = firebaseUser
            // Order matters: the splash always runs first, even for a signed-in user.
            when {
                !splashCompleted -> SplashScreen(
                    hasCompletedOnboarding = userPreferences.hasCompletedOnboarding,
                    onFinished = { splashCompleted = true },
                )
                user == null -> AuthScreen(
                    currentLanguage = userPreferences.language,
                    onLanguageSelected = { language ->
                        applicationScope.launch { application.preferencesRepository.setLanguage(language) }
                    },
                    onSignInSuccess = {},
                )
                // Keyed by uid so a different account gets fresh content state
                else -> key(user.uid) {
                    AuthenticatedScienceMasterContent(
                        user = user,
                        hasCompletedOnboarding = userPreferences.hasCompletedOnboarding,
                        windowWidthSizeClass = widthSizeClass,
                        onRequestNotificationPermission = onRequestNotificationPermission,
                    )
                }
            }
        }
    }
}
