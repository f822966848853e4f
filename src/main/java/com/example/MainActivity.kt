/*
 * Starts the Compose UI edge to edge and hands ScienceMasterApp two inputs: the window's width
 * size class, and a callback that asks for the notification permission. The permission launcher's
 * result callback is empty, so the user's choice is not acted on here.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.core.content.ContextCompat
import com.example.ui.ScienceMasterApp

class MainActivity : ComponentActivity() {
    /**
     * Registration has to happen while the activity is being created, before it is started, so it
     * is done in a field initializer rather than inside the callback.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // calculateWindowSizeClass reads the window metrics during composition, so a rotation or
        // resize recomposes the app with the new width class.
        setContent {
            ScienceMasterApp(
                widthSizeClass = calculateWindowSizeClass(this).widthSizeClass,
                onRequestNotificationPermission = ::requestNotificationPermission,
            )
        }
    }

    // Android 13 and later ask for the notification permission at run time.
    private fun requestNotificationPermission() {
        // Below API 33, or when the permission is already granted, nothing is launched, so the UI
        // can call this repeatedly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
