/*
 * Backs the main screens for one user with state drawn from a local repository, a preferences
 * store and a Firestore sync repository, each exposed as a StateFlow held in viewModelScope. Local
 * bookmarks and the cloud bookmark stream are combined into one list, and the set of saved ids is
 * derived from that list. Each preference setter writes to the local store first, then reads the
 * stored preferences back and pushes all three display settings to the cloud. Cloud write failures
 * become a message in cloudSyncError, and several actions clear that message when their cloud call
 * succeeds.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.firebase.CloudBookmark
import com.example.data.firebase.FirestoreSyncRepository
import com.example.data.firebase.UserProfile
import com.example.data.local.NotificationEntity
import com.example.data.model.Article
import com.example.data.model.CategoryInfo
import com.example.data.model.HubSectionKey
import com.example.data.model.UiState
import com.example.data.model.WebPageInfo
import com.example.data.preferences.UserPreferences
import com.example.data.preferences.UserPreferencesRepository
import com.example.data.repository.ScienceMasterRepository
import com.example.notifications.OneSignalManager
import com.example.util.AppLanguage
import com.example.util.FontScaleOption
import com.example.util.ThemeMode
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * currentUserId keys every Firestore call; the initial name, email and photo are used only once,
 * when the cloud profile is written at startup.
 */
