/*
 * Exercises the account-side screens through the full app: search with recent terms, notifications
 * and their unread badge, push deep links, settings, the More screen and About. Each test starts
 * the app with launchApp(signedIn = true), and the empty compose rule then works with whatever
 * activity that launch shows. Preferences are read back as a fresh snapshot from preferencesFlow,
 * and cloud sync is confirmed by reading the users/google:1001 document in Firestore directly. The
 * helpers wait for a tag or an exact text before acting, because content arrives asynchronously
 * from Room and the site. tearDown drains the main looper, so work left pending by one test does
 * not run during the next.
 */
package com.example.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.ScienceMasterApplication
import com.example.TestSite
import com.example.awaitTag
import com.example.awaitText
import com.example.awaitUntil
import com.example.clearDatabase
import com.example.drainMainLooper
import com.example.launchApp
import com.example.notifications.NotificationDeepLink
import com.example.notifications.OneSignalManager
import com.example.util.EnglishStrings
import com.example.util.FontScaleOption
import com.example.util.ThemeMode
import com.example.webView
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ScienceMasterApplication>()
    /**
     * Blocks to take the current preferences each time it is read, so polling it inside awaitUntil
     * sees new values.
     */
    private val prefs get() = runBlocking { app.preferencesRepository.preferencesFlow.first() }
    /**
     * The title of post 1480, which notifications and deep links are expected to open.
     */
    private val routineTitle = "Madhyamik Exam Routine 2027"

    @After
    fun tearDown() = drainMainLooper()

    /**
     * Reads one field of the signed-in user's Firestore profile, from the database named in
     * resources. A field that has not been written yet reads as null.
     */
    private fun profileField(name: String) = runBlocking {
        FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
            .collection("users").document("google:1001").get().await().get(name)
    }

    /** Waits until the node with [tag] shows exactly [text] (counts and titles arrive from Room and the site). */
    private fun awaitTagText(tag: String, text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag(tag, useUnmergedTree = true).assertTextEquals(text) }.isSuccess }

    /** Waits for [tag], then clicks it (scrolled into view first on the scrolling screens). */
    private fun tap(tag: String, scroll: Boolean = false) {
        // Waits first, because tapping a tag that is not composed yet would throw.
        compose.awaitTag(tag)
        // The scroll runs inside apply, so the click still targets the same node whether or not it
        // scrolled.
        compose.onNodeWithTag(tag).apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Settles on Home, switches to the More tab, then scrolls to the entry and taps it.
     */
    private fun openFromMore(tag: String) {
        compose.awaitTag("home_feed")
        tap("bottom_tab_more")
        tap(tag, scroll = true)
    }

    @Test
    fun searchDebouncesTypingSavesSubmittedTermsNewestFirstAndClearsThem() {
        // Starts with no saved terms, so the size and order checks below count only this test's
        // searches.
        runBlocking { app.preferencesRepository.clearRecentSearches() }
        launchApp(signedIn = true)
        tap("home_search")
        compose.awaitTag("search_field")
        compose.onNodeWithTag("search_field").performTextInput("routine")
        compose.waitForIdle()
        // Immediately after typing, no results exist yet, because the search waits for typing to
        // pause.
        compose.onNodeWithTag("search_results").assertDoesNotExist()
        // Advancing the main looper by 400 ms lets the paused typing trigger the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.awaitTag("search_results")
        tap("search_submit")
        // Only a submitted term is saved; typing alone saved nothing.
        awaitUntil { prefs.recentSearches == listOf("routine") }

        compose.onNodeWithTag("search_field").performTextClearance()
        // A term matching no post still shows the empty state and is still saved, which makes two
        // terms.
        compose.onNodeWithTag("search_field").performTextInput("xyzzy")
        tap("search_submit")
        compose.awaitTag("search_empty")
        awaitUntil { prefs.recentSearches.size == 2 }
        // An empty field shows the recent list instead of results, with the newest term at index
        // 0.
        compose.onNodeWithTag("search_field").performTextClearance()
        compose.awaitTag("recent_search_1")
        compose.onNodeWithTag("recent_search_0").assertTextContains("xyzzy")
        compose.onNodeWithTag("recent_search_1").assertTextContains("routine")

        tap("clear_recent_searches")
        // Waits for the recent list to disappear, then confirms that the stored terms were cleared
        // as well.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("recent_search_0").fetchSemanticsNodes().isEmpty() }
        assertTrue(prefs.recentSearches.isEmpty())
    }

    @Test
    fun notificationsShowTheUnreadCountOpenTheirArticleAndAreMarkedRead() {
        // Empties the database, so the badge counts only the two notifications saved below.
        clearDatabase(app)
        val routineId = runBlocking {
            // The first notification is linked to article 1480 and the second to no article. The
            // list tags rows by localId, so that id is read back from the flow.
            app.repository.saveNotification("n1", "Routine out", "Madhyamik routine", 1480, null, null)
            app.repository.saveNotification("n2", "Results", "HS results", null, null, null)
            app.repository.notificationsFlow.first().single { it.articleId == 1480 }.localId
        }
        launchApp(signedIn = true)
        // Two unread notifications show as 2 on the Home badge.
        awaitTagText("home_unread_badge", "2")
        tap("home_notifications")
        compose.awaitTag("notifications_list")
        compose.onNodeWithText("Results").assertExists()
        compose.onNodeWithTag("mark_all_read").assertIsEnabled() // enabled only while some are unread

        // Opening the linked notification shows its article and marks it read, so after going back
        // the badge shows 1.
        tap("notification_$routineId")
        compose.awaitTag("article_title")
        compose.onNodeWithTag("article_title").assertTextContains(routineTitle, substring = true)
        tap("article_back")
        tap("notifications_back")
        awaitTagText("home_unread_badge", "1")

        tap("home_notifications")
        tap("mark_all_read")
        // The button becomes disabled once nothing is unread.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("mark_all_read").assertIsNotEnabled() }.isSuccess }
        tap("notifications_back")
        compose.awaitTag("home_feed")
        // With zero unread, the badge is not shown at all rather than showing 0.
        compose.onNodeWithTag("home_unread_badge", useUnmergedTree = true).assertDoesNotExist()
    }

    @Test
    fun aPushDeepLinkOpensItsArticle() {
        launchApp(signedIn = true)
        compose.awaitTag("home_feed")
        // A deep link carrying only an article id opens that article over whichever screen is
        // showing.
        OneSignalManager.emitDeepLink(NotificationDeepLink(articleId = 1480, title = "Routine"))
        compose.awaitTag("article_title")
        compose.onNodeWithTag("article_title").assertTextContains(routineTitle, substring = true)
    }

    @Test
    fun settingsAreStoredSyncedToTheCloudAndApplied() {
        // Fixed starting values, so each tap below is a real change that must be saved and synced.
        runBlocking {
            app.preferencesRepository.setThemeMode(ThemeMode.LIGHT)
            app.preferencesRepository.setFontScale(FontScaleOption.MEDIUM)
            app.preferencesRepository.setNotificationsEnabled(true)
        }
        // A file in the cache's pdfs folder, which clearing the cache must delete.
        val pdf = File(app.cacheDir, "pdfs/old.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        val scenario = launchApp(signedIn = true)
        openFromMore("more_settings")
        // Switching to English lets the wait below match the English settings title.
        tap("settings_language_en", scroll = true)
        compose.awaitText(EnglishStrings.settingsTitle)
        tap("settings_theme_DARK", scroll = true)
        tap("settings_font_LARGE", scroll = true)
        // Theme and font changes reach the Firestore profile; language is checked once they have
        // arrived.
        awaitUntil { profileField("fontScale") == "LARGE" && profileField("themeMode") == "DARK" }
        assertEquals("ENGLISH", profileField("language"))
        assertEquals(ThemeMode.DARK, prefs.themeMode)
        assertEquals(FontScaleOption.LARGE, prefs.fontScale)
        compose.onNodeWithTag("settings_theme_DARK").assertIsSelected()
        compose.onNodeWithTag("settings_font_LARGE").assertIsSelected()

        tap("settings_push", scroll = true)
        // Push starts enabled, so one tap turns it off.
        awaitUntil { !prefs.notificationsEnabled }
        tap("settings_clear_cache", scroll = true)
        // Checked right after the tap, with no wait, so the deletion has already happened by the
        // time the tap returns.
        assertFalse(pdf.exists())

        // The article page is styled with the dark colours and the large font.
        tap("settings_back")
        tap("bottom_tab_home")
        compose.awaitTag("home_feed")
        compose.onNodeWithTag("home_feed").performScrollToNode(hasTestTag("featured_article_1480"))
        tap("featured_article_1480")
        compose.awaitTag("article_content")
        // The shadow WebView records the HTML last passed to loadDataWithBaseURL, which is where
        // the font size and colour are checked.
        val html = shadowOf(scenario.webView()).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("font-size: 18px") && html.contains("#0B1120"))
    }

    @Test
    fun moreShowsTheProfileAndCountsAndItsEntriesOpenTheirScreens() {
        clearDatabase(app)
        TestSite.server.failing = false // starts the stand-in site before the first fetch
        runBlocking {
            // One bookmark and one unread notification make both counts on More equal 1.
            app.repository.toggleBookmark(app.repository.fetchArticleById(1480).getOrThrow())
            app.repository.saveNotification("n1", "Routine out", "Madhyamik routine", 1480, null, null)
        }
        launchApp(signedIn = true)
        compose.awaitTag("home_feed")
        tap("bottom_tab_more")
        // The name and email shown come from the signed-in account that launchApp sets up.
        awaitTagText("more_display_name", "Test Student")
        compose.onNodeWithText("student@example.com").assertExists()
        awaitTagText("more_bookmark_count", "1")
        awaitTagText("more_unread_count", "1")

        tap("more_notifications", scroll = true)
        compose.awaitTag("notifications_list")
        tap("notifications_back")
        tap("more_bookmarks", scroll = true)
        compose.awaitTag("bookmarks_list")
        // The bookmarked article appears in the bookmarks list opened from More.
        compose.onNodeWithTag("remove_bookmark_1480").assertExists()
    }

    @Test
    fun aboutShowsTheSitesAboutPageAndOpensTheSite() {
        val scenario = launchApp(signedIn = true)
        openFromMore("more_about")
        // The title comes from the site's about page.
        awaitTagText("about_title", "About Science Master")
        compose.onNodeWithTag("about_list").performScrollToNode(hasTestTag("about_open_site"))
        tap("about_open_site")
        compose.awaitTag("web_back")
        // The web screen loads the about-us page on the test server.
        assertEquals(TestSite.url("about-us/"), shadowOf(scenario.webView()).lastLoadedUrl)
    }
}
