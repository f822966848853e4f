/*
 * Builds the home dashboard: a top bar with search, notifications and saved shortcuts over one
 * scrolling feed from ArticleFeedList. A welcome banner, a grid of hub-section tiles and a heading
 * come before the articles, and a website card follows them. dashboardTiles turns every
 * HubSectionKey into a tile with a localised title, an icon and colours. The screen groups the
 * tiles in threes and reports a tap as the section key plus its title. The first article gets a
 * larger featured card and the rest use ArticleCard, and both show a saved marker taken from the
 * bookmarks id set.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Biotech
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.Article
import com.example.data.model.HubSectionKey
import com.example.data.model.UiState
import com.example.ui.components.ArticleCard
import com.example.ui.components.ArticleFeedList
import com.example.ui.theme.AmberAccent
import com.example.ui.theme.AmberContainer
import com.example.ui.theme.EmeraldAccent
import com.example.ui.theme.EmeraldContainer
import com.example.ui.theme.IndigoAccent
import com.example.ui.theme.IndigoContainer
import com.example.ui.theme.RoseAccent
import com.example.ui.theme.RoseContainer
import com.example.ui.theme.RoyalBlue
import com.example.ui.theme.RoyalBlueDark
import com.example.ui.theme.SoftBlueContainer
import com.example.ui.theme.TealAccent
import com.example.ui.theme.TealContainer
import com.example.ui.theme.TelegramBlue
import com.example.ui.theme.TelegramContainer
import com.example.util.AppStrings
import com.example.util.LocalAppStrings

/**
 * Marked stable so Compose can skip redrawing a tile whose fields are all equal.
 */
@Stable
private data class DashboardTile(
    val key: HubSectionKey,
    val title: String,
    val icon: ImageVector,
    val iconTint: Color,
    val containerColor: Color
)

// One tile per hub section, in enum order.
private fun dashboardTiles(s: AppStrings): List<DashboardTile> = HubSectionKey.entries.map { key ->
    when (key) {
        // The when has no else branch, so a new HubSectionKey constant fails to compile until it
        // gets a tile here. Colour pairs repeat: for example, RoyalBlue with SoftBlueContainer
        // serves both LATEST_NEWS and NOTES_PDF.
        HubSectionKey.LATEST_NEWS -> DashboardTile(key, s.eduNews, Icons.Filled.Newspaper, RoyalBlue, SoftBlueContainer)
        HubSectionKey.MADHYAMIK -> DashboardTile(key, s.catMadhyamik, Icons.AutoMirrored.Filled.MenuBook, EmeraldAccent, EmeraldContainer)
        HubSectionKey.HIGHER_SECONDARY -> DashboardTile(key, s.catHigherSec, Icons.Filled.School, IndigoAccent, IndigoContainer)
        HubSectionKey.SEMESTER -> DashboardTile(key, s.catSemester, Icons.Filled.CalendarMonth, AmberAccent, AmberContainer)
        HubSectionKey.SCHOLARSHIP -> DashboardTile(key, s.catScholarship, Icons.Filled.EmojiEvents, RoseAccent, RoseContainer)
        HubSectionKey.SYLLABUS -> DashboardTile(key, s.catSyllabus, Icons.AutoMirrored.Filled.ListAlt, TealAccent, TealContainer)
        HubSectionKey.JOBS -> DashboardTile(key, s.catJobs, Icons.Filled.Work, TelegramBlue, TelegramContainer)
        HubSectionKey.COMPETITIVE -> DashboardTile(key, s.catCompetitive, Icons.Filled.Psychology, IndigoAccent, IndigoContainer)
        HubSectionKey.MOCK_TEST -> DashboardTile(key, s.catMockTest, Icons.Filled.Quiz, AmberAccent, AmberContainer)
        HubSectionKey.QUESTION_PAPERS -> DashboardTile(key, s.catPyq, Icons.Filled.HistoryEdu, RoseAccent, RoseContainer)
        HubSectionKey.NOTES_PDF -> DashboardTile(key, s.catPdf, Icons.Filled.PictureAsPdf, RoyalBlue, SoftBlueContainer)
        HubSectionKey.CLASS_9_PHYSICAL_SCIENCE -> DashboardTile(key, s.classIX, Icons.Filled.Science, EmeraldAccent, EmeraldContainer)
        HubSectionKey.CLASS_8_SCIENCE -> DashboardTile(key, s.classVIII, Icons.Filled.Biotech, TealAccent, TealContainer)
        HubSectionKey.CLASS_7_SCIENCE -> DashboardTile(key, s.classVII, Icons.Filled.Eco, TelegramBlue, TelegramContainer)
    }
}

