package com.example.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.FacebookBlue
import com.example.ui.theme.FacebookContainer
import com.example.ui.theme.TelegramBlue
import com.example.ui.theme.TelegramContainer
import com.example.ui.theme.WhatsAppContainer
import com.example.ui.theme.WhatsAppGreen
import com.example.util.IntentHelpers
import com.example.util.LocalAppStrings

/**
 * Marked stable so Compose can skip recomposing a channel row when an equal item is passed again.
 */
@Stable
private data class SocialChannelItem(
    val shortTitle: String,
    val fullTitle: String,
    val description: String,
    val url: String,
    @param:DrawableRes val iconRes: Int,
    val accentColor: Color,
    val containerColor: Color,
    val testTag: String
)

/** Community card: heading, then one row per official channel; a row or its button opens the link. */
@Composable
fun DetailedSocialCommunityCard(modifier: Modifier = Modifier) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    val channels = listOf(
        SocialChannelItem(
            strings.whatsappChannelBtn, strings.whatsappChannelTitle, strings.whatsappChannelDesc,
            SocialLinks.WHATSAPP_CHANNEL_URL, R.drawable.ic_social_whatsapp, WhatsAppGreen, WhatsAppContainer, "social_whatsapp"
        ),
        SocialChannelItem(
            strings.telegramChannelBtn, strings.telegramChannelTitle, strings.telegramChannelDesc,
            SocialLinks.TELEGRAM_CHANNEL_URL, R.drawable.ic_social_telegram, TelegramBlue, TelegramContainer, "social_telegram"
        ),
        SocialChannelItem(
            strings.facebookPageBtn, strings.facebookPageTitle, strings.facebookPageDesc,
            SocialLinks.FACEBOOK_PAGE_URL, R.drawable.ic_social_facebook, FacebookBlue, FacebookContainer, "social_facebook"
        )
    )
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(strings.joinCommunityTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                strings.joinCommunityDesc,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            channels.forEach { channel ->
                val open = { IntentHelpers.openSocialLink(context, channel.url) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(onClick = open)
                        .testTag(channel.testTag)
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(channel.containerColor),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(painterResource(channel.iconRes), contentDescription = null, modifier = Modifier.size(26.dp))
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(channel.fullTitle, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text(
                            channel.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Button(
                        onClick = open,
                        colors = ButtonDefaults.buttonColors(containerColor = channel.accentColor, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 12.dp)
                    ) {
                        Text(channel.shortTitle, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
