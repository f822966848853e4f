/*
 * Exercises the app's start and navigation shell under Robolectric: the splash, Google sign-in
 * success and failure, onboarding, and the tab bar or rail at two screen widths. Each test starts
 * the app through launchApp with the signed-in and onboarded state it needs. It then drives the UI
 * by test tags and by the localized strings in BengaliStrings and EnglishStrings. The compose rule
 * is created empty, so it launches no activity itself and only attaches to the one launchApp
 * starts.
 */
package com.example.ui

import android.content.ComponentName
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.example.MainActivity
import com.example.ScienceMasterApplication
import com.example.awaitTag
import com.example.awaitText
import com.example.drainMainLooper
import com.example.launchApp
import com.example.util.BengaliStrings
import com.example.util.EnglishStrings
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartAndShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ScienceMasterApplication>()

    @After
    fun tearDown() = drainMainLooper()

    /**
     * Gives bounds in root coordinates. Comparing the top or left edges of two tabs shows whether
     * they sit in one row or one column.
     */
    private fun tabBounds(tag: String) = compose.onNodeWithTag(tag).getBoundsInRoot()

    @Test
    fun startShowsTheSplashThenSignInWhereEnglishCanBeChosen() {
        // With the Compose clock held still, no time-driven change in the composition can move
        // past the splash before it is asserted. Turning autoAdvance back on lets the app go on to
        // sign-in.
        compose.mainClock.autoAdvance = false
        launchApp(signedIn = false)
        compose.onNodeWithTag("splash_screen").assertIsDisplayed()
        compose.mainClock.autoAdvance = true
        compose.awaitTag("auth_google_sign_in")
        // Before any language is picked, the sign-in screen is expected to be in Bengali.
        compose.onNodeWithText(BengaliStrings.authSignInWithGoogle).assertExists()

        compose.onNodeWithTag("auth_language_en").performScrollTo().performClick()
        compose.awaitText(EnglishStrings.authSignInWithGoogle)
    }

    @Test
    fun aFailedSignInSaysSoAndStaysOnTheSignInScreen() {
        launchApp(signedIn = false)
        // No credential provider at all: Credential Manager fails the request.
        shadowOf(app.packageManager).removeService(ComponentName(app, "com.example.stubs.CredentialProviderMetadataHolder"))
        // The holder service is removed before the button is pressed, so the sign-in attempt made
        // by that press finds no provider.
        compose.awaitTag("auth_google_sign_in")
        compose.onNodeWithTag("auth_google_sign_in").performScrollTo().performClick()
        compose.awaitTag("auth_error")
        // After the error the button is enabled again so sign-in can be retried, and no Firebase
        // user has been set.
        compose.onNodeWithTag("auth_google_sign_in").assertIsEnabled()
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun signingInLeadsToOnboardingWhoseFinishOpensHomeAndBackLeaves() {
        val scenario = launchApp(signedIn = false, onboarded = false)
        compose.awaitTag("auth_google_sign_in")
        compose.onNodeWithTag("auth_google_sign_in").performScrollTo().performClick()
        compose.awaitTag("onboarding_screen")
        // GoogleAccountCredentialProvider answers with sub 1001, and FirebaseAuth builds the uid
        // as "google:" followed by the sub.
        assertEquals("google:1001", Firebase.auth.currentUser?.uid)

        compose.onNodeWithTag("onboarding_language_en").performClick()
        // Waiting for the English title makes sure the language switch has taken effect before the
        // onboarding pages are stepped through.
        compose.awaitText(EnglishStrings.onboardingTitle1)
        compose.onNodeWithTag("onboarding_next").performClick()
        compose.onNodeWithTag("onboarding_next").performClick()
        // The finish button is expected after two Next taps.
        compose.onNodeWithTag("onboarding_finish").performClick()
        compose.awaitTag("home_feed")
        // first() reads the current preferences value, so this checks that finishing onboarding
        // stored the flag.
        assertTrue(runBlocking { app.preferencesRepository.preferencesFlow.first().hasCompletedOnboarding })

        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        // Unlike pressBack, pressBackUnconditionally does not throw when Back closes the last
        // activity, and closing it is what this step expects.
        pressBackUnconditionally()
        compose.waitForIdle()
        // isFinishing is read from the activity captured through onActivity before Back was
        // pressed.
        assertTrue(activity!!.isFinishing)
    }

    @Test
    fun compactWidthShowsTheBottomBarAndEachTabKeepsItsPlace() {
        launchApp(signedIn = true)
        compose.awaitTag("home_feed")
        compose.onNodeWithTag("bottom_tab_home").assertIsSelected()
        // Equal tops mean the two tabs share one row, as they do in a bottom bar.
        assertEquals(tabBounds("bottom_tab_home").top, tabBounds("bottom_tab_more").top)
        compose.onNodeWithTag("home_bookmarks").performClick()
        compose.awaitTag("bookmarks_back")

        // The Madhyamik tab is expected to be absent while the bookmarks screen is open.
        compose.onNodeWithTag("bottom_tab_madhyamik").assertDoesNotExist()
        compose.onNodeWithTag("bookmarks_back").performClick()
        compose.onNodeWithTag("bottom_tab_madhyamik").performClick()
        compose.awaitTag("filter_chip_1")
        // The chip selected here is checked at the end of the test, after a trip to Home and back,
        // to show that each tab keeps its state.
        compose.onNodeWithTag("filter_chip_1").performClick()
        compose.onNodeWithTag("bottom_tab_home").performClick()
        compose.awaitTag("home_feed")
        compose.onNodeWithTag("bottom_tab_madhyamik").performClick()
        compose.awaitTag("filter_chip_1")
        compose.onNodeWithTag("filter_chip_1").assertIsSelected()
    }

    @Test
    @Config(qualifiers = "w840dp-h900dp")
    fun mediumWidthShowsTheRailAndSignOutReturnsToSignIn() {
        launchApp(signedIn = true)
        compose.awaitTag("home_feed")
        // A rail stacks the tabs in one column; a bottom bar lines them up in one row.
        assertEquals(tabBounds("bottom_tab_home").left, tabBounds("bottom_tab_more").left)
        compose.onNodeWithTag("bottom_tab_more").performClick()
        compose.awaitTag("more_sign_out")
        compose.onNodeWithTag("more_sign_out").performScrollTo().performClick()
        compose.awaitTag("auth_google_sign_in")
        assertNull(Firebase.auth.currentUser)
    }
}
