/*
 * Passes the chosen language to the application's preferences repository, suspending while it
 * runs.
 */
package com.example.ui

import com.example.ScienceMasterApplication
import com.example.util.AppLanguage

internal suspend fun applyAppLanguage(app: ScienceMasterApplication, lang: AppLanguage) {
    app.preferencesRepository.setLanguage(lang)
}
