package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.R
import com.example.ScienceMasterApplication
import com.example.TestSite
import com.example.awaitUntil
import com.example.data.firebase.FirestoreSyncRepository
import com.example.clearDatabase
import com.example.data.model.UiState
import com.example.idleFor
import com.example.signInStandInAccount
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.PdfUiState
import com.example.ui.viewmodel.PdfViewerViewModel
import com.example.util.AppLanguage
import com.example.util.FontScaleOption
import com.example.util.ThemeMode
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDataTest {
    private val app = ApplicationProvider.getApplicationContext<ScienceMasterApplication>()
    /**
     * A getter, so each use looks the instance up by database id again.
     */
    private val firestore get() = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))

    @Before
    fun setUp() {
        TestSite.server.failing = false
        // An earlier test can leave the server slow for some URLs, so both switches are reset
        // here.
        TestSite.server.slowWhenContains = null
        // Without this, bookmarks and notifications from an earlier test would change the expected
        // counts and lists.
        clearDatabase(app)
    }

    private fun mainViewModel(): MainViewModel {
        val user = signInStandInAccount(app)
        // The view model is built for the freshly signed-in account; displayName must be non-null
        // here or the test fails.
        return MainViewModel(app.repository, app.preferencesRepository, FirestoreSyncRepository(firestore), user.uid, user.displayName!!, user.email, null)
    }

    /**
     * Each call reads the document again, so a waiting loop sees later writes.
     */
    private fun userDoc() = runBlocking { firestore.collection("users").document(Firebase.auth.currentUser!!.uid).get().await() }

    @Test
    fun cloudProfileIsCreatedOnSignInAndUpdatedBySettings() {
        val viewModel = mainViewModel()
        // The profile document is written asynchronously after the view model is created.
        awaitUntil { userDoc().exists() }
        val created = userDoc()
        assertEquals("Test Student", created.get("displayName"))
        assertEquals("BENGALI", created.get("language"))

        viewModel.setLanguage(AppLanguage.ENGLISH)
        viewModel.setThemeMode(ThemeMode.DARK)
        awaitUntil { userDoc().get("themeMode") == "DARK" }
        assertEquals("ENGLISH", userDoc().get("language"))
        // createdAt is unchanged, so the settings writes merged into the profile instead of
        // recreating it.
        assertEquals(created.get("createdAt"), userDoc().get("createdAt"))
        assertEquals(AppLanguage.ENGLISH, runBlocking { app.preferencesRepository.preferencesFlow.first().language })

        // A profile document the app can't read is reported as an error, not left loading.
        val listening = MainScope().launch { viewModel.userProfileState.collect {} }
        val userDoc = firestore.collection("users").document(Firebase.auth.currentUser!!.uid)
        // update changes only userId and keeps the other fields, so only that value makes the
        // document unreadable.
        runBlocking { userDoc.update(mapOf("userId" to 7)).await() }
        // The state is checked while the collector above is running.
        awaitUntil { viewModel.userProfileState.value is UiState.Error }
        listening.cancel()
        // Removed so that later tests in the same JVM do not read the broken profile.
        runBlocking { userDoc.delete().await() }
    }

    @Test
    fun bookmarkToggleIsSavedInRoomAndTheCloudAndMerged() {
        val viewModel = mainViewModel()
        val article = runBlocking { app.repository.fetchArticleById(1451).getOrThrow() }
        val bookmarks = firestore.collection("users").document(Firebase.auth.currentUser!!.uid).collection("bookmarks")
        // The id comes from the same helper the app uses, so the test reads the document the app
        // writes.
        val bookmarkDoc = bookmarks.document(FirestoreSyncRepository.bookmarkDocumentId(1451))
        val collected = mutableListOf<Set<Int>>()
        // The screens collect the bookmarked ids while they show; so does this test.
        val job = MainScope().launch { viewModel.bookmarkedIds.collect { collected += it } }

        viewModel.toggleBookmark(article)
        // One toggle must reach both the cloud document and the local set of ids before the test
        // continues.
        awaitUntil { runBlocking { bookmarkDoc.get().await().exists() } && collected.lastOrNull() == setOf(1451) }
        // A Long, because integer values are stored as Long.
        assertEquals(1451L, runBlocking { bookmarkDoc.get().await().get("articleId") })
        assertEquals(listOf(1451), viewModel.bookmarks.value.map { it.id })

        viewModel.toggleBookmark(article)
        // The second toggle undoes both sides; last() is safe because the list already holds an
        // entry.
        awaitUntil { runBlocking { !bookmarkDoc.get().await().exists() } && collected.last().isEmpty() }
        assertTrue(runBlocking { app.repository.bookmarksFlow.first() }.isEmpty())

        // So is a cloud bookmark the app can't read.
        runBlocking { bookmarks.document("article_7").set(mapOf("articleId" to 7, "readMinutes" to "five")).await() }
        awaitUntil { viewModel.cloudBookmarksState.value is UiState.Error }
        job.cancel()
        runBlocking { bookmarks.document("article_7").delete().await() }
    }

    @Test
    fun notificationsAreSavedMarkedReadAndCounted() = runBlocking {
        val repository = app.repository
        // n1 points at an article (1480); n2 points at a web page instead.
        repository.saveNotification("n1", "Routine out", "Madhyamik routine", 1480, null, null)
        repository.saveNotification("n2", "Results", "HS results", null, TestSite.url("hs-results/"), null)
        val saved = repository.notificationsFlow.first()
        // Listed newest first, so n2, saved last, comes first.
        assertEquals(listOf("n2", "n1"), saved.map { it.notificationId })
        assertEquals(2, repository.unreadNotificationCountFlow.first())

        // saved.last() is n1; it is marked by its local row id, not by its notification id.
        repository.markNotificationRead(saved.last().localId)
        assertEquals(1, repository.unreadNotificationCountFlow.first())
        assertTrue(repository.notificationsFlow.first().last().isRead)
        repository.markAllNotificationsRead()
        assertEquals(0, repository.unreadNotificationCountFlow.first())
    }

    @Test
    fun preferencesRoundTripAndRecentSearchRules() = runBlocking {
        val prefs = app.preferencesRepository
        prefs.setOnboardingCompleted(true)
        prefs.setThemeMode(ThemeMode.SYSTEM)
        prefs.setFontScale(FontScaleOption.LARGE)
        prefs.setNotificationsEnabled(false)
        prefs.clearRecentSearches()
        // The blank entry is dropped, and "KOTLIN" replaces the earlier "kotlin" regardless of
        // case and moves to the front, giving KOTLIN, Java.
        listOf("kotlin", "Java", "  ", "KOTLIN").forEach { prefs.addRecentSearch(it) }
        var stored = prefs.preferencesFlow.first()
        assertTrue(stored.hasCompletedOnboarding)
        assertEquals(ThemeMode.SYSTEM, stored.themeMode)
        assertEquals(FontScaleOption.LARGE, stored.fontScale)
        assertFalse(stored.notificationsEnabled)
        assertEquals(listOf("KOTLIN", "Java"), stored.recentSearches)

        (1..9).forEach { prefs.addRecentSearch("q$it") }
        stored = prefs.preferencesFlow.first()
        // Two entries plus nine new ones would be 11, but only the 8 newest are kept, with q9
        // first.
        assertEquals(8, stored.recentSearches.size)
        assertEquals("q9", stored.recentSearches.first())
        prefs.clearRecentSearches()
        assertTrue(prefs.preferencesFlow.first().recentSearches.isEmpty())
    }

    @Test
    fun pdfDownloadsToTheCacheWithProgressAndClearCacheRemovesIt() = runBlocking {
        val progress = mutableListOf<Float>()
        val file = app.repository.downloadPdfToCache(TestSite.url("wp-content/uploads/sample-notes.pdf")) { progress += it }.getOrThrow()
        assertTrue(file.length() > 1024)
        assertEquals(1f, progress.last())
        // Progress only ever grows: the values must already be in sorted order.
        assertEquals(progress.sorted(), progress)
        // A 404 comes back as a failed Result, not as an exception.
        assertTrue(app.repository.downloadPdfToCache(TestSite.url("wp-content/uploads/missing.pdf")) {}.isFailure)

        app.repository.clearAppCache()
        assertFalse(File(app.cacheDir, "pdfs").exists())

        // A PDF opened while an earlier one still downloads keeps its own state.
        TestSite.server.slowWhenContains = "sample-notes.pdf"
        val viewer = PdfViewerViewModel(app.repository)
        viewer.loadPdf(TestSite.url("wp-content/uploads/sample-notes.pdf"))
        viewer.loadPdf(TestSite.url("wp-content/uploads/missing.pdf"))
        idleFor(2_000)
        // After 2 s the state shows the second load's error, with the HTTP status in its message,
        // and not the first load's result.
        assertEquals(PdfUiState.Error("PDF download failed (404)"), viewer.uiState.value)
    }
}
