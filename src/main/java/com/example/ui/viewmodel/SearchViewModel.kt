/*
 * Drives a search screen by exposing the query text and search results as state flows, with each
 * new search cancelling the previous job before starting. Typing goes through setQuery, which
 * waits 400 ms unless immediate is set. Submitting trims the text, stores it as a recent search
 * and searches at once. Both paths end in executeSearch, which moves the state to Loading and then
 * to Success or Error.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.model.Article
import com.example.data.model.UiState
import com.example.data.preferences.UserPreferencesRepository
import com.example.data.repository.ScienceMasterRepository
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(
    private val repository: ScienceMasterRepository,
    private val preferencesRepository: UserPreferencesRepository
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * Null means no results are shown and is set for a blank query; otherwise the value holds
     * Loading, Success or Error.
     */
    private val _uiState = MutableStateFlow<UiState<List<Article>>?>(null)
    val uiState: StateFlow<UiState<List<Article>>?> = _uiState.asStateFlow()

    /**
     * Holds the latest search, so the next search can cancel it before replacing it.
     */
    private var searchJob: Job? = null

    fun setQuery(newQuery: String, immediate: Boolean = false) {
        _query.value = newQuery
        searchJob?.cancel()
        // A blank query clears the results without searching, though the untrimmed text is still
        // stored in the query.
        if (newQuery.isBlank()) {
            _uiState.value = null
            return
        }

        searchJob = viewModelScope.launch {
            if (!immediate) {
                // Debounce typing before searching
                delay(400L)
            }
            executeSearch(newQuery)
        }
    }

    /**
     * The blank check runs after trimming, so input of only spaces returns early and leaves the
     * query unchanged.
     */
    fun submitSearch(searchText: String = _query.value) {
        val clean = searchText.trim()
        if (clean.isBlank()) return
        _query.value = clean
        
        // Cancel existing and run immediate
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            preferencesRepository.addRecentSearch(clean)
            executeSearch(clean)
        }
    }

    fun clearRecentSearches() {
        viewModelScope.launch {
            preferencesRepository.clearRecentSearches()
        }
    }

    private suspend fun executeSearch(term: String) {
        _uiState.value = UiState.Loading
        // Always asks the repository for page 1 with 20 items for the term.
        repository.fetchPosts(1, 20, searchQuery = term)
            .onSuccess { response ->
                _uiState.value = UiState.Success(response.articles)
            }
            .onFailure { error ->
                _uiState.value = UiState.Error(
                    message = error.message ?: "Search failed",
                    isOffline = error is IOException
                )
            }
    }

    class Factory(
        private val repository: ScienceMasterRepository,
        private val preferencesRepository: UserPreferencesRepository
    ) : ViewModelProvider.Factory {
        /**
         * The factory returns a SearchViewModel whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SearchViewModel(repository, preferencesRepository) as T
        }
    }
}
