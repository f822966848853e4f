/*
 * Owns the process-wide repositories, each built lazily on first access. At startup it passes
 * itself and the content repository to OneSignalManager.initialize, which makes that repository be
 * built right away.
 */
package com.example

import android.app.Application
import com.example.data.preferences.UserPreferencesRepository
import com.example.data.repository.ScienceMasterRepository
import com.example.notifications.OneSignalManager

/** Holds the app-wide repositories and starts push. */
class ScienceMasterApplication : Application() {
    val repository: ScienceMasterRepository by lazy { ScienceMasterRepository(this) }
    val preferencesRepository: UserPreferencesRepository by lazy { UserPreferencesRepository(this) }

    override fun onCreate() {
        super.onCreate()
        OneSignalManager.initialize(this, repository)
    }
}
