/*
 * Shows the app's logo and name on a blue vertical gradient, with one line of text and a spinner,
 * for a fixed time, then hands control back through the callback. The timer runs in a
 * LaunchedEffect keyed on Unit, so it starts once when the screen enters composition. The callback
 * is read through rememberUpdatedState, so the timer calls whichever callback was passed most
 * recently. The line under the name depends on whether onboarding is complete.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.RoyalBlue
import com.example.ui.theme.RoyalBlueDark
import com.example.util.LocalAppStrings
import kotlinx.coroutines.delay

/**
 * 1200 ms, so the callback fires 1.2 s after the screen appears; the spinner only decorates that
 * wait and tracks no real work.
 */
private const val SPLASH_DURATION_MS = 1200L

// Brand screen shown once at start; calls onFinished after a short delay.
@Composable
fun SplashScreen(hasCompletedOnboarding: Boolean, onFinished: () -> Unit) {
    val strings = LocalAppStrings.current
    // Without this, the effect would keep the onFinished from the first composition, and a lambda
    // passed in during the 1.2 s would never run.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // Recomposition, for example when hasCompletedOnboarding changes, does not restart the timer;
    // if the screen leaves composition first, the coroutine is cancelled and onFinished is not
    // called.
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        currentOnFinished()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(RoyalBlue, RoyalBlueDark)))
            .padding(32.dp)
            .testTag("splash_screen"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo's content description reuses the app name, so a screen reader announces the
        // name even before the title below it.
        Image(
            painter = painterResource(R.drawable.img_app_logo),
            contentDescription = strings.appName,
            modifier = Modifier.size(112.dp).clip(RoundedCornerShape(28.dp)),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = strings.appName,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = Color.White,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            // Returning readers see the tagline; first-time readers are welcomed.
            text = if (hasCompletedOnboarding) strings.appTagline else strings.welcomeSlogan,
            style = MaterialTheme.typography.bodyLarge,
            color = Color.White.copy(alpha = 0.9f),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp, modifier = Modifier.size(32.dp))
    }
}
