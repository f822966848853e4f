/*
 * Shows the user's saved articles under a top bar with a back button, or an illustrated empty
 * state when the list is empty. The screen holds no state of its own. Opening reports the
 * article's link through onOpenLink, and removal reports its id through onRemoveBookmark. A
 * removed card disappears only when the caller passes a new list without it.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.Article
import com.example.ui.components.ArticleCard
import com.example.util.LocalAppStrings

// Saved articles in the order given; each can be opened or removed.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(
    bookmarks: List<Article>,
    onBack: () -> Unit,
    onOpenLink: (String) -> Unit,
    onRemoveBookmark: (Int) -> Unit
) {
    // Texts come from the composition local, so they follow the current app language.
    val strings = LocalAppStrings.current
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(strings.savedTitle, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = onBack, modifier = Modifier.testTag("bookmarks_back")) {
                    // The back icon's description is a fixed English word, not taken from strings.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
        )
        // An empty list replaces the whole body with the message, so the two views are never shown
        // together.
        if (bookmarks.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(32.dp).testTag("bookmarks_empty"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
            ) {
                Image(painterResource(R.drawable.img_empty_state), contentDescription = null, modifier = Modifier.size(160.dp))
                Text(strings.noSavedYet, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(strings.noSavedDesc, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Adds 16 dp around the list and 10 dp between cards. The tags let UI tests tell the
            // list from the empty state.
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize().testTag("bookmarks_list")
            ) {
                // Article ids are the item keys, and Compose requires them to be unique within the
                // list. Keying by id lets each card's state stay with its article when another
                // article is removed.
                items(bookmarks, key = { it.id }) { article ->
                    ArticleCard(article, onClick = { onOpenLink(article.link) }) {
                        // The remove button is passed as ArticleCard's trailing content and
                        // reports only the id. Its tag is remove_bookmark_ plus the id, e.g.
                        // remove_bookmark_42.
                        TextButton(onClick = { onRemoveBookmark(article.id) }, modifier = Modifier.testTag("remove_bookmark_${article.id}")) {
                            Text(strings.removeBtn)
                        }
                    }
                }
            }
        }
    }
}
