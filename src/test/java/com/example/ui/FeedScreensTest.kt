/*
 * Tests the feed screens: Home's featured post, list and paging, the hub tiles with their tabs,
 * pushed screens and category feeds, the filter chips, and a section's search and web buttons.
 * Feeds are lazy lists, so an item exists only once it has been scrolled to. The helpers therefore
 * scroll with performScrollToNode and treat a failed scroll as "not reached". Because items arrive
 * from the site asynchronously, awaitReach polls that scroll for up to 15 seconds.
 */
package com.example.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.ScienceMasterApplication
import com.example.TestSite
import com.example.awaitTag
import com.example.clearDatabase
import com.example.drainMainLooper
import com.example.launchApp
import com.example.util.BengaliStrings
import com.example.webView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ScienceMasterApplication>()

    @After
    fun tearDown() = drainMainLooper()

    /** Whether scrolling [list] (lazy: items exist only once scrolled to) reaches the node tagged [tag]. */
    private fun reaches(tag: String, list: String = "article_feed") =
        runCatching { compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess

    /**
     * Retries the scroll until the item has loaded or 15 seconds pass.
     */
    private fun awaitReach(tag: String, list: String = "article_feed") = compose.waitUntil(15_000) { reaches(tag, list) }

    /**
     * The tile may sit below the fold of Home's lazy list, so it is scrolled into view before the
     * click.
     */
    private fun openTile(key: String) {
        compose.onNodeWithTag("home_feed").performScrollToNode(hasTestTag("hub_tile_$key"))
        compose.onNodeWithTag("hub_tile_$key").performClick()
    }

    /**
     * Going back must land on Home with the Home tab selected again.
     */
    private fun backHome(backTag: String) {
        compose.onNodeWithTag(backTag).performClick()
        compose.awaitTag("home_feed")
        compose.onNodeWithTag("bottom_tab_home").assertIsSelected()
    }

    @Test
    fun homeFeaturesTheNewestPostListsTheRestAndLoadsTheNextPageAtTheEnd() {
        // An empty database means no notifications, so no unread badge is expected.
        clearDatabase(app)
        launchApp(signedIn = true)
        awaitReach("featured_article_1480", "home_feed")
        compose.onNodeWithTag("home_unread_badge", useUnmergedTree = true).assertDoesNotExist()
        // The featured post is not repeated as an ordinary card in the list below it.
        compose.onNodeWithTag("article_card_1480").assertDoesNotExist()
        awaitReach("article_card_1472", "home_feed")

        // 1367 is the first post of the second page: reaching it means the end of the list loaded more.
        compose.onNodeWithTag("home_feed").performScrollToNode(hasTestTag("home_open_website"))
        // Scrolling to the website button at the end triggers the next page, which contains 1367.
        awaitReach("article_card_1367", "home_feed")
    }

    @Test
    fun hubTilesOpenTheirTabPushedScreensAndCategoryFeeds() {
        launchApp(signedIn = true)
        awaitReach("featured_article_1480", "home_feed")
        // This tile switches the bottom tab instead of pushing a screen.
        openTile("MADHYAMIK")
        compose.awaitTag("article_feed")
        compose.onNodeWithTag("bottom_tab_madhyamik").assertIsSelected()
        awaitReach("article_card_1438") // in the madhyamik category, not found by its search

        compose.onNodeWithTag("bottom_tab_home").performClick()
        compose.awaitTag("home_feed")
        // This tile pushes a screen without the bottom bar, hence the check that the Home tab is
        // absent.
        openTile("SYLLABUS")
        compose.awaitTag("section_back_button")
        compose.onNodeWithTag("bottom_tab_home").assertDoesNotExist()
        awaitReach("article_card_1443")
        backHome("section_back_button")

        openTile("NOTES_PDF")
        compose.awaitTag("category_back_button")
        // Chips 1 to 3 carry these class labels; chip 0 is the category's own "all" chip.
        listOf(BengaliStrings.classIX, BengaliStrings.classVIII, BengaliStrings.classVII).forEachIndexed { i, label ->
            compose.onNodeWithTag("filter_chip_${i + 1}").assert(hasText(label))
        }
        awaitReach("article_card_1388") // only in the notes-pdf category
        backHome("category_back_button")

        openTile("QUESTION_PAPERS")
        compose.awaitTag("category_back_button")
        awaitReach("article_card_1464") // in the question-paper category, not found by its search
        // This category feed shows no filter chips at all.
        compose.onNodeWithTag("filter_chip_0").assertDoesNotExist()
        backHome("category_back_button")
    }

    @Test
    fun aSearchChipShowsOnlyMatchingPostsAndTheFirstChipTheCategoryAgain() {
        launchApp(signedIn = true)
        compose.awaitTag("home_feed")
        compose.onNodeWithTag("bottom_tab_madhyamik").performClick()
        awaitReach("article_card_1464")

        compose.onNodeWithTag("filter_chip_1").performClick() // "physical science": 1480, 1472, 1396, 1380, 1254
        awaitReach("article_card_1254")
        // 1464 belongs to the category but not to the chip's search, so it is gone.
        assertFalse(reaches("article_card_1464"))

        // The first chip restores the plain category: 1464 returns and 1254 is no longer
        // reachable.
        compose.onNodeWithTag("filter_chip_0").performClick()
        compose.onNodeWithTag("filter_chip_0").assertIsSelected()
        awaitReach("article_card_1464")
        assertFalse(reaches("article_card_1254"))
    }

    @Test
    fun sectionSearchButtonOpensItsQueryAndTheWebButtonItsPage() {
        val scenario = launchApp(signedIn = true)
        compose.awaitTag("home_feed")
        compose.onNodeWithTag("bottom_tab_madhyamik").performClick()
        awaitReach("article_card_1480")

        compose.onNodeWithContentDescription("Search").performClick()
        compose.awaitTag("search_results")
        // The section's search opens with the section's query already filled in.
        compose.onNodeWithTag("search_field").assert(hasText("madhyamik"))
        awaitReach("article_card_1275", "search_results") // matches the search, not in the category
        compose.onNodeWithTag("search_back").performClick()

        compose.awaitTag("article_feed")
        compose.onNodeWithContentDescription("Open in WebView").performClick()
        compose.awaitTag("web_back")
        // The web button opens the category's page on the site, and its back button returns to the
        // feed.
        assertEquals(TestSite.url("category/madhyamik/"), shadowOf(scenario.webView()).lastLoadedUrl)
        compose.onNodeWithTag("web_back").performClick()
        compose.awaitTag("article_feed")
    }
}
