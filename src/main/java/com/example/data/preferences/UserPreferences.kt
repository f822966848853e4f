/*
 * Defines the reader's settings model and the single Preferences DataStore, named
 * user_preferences, that stores it.
 */
package com.example.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.example.util.AppLanguage
import com.example.util.FontScaleOption
import com.example.util.ThemeMode

/** The reader's stored settings; the defaults are what a new install starts with. */
data class UserPreferences(
    val hasCompletedOnboarding: Boolean = false,
    val language: AppLanguage = AppLanguage.BENGALI,
    val themeMode: ThemeMode = ThemeMode.LIGHT,
    val fontScale: FontScaleOption = FontScaleOption.MEDIUM,
    val notificationsEnabled: Boolean = true,
    val recentSearches: List<String> = emptyList()
)

/**
 * The delegate gives one DataStore per process for this file, whatever Context it is read from.
 * Two DataStores active on the same file are not allowed.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")
