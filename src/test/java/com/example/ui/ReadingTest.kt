/*
 * Covers reading: the article screen and its related posts, deep links by URL, reading a bookmark
 * offline and retrying, bookmark sync with Firestore, the PDF viewer, and where links are sent.
 * setUp resets the server and the database, and deletes the cloud bookmarks for 1472 and 1480
 * under users/google:1001, so every test starts without them. WebView navigation is driven by
 * calling the shadow WebView's client shouldOverrideUrlLoading with a hand-built request.
 * Activities the app starts are read from the shadow application's queue.
 */
package com.example.ui

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.ScienceMasterApplication
import com.example.TestSite
import com.example.awaitTag
import com.example.awaitUntil
import com.example.clearDatabase
import com.example.data.firebase.FirestoreSyncRepository
import com.example.drainMainLooper
import com.example.launchApp
import com.example.notifications.NotificationDeepLink
import com.example.notifications.OneSignalManager
import com.example.signInStandInAccount
import com.example.util.IntentHelpers
import com.example.webView
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ScienceMasterApplication>()
    /**
     * Robolectric's shadow of the application, which queues the intents that startActivity was
     * given.
     */
    private val shadowApp get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    /**
     * The PDF that post 1472 attaches.
     */
    private val notesUrl get() = TestSite.url("wp-content/uploads/sample-notes.pdf")

    /**
     * The cloud document for one bookmark of the signed-in user.
     */
    private fun cloudBookmark(id: Int) = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
        .collection("users").document("google:1001").collection("bookmarks").document("article_$id")

    private fun cloudHas(id: Int) = runBlocking { cloudBookmark(id).get().await().exists() }

    @Before
    fun setUp() {
        TestSite.server.failing = false
        clearDatabase(app)
        // Deleting a document that does not exist succeeds in Firestore, so this works whether or
        // not a previous test left the bookmark.
        listOf(1472, 1480).forEach { runBlocking { cloudBookmark(it).delete().await() } }
    }

    @After
    fun tearDown() {
        TestSite.server.failing = false
        drainMainLooper()
    }

    /**
     * Uses onAllNodes, so zero matches counts as "not yet" instead of throwing while the title is
     * still loading.
     */
    private fun awaitTitle(part: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasTestTag("article_title") and hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()

    private fun scrollTap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Scrolls Home's feed (once loaded) to [tag] and opens it. */
    private fun openFromHome(tag: String) = scrollHomeTo(tag).also { tap(tag) }

    /**
     * Waits for Home, then retries the scroll until the lazy feed has loaded the target.
     */
    private fun scrollHomeTo(tag: String) {
        compose.awaitTag("home_feed")
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("home_feed").performScrollToNode(hasTestTag(tag)) }.isSuccess }
    }

    /**
     * Pops queued intents until none remain. Calling it and ignoring the result empties the queue
     * before an action whose intents are then counted.
     */
    private fun startedIntents() = generateSequence { shadowApp.nextStartedActivity }.toList()

    @Test
    fun articleFromHomeShowsItsTitleRelatedPostsOpenInTheAppAndSitePagesInTheWebFallback() {
        val scenario = launchApp(signedIn = true)
        openFromHome("featured_article_1480")
        awaitTitle("Madhyamik Exam Routine 2027")
        // Once related post 1451 is shown, the other related posts are expected alongside it.
        compose.awaitTag("related_1451")
        listOf(1472, 1464, 1459).forEach { compose.onNodeWithTag("related_$it").assertExists() }

        // A related post opens inside the app as another article, and its own related list links
        // back to 1480.
        scrollTap("related_1472")
        awaitTitle("Madhyamik Physical Science Chapter-wise Notes PDF")
        compose.awaitTag("related_1480")

        // A link in the text to a page of the site (not a one-segment post permalink) opens that
        // page in the web fallback.
        val categoryUrl = TestSite.url("category/scholarship/")
        // Lets the new article's WebView be created before it is looked up.
        compose.waitForIdle()
        val article = scenario.webView()
        // Returning true means the app handled the link itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(article).webViewClient.shouldOverrideUrlLoading(article, request(categoryUrl)))
        compose.awaitTag("web_back")
        compose.waitForIdle()
        // The web fallback was given exactly the category URL.
        assertEquals(categoryUrl, shadowOf(scenario.webView()).lastLoadedUrl)
    }

    @Test
    fun notificationLinkWithOnlyAUrlLoadsTheSamePostAsById() {
        // Fetched by id first, so the title expected from the URL-only link is known.
        val byId = runBlocking { app.repository.fetchArticleById(1472).getOrThrow() }
        launchApp(signedIn = true)
        compose.awaitTag("home_feed")
        OneSignalManager.emitDeepLink(NotificationDeepLink(articleUrl = TestSite.url("madhyamik-physical-science-chapter-wise-notes/")))
        awaitTitle(byId.title)
        // The post opened by URL has its PDF attachment, as the one fetched by id does.
        compose.onNodeWithTag("article_pdf_0").assertExists()
    }

    @Test
    fun withTheSiteDownABookmarkOpensOfflineAndAnotherArticleOffersRetry() {
        // Bookmarked while the site is up, so a local copy exists before the failure.
        runBlocking { app.repository.toggleBookmark(app.repository.fetchArticleById(1472).getOrThrow()) }
        launchApp(signedIn = true)
        scrollHomeTo("featured_article_1480")
        // The server fails only after Home has loaded, so the failure affects the article fetches
        // alone.
        TestSite.server.failing = true
        compose.onNodeWithTag("home_bookmarks").performClick()
        compose.awaitTag("article_card_1472")
        compose.onNodeWithTag("article_card_1472").performClick()
        // The bookmarked article opens from its saved copy and shows the offline notice.
        compose.awaitTag("article_offline_notice")
        awaitTitle("Chapter-wise Notes")

        tap("article_back")
        tap("bookmarks_back")
        openFromHome("featured_article_1480")
        // The unbookmarked article has no copy, so it shows an error with a retry button.
        compose.awaitTag("article_retry")
        compose.onNodeWithTag("article_error").assertExists()
        TestSite.server.failing = false
        tap("article_retry")
        awaitTitle("Madhyamik Exam Routine 2027")
        // After a successful retry, the article loads from the site without the offline notice.
        compose.onNodeWithTag("article_offline_notice").assertDoesNotExist()
    }

    @Test
    fun articleBookmarkAndACloudOnlyOneAreListedAndRemovingClearsBoth() {
        // 1472 was bookmarked on another device: it is in the cloud, not in this device's Room.
        runBlocking {
            val article = app.repository.fetchArticleById(1472).getOrThrow()
            // Writes the bookmark straight to Firestore under the signed-in account's uid, without
            // a local row.
            FirestoreSyncRepository(cloudBookmark(1472).firestore).upsertBookmark(signInStandInAccount(app).uid, article).getOrThrow()
        }
        launchApp(signedIn = true)
        openFromHome("featured_article_1480")
        awaitTitle("Routine 2027")
        tap("article_bookmark")
        // Bookmarking from the article screen also writes the cloud document.
        awaitUntil { cloudHas(1480) }

        tap("article_back")
        tap("home_bookmarks")
        compose.awaitTag("article_card_1472")
        // The list shows both the cloud-only bookmark and the local one.
        compose.onNodeWithTag("article_card_1480").assertExists()
        tap("remove_bookmark_1472")
        // Removing a bookmark deletes its cloud document too, for the cloud-only one and for the
        // local one.
        awaitUntil { !cloudHas(1472) }
        tap("remove_bookmark_1480")
        compose.awaitTag("bookmarks_empty")
        awaitUntil { !cloudHas(1480) }
    }

    @Test
    fun attachedPdfDownloadsToTheCacheAndTheViewerShowsTheHostsRenderError() {
        // Starts with no cached PDFs, so the check below can only find this download.
        File(app.cacheDir, "pdfs").deleteRecursively()
        launchApp(signedIn = true)
        openFromHome("article_card_1472")
        awaitTitle("Chapter-wise Notes")
        scrollTap("article_pdf_0")
        // The JVM host cannot open the file for PdfRenderer (Android's FileDescriptor internals), so
        // after the download the viewer shows its error and offers the browser.
        compose.awaitTag("pdf_error")
        compose.onNodeWithTag("pdf_page_count").assertDoesNotExist()
        // A downloaded file larger than 1 KB shows that the real PDF was saved, not an empty file.
        assertTrue(File(app.cacheDir, "pdfs").listFiles()!!.any { it.name.endsWith(".pdf") && it.length() > 1024 })
        // Clears earlier intents, so exactly one is expected after the tap.
        startedIntents()
        tap("pdf_open_browser")
        // The browser is sent the PDF's original URL.
        assertEquals(notesUrl, startedIntents().single().dataString)
    }

    @Test
    fun webFallbackSendsPdfLinksToTheViewerOtherHostsOutsideAndBackReturns() {
        val scenario = launchApp(signedIn = true)
        openFromHome("article_card_1472")
        awaitTitle("Chapter-wise Notes")
        tap("article_open_browser")
        compose.awaitTag("web_back")
        compose.waitForIdle()
        val webView = scenario.webView()
        val client = shadowOf(webView).webViewClient

        // A PDF link in the web fallback is intercepted and opens the in-app viewer.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(notesUrl)))
        compose.awaitTag("pdf_back")
        tap("pdf_back")
        compose.awaitTag("web_back")
        startedIntents()
        // Returning false lets the WebView itself load this host's page.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://docs.google.com/forms/d/quiz")))
        // Any other host is intercepted and sent outside as an ACTION_VIEW intent for the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page")))
        val outside = startedIntents().single()
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://elsewhere.example/page", outside.dataString)

        // Back from the web fallback returns to the article it was opened from.
        tap("web_back")
        awaitTitle("Chapter-wise Notes")
    }

    @Test
    fun onlyWebLinksLeaveTheAppAndTelegramLinksOpenTheTelegramApp() {
        // Non-web schemes start nothing, through either helper.
        IntentHelpers.openExternalUrl(app, "javascript:alert(1)")
        IntentHelpers.openExternalUrl(app, "file:///sdcard/notes.pdf")
        IntentHelpers.openSocialLink(app, "file:///sdcard/notes.pdf")
        assertNull(shadowApp.nextStartedActivity)

        // Surrounding spaces are trimmed before the link is opened.
        IntentHelpers.openExternalUrl(app, " https://eduportal.example/notes/ ")
        assertEquals("https://eduportal.example/notes/", shadowApp.nextStartedActivity.dataString)
        IntentHelpers.openSocialLink(app, "https://t.me/sciencemaster")
        // A public channel link becomes a tg resolve link for the same name. It is started from
        // the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        val tg = shadowApp.nextStartedActivity
        assertEquals("tg://resolve?domain=sciencemaster", tg.dataString)
        assertTrue(tg.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        IntentHelpers.openSocialLink(app, "https://t.me/+AbC123")
        // An invite link of the form t.me/+code becomes a tg join link carrying that code.
        assertEquals("tg://join?invite=AbC123", shadowApp.nextStartedActivity.dataString)

        // Without a Telegram app, the https link goes to whatever handles it (a browser).
        shadowApp.checkActivities(true)
        val link = "https://t.me/sciencemaster"
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(link)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" } },
        )
        IntentHelpers.openSocialLink(app, link)
        // Exactly one intent starts, and it carries the original https link.
        assertEquals(link, startedIntents().single().dataString)
    }

    /**
     * A minimal main-frame GET request with a user gesture, which is enough for the client's URL
     * routing.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