// Home: shortcuts bar, then one list holding the welcome header, hub tiles and the latest posts.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeDashboardScreen(
    feedState: UiState<List<Article>>,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    bookmarks: Set<Int>,
    unread: Int,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSearch: () -> Unit,
    onNotifications: () -> Unit,
    onBookmarks: () -> Unit,
    onHubSection: (HubSectionKey, String) -> Unit,
    onLink: (Article) -> Unit,
    onArticleClick: (Article) -> Unit,
    onUrlClick: (String, String) -> Unit
) {
    // Every label on this screen comes from these localised strings.
    val strings = LocalAppStrings.current
    // Tiles are rebuilt only when the strings change. chunked(3) splits the 14 sections into rows
    // of 3, 3, 3, 3 and 2.
    val tileRows = remember(strings) { dashboardTiles(strings).chunked(3) }
    // Opens the LATEST_NEWS fallback URL, titled with the app name. The footer card uses it, and
    // it is also passed to ArticleFeedList.
    val openSite = { onUrlClick(HubSectionKey.LATEST_NEWS.fallbackUrl, strings.appName) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(strings.appName, fontWeight = FontWeight.Bold) },
            actions = {
                IconButton(onClick = onSearch, modifier = Modifier.testTag("home_search")) {
                    Icon(Icons.Filled.Search, contentDescription = strings.searchPlaceholder)
                }
                IconButton(onClick = onNotifications, modifier = Modifier.testTag("home_notifications")) {
                    // The badge shows the raw unread count only when it is above zero, so zero or
                    // a negative value leaves the bell plain.
                    BadgedBox(badge = {
                        if (unread > 0) Badge { Text("$unread", Modifier.testTag("home_unread_badge")) }
                    }) {
                        Icon(Icons.Filled.Notifications, contentDescription = strings.notificationsTitle)
                    }
                }
                IconButton(onClick = onBookmarks, modifier = Modifier.testTag("home_bookmarks")) {
                    Icon(Icons.Filled.Bookmarks, contentDescription = strings.savedTitle)
                }
            }
        )
        // The first seven arguments are positional, so their order must match ArticleFeedList's
        // parameters. header and footer add items before and after the articles using fixed string
        // keys.
        ArticleFeedList(
            feedState, refreshing, loadingMore, hasMore, onRefresh, onLoadMore, openSite,
            listTag = "home_feed",
            modifier = Modifier.weight(1f),
            header = {
                item(key = "home_welcome") { WelcomeHeader(strings.welcomeSlogan, strings.welcomeDesc) }
                tileRows.forEachIndexed { i, row ->
                    item(key = "home_tiles_$i") {
                        // IntrinsicSize.Min with fillMaxHeight on each tile gives every tile in a
                        // row the height of the tallest one, such as a tile with a two-line title.
                        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each tile takes an equal weight. A tap reports the section key and
                            // the localised title shown on the tile.
                            row.forEach { tile -> HubTile(tile, Modifier.weight(1f).fillMaxHeight()) { onHubSection(tile.key, tile.title) } }
                            // Pads a short row with empty weighted spacers so each tile keeps a
                            // third of the width. For the last row of 2 tiles this adds 1 spacer.
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                item(key = "home_latest_title") {
                    // The heading sits between the tile grid and the first article.
                    Text(strings.latestUpdates, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                }
            },
            footer = {
                item(key = "home_open_website") {
                    // Tapping the card runs openSite, the same action given to ArticleFeedList.
                    Card(
                        onClick = openSite,
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                        modifier = Modifier.fillMaxWidth().testTag("home_open_website")
                    ) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(strings.openWebSiteCardTitle, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = strings.openFullWebsite)
                        }
                    }
                }
            }
        ) { index, article ->
            if (index == 0) {
                // Index 0 of the feed gets the featured card, which calls onLink. Every later
                // article calls onArticleClick instead, and both callbacks receive the article.
                FeaturedArticleCard(article, article.id in bookmarks) { onLink(article) }
            } else {
                // Bookmark state is looked up by article id in the set each time the item
                // composes.
                ArticleCard(article, onClick = { onArticleClick(article) }, bookmarked = article.id in bookmarks)
            }
        }
    }
}

@Composable
private fun WelcomeHeader(slogan: String, desc: String) {
    // The gradient is drawn as a background with the rounded shape, so its corners are rounded
    // without clipping the content.
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(RoyalBlueDark, RoyalBlue)), RoundedCornerShape(16.dp))
            .padding(18.dp)
    ) {
        Text(slogan, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        // The description text is white at 85% opacity, so it reads as secondary to the slogan.
        Text(desc, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun HubTile(tile: DashboardTile, modifier: Modifier, onClick: () -> Unit) {
    // The tag uses the enum constant name, e.g. hub_tile_JOBS.
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        modifier = modifier.testTag("hub_tile_${tile.key.name}")
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 44 dp rounded square in the tile's container colour, with the icon tinted in its
            // accent colour. The icon is decorative because the title follows it.
            Box(Modifier.size(44.dp).background(tile.containerColor, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                Icon(tile.icon, contentDescription = null, tint = tile.iconTint)
            }
            Spacer(Modifier.height(6.dp))
            // Titles wrap to at most two lines and are cut with an ellipsis beyond that.
            Text(
                tile.title,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// The newest post, larger, on a brand gradient (no image loader for featuredImageUrl).
@Composable
private fun FeaturedArticleCard(article: Article, bookmarked: Boolean, onClick: () -> Unit) {
    val strings = LocalAppStrings.current
    // The tag is featured_article_ plus the article id.
    Card(onClick = onClick, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth().testTag("featured_article_${article.id}")) {
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(RoyalBlue, RoyalBlueDark)))
                .padding(18.dp)
        ) {
            Text(article.title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The excerpt and its spacer are skipped together when the excerpt is blank, so no
            // empty gap is left.
            if (article.excerpt.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(article.excerpt, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reads like "date • 5 read-time label", using formattedDate and readMinutes as
                // the article provides them. weight(1f) pushes the bookmark icon to the right end.
                Text(
                    "${article.formattedDate} • ${article.readMinutes} ${strings.estimatedReadTime}",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // A marker only, with no click handler. Nothing is drawn when the article is not
                // saved.
                if (bookmarked) {
                    Icon(Icons.Filled.Bookmark, contentDescription = strings.unsaveBtn, tint = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                }
            }
        }
    }
}
