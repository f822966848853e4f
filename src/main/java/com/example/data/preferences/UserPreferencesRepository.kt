/*
 * Persists user settings and a recent-search list in a preferences DataStore and exposes them as a
 * Flow of UserPreferences. The setters each write one key inside a DataStore edit transaction, and
 * the flow re-reads all keys on every change. Missing, unrecognised or malformed stored values
 * fall back to fixed defaults rather than failing the flow.
 */
package com.example.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.util.AppLanguage
import com.example.util.FontScaleOption
import com.example.util.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class UserPreferencesRepository(context: Context) {
    private val dataStore = context.applicationContext.dataStore

    /**
     * Rebuilt on every DataStore emission, so any setter's write shows up here without extra
     * wiring.
     */
    val preferencesFlow: Flow<UserPreferences> = dataStore.data.map { prefs ->
        UserPreferences(
            hasCompletedOnboarding = prefs[Keys.ONBOARDING_COMPLETED] ?: false,
            language = prefs[Keys.APP_LANGUAGE]
                ?.let { code -> AppLanguage.entries.firstOrNull { it.code == code } }
                ?: AppLanguage.BENGALI,
            themeMode = prefs[Keys.THEME_MODE]
                ?.let { value -> runCatching { ThemeMode.valueOf(value) }.getOrNull() }
                ?: ThemeMode.LIGHT,
            fontScale = prefs[Keys.FONT_SCALE]
                ?.let { value -> runCatching { FontScaleOption.valueOf(value) }.getOrNull() }
                ?: FontScaleOption.MEDIUM,
            notificationsEnabled = prefs[Keys.NOTIFICATIONS_ENABLED] ?: true,
            recentSearches = prefs[Keys.RECENT_SEARCHES]
                ?.let { encoded ->
                    runCatching {
                        // A corrupt or non-JSON stored value yields an empty list instead of
                        // throwing out of the flow.
                        Json.decodeFromString(ListSerializer(String.serializer()), encoded)
                    }.getOrDefault(emptyList())
                }
                ?: emptyList()
        )
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        dataStore.edit { prefs ->
            prefs[Keys.ONBOARDING_COMPLETED] = completed
        }
    }

    /**
     * Only the code is stored, and the flow matches it back against AppLanguage.entries, so an
     * unknown code reads as BENGALI.
     */
    suspend fun setLanguage(language: AppLanguage) {
        dataStore.edit { prefs ->
            prefs[Keys.APP_LANGUAGE] = language.code
        }
    }

    /**
     * Stored by enum name, so renaming a ThemeMode constant makes valueOf fail on old data and the
     * flow reads LIGHT.
     */
    suspend fun setThemeMode(themeMode: ThemeMode) {
        dataStore.edit { prefs ->
            prefs[Keys.THEME_MODE] = themeMode.name
        }
    }

    suspend fun setFontScale(fontScale: FontScaleOption) {
        dataStore.edit { prefs ->
            prefs[Keys.FONT_SCALE] = fontScale.name
        }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[Keys.NOTIFICATIONS_ENABLED] = enabled
        }
    }

    suspend fun addRecentSearch(query: String) {
        // Trimming happens before the blank check, so input that is only whitespace stores
        // nothing.
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) return
        dataStore.edit { prefs ->
            val current = prefs[Keys.RECENT_SEARCHES]
                ?.let { encoded ->
                    runCatching {
                        // Decoding runs inside the edit transaction so the read and the write
                        // cannot interleave with another addRecentSearch.
                        Json.decodeFromString(ListSerializer(String.serializer()), encoded)
                    }.getOrDefault(emptyList())
                }
                .orEmpty()
            // Newest first, case-insensitive duplicates dropped, capped at 8 entries.
            val updated = buildList {
                add(cleanQuery)
                // With current ["Rice", "tea"] and query " rice ", the result is ["rice", "tea"],
                // so the new casing replaces the old entry.
                current.filterNot { it.equals(cleanQuery, ignoreCase = true) }.forEach(::add)
            }.take(8)
            prefs[Keys.RECENT_SEARCHES] = Json.encodeToString(
                ListSerializer(String.serializer()),
                updated
            )
        }
    }

    suspend fun clearRecentSearches() {
        // Removing the key rather than writing "[]" makes the flow fall through to its emptyList
        // default.
        dataStore.edit { prefs ->
            prefs.remove(Keys.RECENT_SEARCHES)
        }
    }

    /**
     * These string names are the stored keys, so changing one orphans existing saved values.
     */
    private object Keys {
        val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val FONT_SCALE = stringPreferencesKey("font_scale")
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val RECENT_SEARCHES = stringPreferencesKey("recent_searches")
    }
}
