/*
 * Checks the data layer against the local site served by TestSite.server. It covers FeedViewModel
 * paging, filtering and refresh, article lookup by id, link and slug, the bookmarked copy returned
 * when the site fails, and category and page fetching. Every test starts with the server answering
 * normally and an empty database. tearDown also clears the slow-response rule, so failure or
 * slowness switched on in one test does not leak into the next. Feed tests drive the view model
 * and poll with awaitUntil, because its loads finish asynchronously; repository tests call the
 * suspend functions directly inside runBlocking.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.ScienceMasterApplication
import com.example.TestSite
import com.example.awaitUntil
import com.example.clearDatabase
import com.example.idleFor
import com.example.data.model.HubSectionKey
import com.example.data.model.UiState
import com.example.ui.viewmodel.FeedViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedAndArticleTest {
    /**
     * The Robolectric application context, cast to the app class so its repository can be reached.
     */
    private val app = ApplicationProvider.getApplicationContext<ScienceMasterApplication>()
    /**
     * A getter, so app.repository is read again on every use rather than captured once when the
     * test class is built.
     */
    private val repository get() = app.repository

    @Before
    fun setUp() {
        // Reset first, so the fetches made while clearing and in the test body reach a working
        // server.
        TestSite.server.failing = false
        // Empties the database, so no bookmark or cached row from another test changes what the
        // fetches below return.
        clearDatabase(app)
    }

    @After
    fun tearDown() {
        TestSite.server.failing = false
        TestSite.server.slowWhenContains = null
    }

    /**
     * Yields an empty list whenever the state is not Success, such as loading or error. Because of
     * this, awaitUntil { isNotEmpty } also waits for the first successful load.
     */
    private fun FeedViewModel.articles() = (uiState.value as? UiState.Success)?.data.orEmpty()

    @Test
    fun latestFeedPagesWithoutDuplicatesUntilTheLastPage() {
        val feed = FeedViewModel(repository)
        // The key passed here is the one the default latest feed is loaded under.
        feed.ensureLoaded("home_latest")
        awaitUntil { feed.articles().isNotEmpty() }
        // The first page holds 15 articles, and the newest post, 1480, comes first.
        assertEquals(15, feed.articles().size)
        assertEquals(1480, feed.articles().first().id)

        feed.loadNextPage()
        // Waits for the list to grow and for isLoadingMore to drop, so the next loadNextPage
        // starts only after this page has been merged.
        awaitUntil { feed.articles().size > 15 && !feed.isLoadingMore.value }
        feed.loadNextPage()
        awaitUntil { feed.articles().size > 30 && !feed.isLoadingMore.value }
        // Pages of 15 + 15 + 12 give 42. The short third page is the last, so hasMore becomes
        // false, and a set of 42 distinct ids shows that no article was repeated across pages.
        assertEquals(42, feed.articles().size)
        assertEquals(42, feed.articles().map { it.id }.toSet().size)
        assertFalse(feed.hasMore.value)
    }

    @Test
    fun emptyCategoryFallsBackToSearchAndFailedRefreshKeepsTheList() {
        val feed = FeedViewModel(repository)
        // Category 17 returns no posts, so the feed falls back to the search query. Every shown
        // article then contains the term, case-insensitively, in its title, excerpt or content.
        feed.ensureLoaded("empty", categoryId = 17, searchQuery = "madhyamik")
        awaitUntil { feed.articles().isNotEmpty() }
        assertTrue(feed.articles().all { "madhyamik" in (it.title + it.excerpt + it.contentHtml).lowercase() })

        // The newer filter's articles stay when the earlier filter's answer comes late.
        TestSite.server.slowWhenContains = "search=madhyamik"
        // The server delays any request containing search=madhyamik, so this filter's answer
        // arrives after the next one's.
        feed.applyFilter(searchQuery = "madhyamik")
        feed.applyFilter(categoryId = 7)
        awaitUntil { feed.articles().isNotEmpty() }
        // Gives the delayed search response time to arrive, so the check below proves that it was
        // discarded rather than merely not yet received.
        idleFor(2_000)
        // These are the 5 posts of category 7, not the search results that came back later.
        assertEquals(5, feed.articles().size)
        assertTrue(feed.articles().all { 7 in it.categoryIds })
        TestSite.server.slowWhenContains = null

        // Snapshot of the list before a refresh that is made to fail.
        val shown = feed.articles()
        TestSite.server.failing = true
        feed.refresh()
        awaitUntil { !feed.isRefreshing.value }
        // A failed refresh leaves the current list in place instead of replacing it with an error.
        assertEquals(shown, feed.articles())

        // By contrast, a new filter that fails has no list of its own to keep, so the state
        // becomes Error.
        feed.applyFilter(categoryId = 3)
        awaitUntil { feed.uiState.value is UiState.Error }
    }

    @Test
    fun articleByIdAndBySlugAndTheBookmarkedCopyWhenTheSiteIsDown() = runBlocking {
        // Post 1472 carries a PDF attachment and category names, which the next two assertions
        // depend on.
        val byId = repository.fetchArticleById(1472).getOrThrow()
        assertTrue(byId.pdfAttachments.any { it.url.endsWith("sample-notes.pdf") })
        assertTrue(byId.categoryNames.isNotEmpty())
        // The full permalink resolves back to the same post, as does the bare slug on the next
        // line.
        assertEquals(1472, repository.fetchArticleByUrlOrSlug(byId.link).getOrThrow().id)
        assertEquals(1472, repository.fetchArticleByUrlOrSlug("madhyamik-physical-science-chapter-wise-notes").getOrThrow().id)
        // No post has this slug; its words are only in another post's text (1480 links a longer slug).
        assertTrue(repository.fetchArticleByUrlOrSlug(TestSite.url("madhyamik-study-plan/")).isFailure)

        // Bookmarking stores a local copy of 1472 before the server is switched to failing.
        repository.toggleBookmark(byId)
        TestSite.server.failing = true
        // With the site down, the bookmarked copy is returned with its bookmark flag set and the
        // same HTML content.
        val offline = repository.fetchArticleById(1472).getOrThrow()
        assertTrue(offline.isBookmarked)
        assertEquals(byId.contentHtml, offline.contentHtml)
        // 1480 was never bookmarked, so there is no local copy and the fetch fails.
        assertTrue(repository.fetchArticleById(1480).isFailure)
    }

    @Test
    fun categoriesMatchTheirHubSectionsAndPagesAreFetched() = runBlocking {
        // The category list is fetched once and reused for every section lookup below.
        val categories = repository.fetchCategories().getOrThrow()
        val expected = mapOf(
            HubSectionKey.MADHYAMIK to "madhyamik", HubSectionKey.HIGHER_SECONDARY to "higher-secondary",
            HubSectionKey.SCHOLARSHIP to "scholarship", HubSectionKey.JOBS to "job-career",
            HubSectionKey.NOTES_PDF to "notes-pdf", HubSectionKey.CLASS_9_PHYSICAL_SCIENCE to "class-9-physical-science",
            HubSectionKey.CLASS_8_SCIENCE to "class-8-science", HubSectionKey.MOCK_TEST to "mock-test",
        )
        // section.name is the assertion message, so a mismatch names the hub section whose slug
        // was wrong.
        expected.forEach { (section, slug) ->
            assertEquals(section.name, slug, repository.resolveCategoryForSection(section, categories)?.slug)
        }
        // Category links point at the test server's base URL, not at another host.
        assertTrue(repository.resolveCategoryForSection(HubSectionKey.MADHYAMIK, categories)!!.link.startsWith(TestSite.server.baseUrl))
        // Pages come back in this exact order with these slugs.
        assertEquals(listOf("about-us", "privacy-policy", "disclaimer"), repository.fetchPages().getOrThrow().map { it.slug })
    }
}
