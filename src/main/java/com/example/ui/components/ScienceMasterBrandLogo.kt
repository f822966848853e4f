/*
 * Draws the app logo, clipped to rounded corners, beside the localized app name in bold
 * primary-coloured text.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.util.LocalAppStrings

/** App logo beside the app name, as shown in the About header. */
@Composable
fun ScienceMasterBrandLogo(modifier: Modifier = Modifier) {
    // The caller's modifier applies to the Row only, so callers place the logo and name as one
    // unit. The two are spaced 12dp apart and centred vertically.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image has no content description because the name beside it already identifies the
        // app to screen readers.
        Image(
            painter = painterResource(R.drawable.img_app_logo),
            contentDescription = null,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp))
        )
        // The name comes from LocalAppStrings, so it follows the chosen app language.
        Text(
            text = LocalAppStrings.current.appName,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
