/*
 * Keeps a paged article feed and exposes its state to the UI as read-only StateFlows. Setting a
 * filter or refreshing runs an initial load that fetches page 1 and replaces the list. The
 * loadNextPage method appends later pages to the list. Both load paths share the active category,
 * the query and currentPage. Starting an initial load cancels any running initial or next-page
 * job, so only the newest filter's results are published.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.model.Article
import com.example.data.model.UiState
import com.example.data.repository.ScienceMasterRepository
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedViewModel(private val repository: ScienceMasterRepository) : ViewModel() {

    private val _uiState = MutableStateFlow<UiState<List<Article>>>(UiState.Loading)
    val uiState = _uiState.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore = _isLoadingMore.asStateFlow()

    /**
     * Starts true, so the first loadNextPage after a successful load is not blocked before the
     * server has reported anything.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore = _hasMore.asStateFlow()

    private var activeCategoryId: Int? = null
    private var activeQuery: String? = null
    private var currentPage = 1
    /**
     * The ensureLoaded method skips work only when the key matches and articles are showing, so a
     * Loading or Error state with the same key loads again.
     */
    private var initializedKey: String? = null
    private var initialLoadJob: Job? = null
    private var nextPageJob: Job? = null

    fun ensureLoaded(key: String, categoryId: Int? = null, searchQuery: String? = null) {
        if (initializedKey == key && _uiState.value is UiState.Success) return
        initializedKey = key
        applyFilter(categoryId, searchQuery)
    }

    fun applyFilter(categoryId: Int? = null, searchQuery: String? = null) {
        // Category ids of zero or below and blank queries both mean "no filter".
        activeCategoryId = categoryId?.takeIf { it > 0 }
        activeQuery = searchQuery?.takeIf { it.isNotBlank() }
        loadInitial(showBlockingLoader = true)
    }

    fun refresh() {
        loadInitial(showBlockingLoader = false)
    }

    private fun loadInitial(showBlockingLoader: Boolean) {
        // A new filter or refresh cancels the loads still in flight, so their late answers
        // can't overwrite its articles and paging state.
        initialLoadJob?.cancel()
        nextPageJob?.cancel()
        _isLoadingMore.value = false
        initialLoadJob = viewModelScope.launch {
            if (showBlockingLoader) {
                _uiState.value = UiState.Loading
            } else {
                _isRefreshing.value = true
            }
            currentPage = 1

            var params = activeCategoryId?.let { listOf(it) }
            // The category takes precedence, so the query is sent only when no category is set.
            // For example, category 5 with query "atom" sends category 5 alone.
            var query = if (params == null) activeQuery else null
            var fetchResult = repository.fetchPosts(page = 1, perPage = 15, categoryIds = params, searchQuery = query)

            // An empty category result with a search query falls back to searching without the category
            if (fetchResult.isSuccess && fetchResult.getOrNull()?.articles.isNullOrEmpty() && params != null && !activeQuery.isNullOrBlank()) {
                fetchResult = repository.fetchPosts(page = 1, perPage = 15, searchQuery = activeQuery)
                activeCategoryId = null
            }

            if (fetchResult.isSuccess) {
                val payload = fetchResult.getOrThrow()
                _hasMore.value = payload.hasMore
                _uiState.value = UiState.Success(payload.articles)
            } else {
                val error = fetchResult.exceptionOrNull()!!
                val isOffline = error is IOException
                // A failed refresh keeps the articles already on screen. An error replaces the
                // list only for a blocking load or when no list is showing.
                if (_uiState.value !is UiState.Success || showBlockingLoader) {
                    _uiState.value = UiState.Error(error.message ?: "Failed to load articles", isOffline)
                }
            }
            _isRefreshing.value = false
        }
    }

    fun loadNextPage() {
        // The existing list is captured here, before the coroutine starts, and later pages are
        // merged onto it.
        val existingData = (_uiState.value as? UiState.Success)?.data ?: return
        if (_isLoadingMore.value || !_hasMore.value) return

        nextPageJob = viewModelScope.launch {
            _isLoadingMore.value = true
            val targetPage = currentPage + 1
            val params = activeCategoryId?.let { listOf(it) }
            val query = if (params == null) activeQuery else null

            val fetchResult = repository.fetchPosts(page = targetPage, perPage = 15, categoryIds = params, searchQuery = query)
            if (fetchResult.isSuccess) {
                val payload = fetchResult.getOrThrow()
                // The page number advances only on success, so a failed page is requested again
                // with the same number. A failure leaves the list unchanged.
                currentPage = targetPage
                _hasMore.value = payload.hasMore
                // Distinct posts based on ids
                val merged = (existingData + payload.articles).distinctBy { it.id }
                _uiState.value = UiState.Success(merged)
            }
            _isLoadingMore.value = false
        }
    }

    /**
     * Lets a ViewModelProvider build FeedViewModel with the given repository.
     */
    class Factory(private val repository: ScienceMasterRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FeedViewModel(repository) as T
        }
    }
}
