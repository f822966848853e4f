/*
 * Compose pieces for article lists. PaginatedArticleFeed fills ArticleFeedList's item slot with an
 * ArticleCard, and shows a card as bookmarked when its id is in bookmarkedIds. ArticleFeedList
 * owns the scroll position and calls onLoadNextPage when the end comes near. The caller owns the
 * paging flags, isLoadingMore and hasMore, and must update them for loading to stop or resume.
 * Error and empty states both offer opening the full website. CategoryFilterRow reports chip taps
 * by position and leaves the selection to the caller.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.Article
import com.example.data.model.UiState
import com.example.ui.viewmodel.FeedFilter
import com.example.util.LocalAppStrings

/**
 * One article row. bookmarked null hides the bookmark icon; without onBookmarkClick the icon only
 * shows the state. extra is drawn at the end of the date line (e.g. a remove button).
 */
@Composable
fun ArticleCard(
    article: Article,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    bookmarked: Boolean? = null,
    onBookmarkClick: (() -> Unit)? = null,
    extra: (@Composable RowScope.() -> Unit)? = null
) {
    val strings = LocalAppStrings.current
    // The whole card is the click target. Its test tag carries the article id so tests can find
    // one card.
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        modifier = modifier.fillMaxWidth().testTag("article_card_${article.id}")
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // No image loader: a featured image is stood in for by a plain tinted box.
            if (article.featuredImageUrl != null) {
                Box(
                    Modifier.size(64.dp).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.Article, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
                }
                // The spacer is only added with the image box, so text starts at the card padding
                // when there is no image.
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the text column whatever width is left, so the bookmark icon keeps
            // its size and long titles are ellipsized instead.
            Column(Modifier.weight(1f)) {
                Text(
                    article.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Reads as the formatted date, a bullet, then the minute count and the
                    // read-time label, e.g. "… • 5 min read" if the label is "min read". Its
                    // weight pushes extra to the end of the line.
                    Text(
                        "${article.formattedDate} • ${article.readMinutes} ${strings.estimatedReadTime}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f).padding(top = 4.dp)
                    )
                    // extra is called with this RowScope, so it can use weight or align within the
                    // date line.
                    extra?.invoke(this)
                }
            }
            if (bookmarked != null) {
                val icon = if (bookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder
                // The label describes the action the tap would take, so a saved article is
                // announced with the unsave text.
                val label = if (bookmarked) strings.unsaveBtn else strings.saveBtn
                if (onBookmarkClick != null) {
                    // Only the tappable form gets a test tag. The read-only icon below has none.
                    IconButton(onClick = onBookmarkClick, modifier = Modifier.testTag("bookmark_toggle_${article.id}")) {
                        Icon(icon, contentDescription = label, tint = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    // The padding keeps the read-only icon off the card edge.
                    Icon(icon, contentDescription = label, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(8.dp))
                }
            }
        }
    }
}

@Composable
fun PaginatedArticleFeed(
    uiState: UiState<List<Article>>,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    bookmarkedIds: Set<Int>,
    onRefresh: () -> Unit,
    onLoadNextPage: () -> Unit,
    onArticleClick: (Article) -> Unit,
    onBookmarkClick: (Article) -> Unit,
    onOpenFallback: () -> Unit,
    modifier: Modifier = Modifier
) {
    // No header or footer is passed, and the item index is ignored.
    ArticleFeedList(
        uiState, isRefreshing, isLoadingMore, hasMore, onRefresh, onLoadNextPage, onOpenFallback,
        listTag = "article_feed", modifier = modifier
    ) { _, article ->
        ArticleCard(
            article,
            onClick = { onArticleClick(article) },
            bookmarked = article.id in bookmarkedIds,
            onBookmarkClick = { onBookmarkClick(article) }
        )
    }
}

/**
 * The pull-to-refresh list shared by the feeds: header items, then the state (spinner, error,
 * empty) or the articles, then footer items. Nearing the end loads the next page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArticleFeedList(
    uiState: UiState<List<Article>>,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onRefresh: () -> Unit,
    onLoadNextPage: () -> Unit,
    onOpenFallback: () -> Unit,
    listTag: String,
    modifier: Modifier = Modifier,
    header: LazyListScope.() -> Unit = {},
    footer: LazyListScope.() -> Unit = {},
    articleItem: @Composable (index: Int, article: Article) -> Unit
) {
    val listState = rememberLazyListState()
    // rememberUpdatedState lets the effect below call the newest callback without restarting when
    // the caller passes a new lambda.
    val loadNext by rememberUpdatedState(onLoadNextPage)
    // derivedStateOf is re-evaluated as the list scrolls, but it only causes recomposition when
    // the boolean flips. totalItemsCount includes header, footer and spinner items. For example,
    // with 20 items in total, a last visible index of 16 gives 16 >= 16, so the end counts as
    // near. With nothing visible, last is -1.
    val nearEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 4
        }
    }
    // True only for a non-empty Success, so no page is requested while loading, after an error or
    // when empty.
    val hasArticles = (uiState as? UiState.Success)?.data?.isNotEmpty() == true
    // The effect restarts whenever a key changes. If the list is still near its end after a page
    // lands and isLoadingMore turns false, it requests the next page again. A list shorter than
    // the screen therefore keeps loading until hasMore is false.
    LaunchedEffect(nearEnd, hasMore, isLoadingMore, hasArticles) {
        if (nearEnd && hasMore && !isLoadingMore && hasArticles) loadNext()
    }
    // The indicator follows isRefreshing only, so the caller has to set it back to false when its
    // refresh ends.
    PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = modifier) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize().testTag(listTag)
        ) {
            // Header items come first and footer items last in every state.
            header()
            when (uiState) {
                // Keys must be unique within the list. The two feed_empty items are in separate
                // branches and never appear together, and article ids must not repeat in data.
                UiState.Loading -> item(key = "feed_loading") {
                    Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                is UiState.Error -> item(key = "feed_error") {
                    // Retry in the error view reuses onRefresh.
                    FeedError(uiState, onRefresh, onOpenFallback)
                }
                UiState.Empty -> item(key = "feed_empty") { FeedEmpty(onOpenFallback) }
                is UiState.Success -> if (uiState.data.isEmpty()) {
                    item(key = "feed_empty") { FeedEmpty(onOpenFallback) }
                } else {
                    // Items are created by index so articleItem also receives the position.
                    items(uiState.data.size, key = { uiState.data[it].id }) { articleItem(it, uiState.data[it]) }
                    // The small spinner only follows existing articles, never the first load.
                    if (isLoadingMore) item(key = "feed_loading_more") {
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
                        }
                    }
                }
            }
            footer()
        }
    }
}

@Composable
private fun FeedError(error: UiState.Error, onRetry: () -> Unit, onOpenFallback: () -> Unit) {
    val strings = LocalAppStrings.current
    // Offline errors use the fixed offline title and description. Other errors show error.message
    // as the title with no description.
    FeedMessage(
        icon = { Icon(if (error.isOffline) Icons.Filled.CloudOff else Icons.Filled.ErrorOutline, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.error) },
        title = if (error.isOffline) strings.offlineTitle else error.message,
        description = if (error.isOffline) strings.offlineDesc else null
    ) {
        Button(onClick = onRetry, modifier = Modifier.testTag("feed_retry")) { Text(strings.retryConnection) }
        OutlinedButton(onClick = onOpenFallback, modifier = Modifier.testTag("feed_open_web")) { Text(strings.openFullWebsite) }
    }
}

@Composable
private fun FeedEmpty(onOpenFallback: () -> Unit) {
    val strings = LocalAppStrings.current
    // The empty state has no retry button, only the website fallback.
    FeedMessage(
        icon = { Image(painterResource(R.drawable.img_empty_state), null, Modifier.size(140.dp)) },
        title = strings.noPostsHere,
        description = null
    ) {
        OutlinedButton(onClick = onOpenFallback, modifier = Modifier.testTag("feed_open_web")) { Text(strings.openFullWebsite) }
    }
}

@Composable
private fun FeedMessage(
    icon: @Composable () -> Unit,
    title: String,
    description: String?,
    buttons: @Composable () -> Unit
) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        icon()
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // A null description adds no Text, so the buttons move up directly under the title.
        if (description != null) {
            Text(description, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        buttons()
    }
}

/**
 * selectedIndex is matched by position. An index outside the list leaves every chip unselected.
 */
@Composable
fun CategoryFilterRow(
    filters: List<FeedFilter>,
    selectedIndex: Int,
    onFilterSelected: (Int) -> Unit
) {
    // A plain scrolling Row (not lazy) keeps every chip in the tree.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The callback reports only the tapped index, and the chip stays unselected until the
        // caller passes that index back as selectedIndex.
        filters.forEachIndexed { index, filter ->
            FilterChip(
                selected = index == selectedIndex,
                onClick = { onFilterSelected(index) },
                label = { Text(filter.label) },
                modifier = Modifier.testTag("filter_chip_$index")
            )
        }
    }
}
