package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.Article
import com.example.data.model.HubSectionKey
import com.example.data.model.UiState
import com.example.data.preferences.UserPreferencesRepository
import com.example.data.repository.ScienceMasterRepository
import com.example.ui.components.ArticleCard
import com.example.ui.viewmodel.SearchViewModel
import com.example.util.LocalAppStrings
import java.net.URLEncoder

// Search: debounced typing, submit (saved as a recent search), recents while the field is empty.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    initialQuery: String,
    recentSearches: List<String>,
    repository: ScienceMasterRepository,
    preferencesRepository: UserPreferencesRepository,
    bookmarkedIds: Set<Int>,
    onBack: () -> Unit,
    onOpenLink: (String) -> Unit,
    onToggleBookmark: (Article) -> Unit,
    onOpenWebFallback: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val viewModel: SearchViewModel = viewModel(factory = SearchViewModel.Factory(repository, preferencesRepository))
    val query by viewModel.query.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Saved, so coming back to this entry does not submit the preset query over the user's own.
    var initialSubmitted by rememberSaveable(initialQuery) { mutableStateOf(false) }
    LaunchedEffect(initialQuery) {
        if (initialQuery.isNotBlank() && !initialSubmitted) {
            initialSubmitted = true
            viewModel.submitSearch(initialQuery)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            navigationIcon = {
                IconButton(onClick = onBack, modifier = Modifier.testTag("search_back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
            title = {
                OutlinedTextField(
                    value = query,
                    onValueChange = { viewModel.setQuery(it) },
                    placeholder = { Text(strings.searchHint, maxLines = 1) },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.submitSearch() }),
                    modifier = Modifier.fillMaxWidth().testTag("search_field")
                )
            },
            actions = {
                IconButton(onClick = { viewModel.submitSearch() }, modifier = Modifier.testTag("search_submit")) {
                    Icon(Icons.Filled.Search, contentDescription = strings.searchPlaceholder)
                }
            }
        )
        val state = uiState
        when {
            query.isBlank() -> RecentSearches(recentSearches, onPick = { viewModel.submitSearch(it) }, onClear = { viewModel.clearRecentSearches() })
            state == null -> Unit
            state == UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            state is UiState.Error -> SearchMessage(if (state.isOffline) strings.offlineTitle + "\n" + state.message else state.message) {
                OutlinedButton(
                    onClick = {
                        val url = HubSectionKey.LATEST_NEWS.fallbackUrl + "?s=" + URLEncoder.encode(query.trim(), "UTF-8")
                        onOpenWebFallback(url, strings.appName)
                    },
                    modifier = Modifier.testTag("search_open_web")
                ) { Text(strings.openFullWebsite) }
            }
            state is UiState.Success && state.data.isNotEmpty() -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize().testTag("search_results")
            ) {
                items(state.data) { article ->
                    ArticleCard(
                        article,
                        onClick = { onOpenLink(article.link) },
                        bookmarked = article.id in bookmarkedIds,
                        onBookmarkClick = { onToggleBookmark(article) }
                    )
                }
            }
            else -> SearchMessage(strings.noSearchResults, Modifier.testTag("search_empty")) {}
        }
    }
}

@Composable
private fun RecentSearches(recent: List<String>, onPick: (String) -> Unit, onClear: () -> Unit) {
    if (recent.isEmpty()) return
    val strings = LocalAppStrings.current
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings.recentSearches, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onClear, modifier = Modifier.testTag("clear_recent_searches")) { Text(strings.clearSearches) }
        }
        recent.forEachIndexed { index, term ->
            Row(
                Modifier.fillMaxWidth().testTag("recent_search_$index").clickable { onPick(term) }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.History, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(12.dp))
                Text(term, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

@Composable
private fun SearchMessage(text: String, modifier: Modifier = Modifier, action: @Composable () -> Unit) {
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        action()
    }
}
