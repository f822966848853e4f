package com.example

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.credentials.CredentialManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.credentials.GetCredentialRequest
import com.example.data.local.ScienceMasterDatabase
import com.example.data.remote.NetworkModule
import com.example.stubs.WordPressStubServer
import com.example.util.AppLanguage
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The WordPress stand-in, started once per test JVM, with the app's API base URL pointed at it. */
object TestSite {
    val server: WordPressStubServer by lazy {
        WordPressStubServer().start().also { System.setProperty(NetworkModule.BASE_URL_PROPERTY, it.baseUrl) }
    }

    fun url(path: String) = server.baseUrl + path
}

/** The host has no system credential service, so Credential Manager uses the app's manifest provider. */
fun useManifestCredentialProvider() = ShadowServiceManager.setServiceAvailability("credential", false)

/** Signs the stand-in Google account in the way AuthScreen does: Credential Manager, then Firebase. */
fun signInStandInAccount(context: Context): FirebaseUser = runBlocking {
    useManifestCredentialProvider()
    val option = GetGoogleIdOption.Builder().setServerClientId(context.getString(R.string.default_web_client_id)).build()
    val credential = CredentialManager.create(context).getCredential(context, GetCredentialRequest(listOf(option))).credential
    val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
    Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await().user!!
}

/** Sets the account and onboarding state, then starts MainActivity as the launcher does. */
fun launchApp(signedIn: Boolean, onboarded: Boolean = true, language: AppLanguage = AppLanguage.BENGALI): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<ScienceMasterApplication>()
    TestSite.server.failing = false
    useManifestCredentialProvider()
    if (signedIn) signInStandInAccount(app) else Firebase.auth.signOut()
    runBlocking {
        app.preferencesRepository.setOnboardingCompleted(onboarded)
        app.preferencesRepository.setLanguage(language)
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The WebView that MainActivity shows (an article's text, the web fallback's page, About). */
fun ActivityScenario<MainActivity>.webView(): WebView {
    fun View.findWebView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }
    var found: WebView? = null
    onActivity { found = it.window.decorView.findWebView() }
    return found!!
}

/** Waits until a node with [tag] is shown (the network answers on other threads). */
fun ComposeTestRule.awaitTag(tag: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [text] is shown somewhere. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Lets the work the app started (DataStore writes run their transform on the main thread) finish
 * before Robolectric resets the main looper at the end of a test.
 */
fun drainMainLooper() = idleFor(500)

/** Runs the main looper for [ms], e.g. long enough for the stand-in server's late answers to land. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Empties the app's Room tables, which outlive a single test within a test class. */
fun clearDatabase(context: Context) = runBlocking(Dispatchers.IO) { ScienceMasterDatabase.getInstance(context).clearAllTables() }

/** Runs the main looper (and waits for the stand-in server's threads) until [condition] holds. */
fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