class MainViewModel(
    private val repository: ScienceMasterRepository,
    private val preferencesRepository: UserPreferencesRepository,
    private val firestoreSyncRepository: FirestoreSyncRepository,
    private val currentUserId: String,
    private val initialDisplayName: String,
    private val initialEmail: String?,
    private val initialPhotoUrl: String?
) : ViewModel() {

    /**
     * UserPreferences() is the value until the store emits; the store is collected only while
     * someone subscribes.
     */
    val userPreferences: StateFlow<UserPreferences> = preferencesRepository.preferencesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UserPreferences())

    /**
     * An empty list becomes UiState.Empty rather than Success with no items, so the UI can tell
     * "nothing saved" apart from loaded data.
     */
    val cloudBookmarksState: StateFlow<UiState<List<CloudBookmark>>> =
        firestoreSyncRepository.observeCloudBookmarks(currentUserId)
            .map { items ->
                if (items.isEmpty()) UiState.Empty else UiState.Success(items)
            }
            .catch { error ->
                Log.e(TAG, "Firestore bookmarks listener failed", error)
                // catch stops the listener and emits one Error, which then stays as the state; the
                // fallback text is used when the exception has no localized message.
                emit(
                    UiState.Error(
                        message = error.localizedMessage
                            ?: "Unable to load cloud bookmarks. Check Firestore rules and internet."
                    )
                )
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    /**
     * The explicit type arguments let both Success and the Error from catch fit
     * UiState<UserProfile?>; every emitted profile becomes Success, with no Empty case.
     */
    val userProfileState: StateFlow<UiState<UserProfile?>> =
        firestoreSyncRepository.observeUserProfile(currentUserId)
            .map<UserProfile, UiState<UserProfile?>> { profile -> UiState.Success(profile) }
            .catch { error ->
                Log.e(TAG, "Firestore profile listener failed", error)
                emit(
                    UiState.Error(
                        message = error.localizedMessage
                            ?: "Unable to load cloud profile. Check Firestore rules and internet."
                    )
                )
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), UiState.Loading)

    /** Local copies first, then the cloud-only bookmarks; any non-success cloud state adds none. */
    val bookmarks: StateFlow<List<Article>> = combine(
        repository.bookmarksFlow,
        cloudBookmarksState,
        ::mergeBookmarks
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    /**
     * The ids come from the merged list, so cloud-only bookmarks count as saved as well as local
     * ones.
     */
    val bookmarkedIds: StateFlow<Set<Int>> = bookmarks
        .map { list -> list.map { article -> article.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptySet())

    /**
     * Passes the repository stream through, starting as an empty list.
     */
    val notifications: StateFlow<List<NotificationEntity>> = repository.notificationsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    /**
     * Starts at 0 until the repository emits a count.
     */
    val unreadNotificationCount: StateFlow<Int> = repository.unreadNotificationCountFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), 0)

    /**
     * Filled only by refreshSiteMetadata and read directly by resolveCategoryForSection, so it
     * stays empty until the first fetch succeeds.
     */
    private val _categories = MutableStateFlow<List<CategoryInfo>>(emptyList())
    val categories: StateFlow<List<CategoryInfo>> = _categories.asStateFlow()

    private val _pages = MutableStateFlow<List<WebPageInfo>>(emptyList())
    val pages: StateFlow<List<WebPageInfo>> = _pages.asStateFlow()

    /**
     * Holds the last cloud error message, or null when there is none.
     */
    private val _cloudSyncError = MutableStateFlow<String?>(null)
    val cloudSyncError: StateFlow<String?> = _cloudSyncError.asStateFlow()

    /**
     * Runs after the property initializers above it; both calls launch coroutines and return at
     * once, so construction does not wait for the network.
     */
    init {
        refreshSiteMetadata()
        initializeCloudProfile()
    }

    private fun initializeCloudProfile() {
        viewModelScope.launch {
            // first() takes the stored snapshot, so the profile carries the persisted settings
            // rather than defaults.
            val prefs = preferencesRepository.preferencesFlow.first()
            firestoreSyncRepository.syncUserProfile(
                userId = currentUserId,
                displayName = initialDisplayName,
                email = initialEmail,
                photoUrl = initialPhotoUrl,
                language = prefs.language,
                themeMode = prefs.themeMode,
                fontScale = prefs.fontScale
            ).onFailure { error ->
                _cloudSyncError.value = error.localizedMessage
            }.onSuccess {
                _cloudSyncError.value = null
            }
        }
    }

    /**
     * The fetches run in sequence: pages are requested only after the category call returns. A
     * failed result is ignored and leaves the previous list in place.
     */
    fun refreshSiteMetadata(force: Boolean = false) {
        viewModelScope.launch {
            repository.fetchCategories(forceRefresh = force).onSuccess { _categories.value = it }
            repository.fetchPages(forceRefresh = force).onSuccess { _pages.value = it }
        }
    }

    fun resolveCategoryForSection(section: HubSectionKey): CategoryInfo? {
        // Passes the cached categories, which are an empty list until they have been loaded.
        return repository.resolveCategoryForSection(section, _categories.value)
    }

    fun findPageBySlugKeywords(vararg keywords: String): WebPageInfo? {
        // Returns the first page, in list order, whose lowercased slug and title contain any
        // keyword. For slug "about-us" and title "About Us", the text is "about-us about us", so
        // the keywords "contact" and "about" match through "about". With no keywords the result is
        // null.
        return _pages.value.find { page ->
            val haystack = "${page.slug} ${page.title}".lowercase()
            keywords.any { keyword -> haystack.contains(keyword.lowercase()) }
        }
    }

    fun completeOnboarding() {
        viewModelScope.launch {
            preferencesRepository.setOnboardingCompleted(true)
        }
    }

    fun setLanguage(language: AppLanguage) {
        viewModelScope.launch {
            preferencesRepository.setLanguage(language)
            // Reading the store back after the write takes the other two settings from what is
            // stored; the new language is passed directly.
            val prefs = preferencesRepository.preferencesFlow.first()
            // Only a failure writes cloudSyncError here, so an earlier message stays after a
            // successful sync.
            firestoreSyncRepository.syncUserPreferences(
                userId = currentUserId,
                language = language,
                themeMode = prefs.themeMode,
                fontScale = prefs.fontScale
            ).onFailure { error ->
                _cloudSyncError.value = error.localizedMessage
            }
        }
    }

    fun setThemeMode(themeMode: ThemeMode) {
        viewModelScope.launch {
            preferencesRepository.setThemeMode(themeMode)
            // Same pattern as setLanguage: the new theme is passed directly and the language and
            // font scale come from the store.
            val prefs = preferencesRepository.preferencesFlow.first()
            firestoreSyncRepository.syncUserPreferences(
                userId = currentUserId,
                language = prefs.language,
                themeMode = themeMode,
                fontScale = prefs.fontScale
            ).onFailure { error ->
                _cloudSyncError.value = error.localizedMessage
            }
        }
    }

    fun setFontScale(fontScale: FontScaleOption) {
        viewModelScope.launch {
            preferencesRepository.setFontScale(fontScale)
            // The new font scale is passed directly; the other two settings are read back from the
            // store.
            val prefs = preferencesRepository.preferencesFlow.first()
            firestoreSyncRepository.syncUserPreferences(
                userId = currentUserId,
                language = prefs.language,
                themeMode = prefs.themeMode,
                fontScale = fontScale
            ).onFailure { error ->
                _cloudSyncError.value = error.localizedMessage
            }
        }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferencesRepository.setNotificationsEnabled(enabled)
            // The push subscription follows the stored flag; this path makes no Firestore call and
            // leaves cloudSyncError unchanged.
            OneSignalManager.syncPushSubscription(enabled)
        }
    }

    fun toggleBookmark(article: Article) {
        viewModelScope.launch {
            // The saved check reads the cached value of bookmarkedIds, so it reflects the same
            // merged view the UI shows.
            val isCurrentlySaved = bookmarkedIds.value.contains(article.id)
            // result is the Firestore call's Result, so only the cloud step decides the error
            // state; the local calls' outcomes are not checked.
            val result = if (isCurrentlySaved) {
                repository.removeBookmark(article.id)
                firestoreSyncRepository.deleteBookmark(currentUserId, article.id)
            } else {
                val savedLocally = repository.toggleBookmark(article)
                // A false result means the local toggle removed it; toggle again so it ends up saved.
                if (!savedLocally) {
                    repository.toggleBookmark(article)
                }
                firestoreSyncRepository.upsertBookmark(currentUserId, article)
            }

            // A success clears any earlier message, including one left by a different action.
            result.onFailure { error ->
                _cloudSyncError.value = error.localizedMessage
            }.onSuccess {
                _cloudSyncError.value = null
            }
        }
    }

    fun removeBookmark(articleId: Int) {
        viewModelScope.launch {
            // The local row is removed first, then the cloud copy, whether or not the article was
            // saved.
            repository.removeBookmark(articleId)
            firestoreSyncRepository.deleteBookmark(currentUserId, articleId).onFailure { error ->
                _cloudSyncError.value = error.localizedMessage
            }.onSuccess {
                _cloudSyncError.value = null
            }
        }
    }

    fun markNotificationRead(localId: Long) {
        viewModelScope.launch {
            // localId identifies the stored notification row.
            repository.markNotificationRead(localId)
        }
    }

    fun markAllNotificationsRead() {
        viewModelScope.launch {
            repository.markAllNotificationsRead()
        }
    }

    fun clearCache() {
        // Called directly on the caller's thread, with no coroutine launched.
        repository.clearAppCache()
    }

    private companion object {
        const val TAG = "MainViewModel"
        /**
         * Upstream collection survives gaps of under five seconds between subscribers, such as
         * during a configuration change, before it is stopped.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
