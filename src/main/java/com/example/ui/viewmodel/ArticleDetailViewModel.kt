/*
 * Publishes one article screen's state: loadArticle fetches an article by id or URL and moves
 * uiState through Loading to Success or Error. On success, a separate fetch fills relatedArticles
 * with up to four other articles from the article's first category.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider

import com.example.data.model.Article
import com.example.data.model.UiState
import com.example.data.repository.ScienceMasterRepository

import java.io.IOException

import kotlin.Result

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ArticleDetailViewModel(
    private val repository: ScienceMasterRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow<UiState<Article>>(UiState.Loading)
    val uiState: StateFlow<UiState<Article>> = _uiState.asStateFlow()

    private val _relatedArticles = MutableStateFlow<List<Article>>(emptyList())
    val relatedArticles: StateFlow<List<Article>> = _relatedArticles.asStateFlow()

    fun loadArticle(postId: Int, postUrl: String) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading

            // A positive postId wins over the URL: id 42 with any URL fetches by id. Id 0 with a
            // blank URL fails with "Missing article reference", which is shown as a non-offline
            // Error.
            val result = when {
                postId > 0 -> repository.fetchArticleById(postId)
                postUrl.isNotBlank() -> repository.fetchArticleByUrlOrSlug(postUrl)
                else -> Result.failure(IllegalArgumentException("Missing article reference"))
            }

            // Only an IOException marks the error as offline; a null message falls back to "Failed
            // to load article".
            result.onSuccess { article ->
                _uiState.value = UiState.Success(article)
                // Fetch related articles
                loadRelated(article)
            }.onFailure { error ->
                _uiState.value = UiState.Error(
                    message = error.message ?: "Failed to load article",
                    isOffline = error is IOException
                )
            }
        }
    }

    /**
     * Runs in its own coroutine after Success is set; a failed fetch is ignored and leaves
     * relatedArticles unchanged.
     */
    private fun loadRelated(article: Article) {
        viewModelScope.launch {
            // Fetch related posts based on first category ID
            val cat = article.categoryIds.take(1).ifEmpty { null }
            // Requests five posts so that dropping the current article still leaves four; an
            // article with no categories passes null instead of an empty list.
            repository.fetchPosts(page = 1, perPage = 5, categoryIds = cat)
                .onSuccess { pagedResult ->
                    _relatedArticles.value = pagedResult.articles
                        .filter { it.id != article.id } // exclude current article
                        .take(4)
                }
        }
    }

    /**
     * The cast is unchecked: it returns an ArticleDetailViewModel whatever modelClass is
     * requested.
     */
    class Factory(private val repository: ScienceMasterRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ArticleDetailViewModel(repository) as T
        }
    }
}
