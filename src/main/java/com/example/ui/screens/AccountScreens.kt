package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.NotificationEntity
import com.example.data.model.WebPageInfo
import com.example.data.preferences.UserPreferences
import com.example.ui.components.DetailedSocialCommunityCard
import com.example.util.AppLanguage
import com.example.util.FontScaleOption
import com.example.util.HtmlUtils
import com.example.util.IntentHelpers
import com.example.util.LocalAppStrings
import com.example.util.ThemeMode
import kotlinx.coroutines.launch

// Notification history, settings, the More tab and the About page.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    notifications: List<NotificationEntity>,
    onBack: () -> Unit,
    onMarkRead: (Long) -> Unit,
    onMarkAllRead: () -> Unit,
    onOpen: (NotificationEntity) -> Unit
) {
    val strings = LocalAppStrings.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(strings.notificationsTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("notifications_back"), content = AccountScreenSlots.backIcon)
                },
                actions = {
                    TextButton(
                        onClick = onMarkAllRead,
                        enabled = notifications.any { !it.isRead },
                        modifier = Modifier.testTag("mark_all_read")
                    ) { Text(strings.markAllRead) }
                }
            )
        }
    ) { padding ->
        if (notifications.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp).testTag("notifications_empty"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Image(painterResource(R.drawable.img_empty_state), contentDescription = null, modifier = Modifier.size(160.dp))
                Spacer(Modifier.height(16.dp))
                Text(strings.noNotifications, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    strings.noNotificationsDesc,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Keyed by localId so a card keeps its state when the list above it changes.
            val keyOf = NotificationItemKeyLookup({ (it as NotificationEntity).localId }, notifications)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).testTag("notifications_list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(
                    count = notifications.size,
                    key = { keyOf(it)!! },
                    contentType = NotificationItemContentTypeLookup(NotificationItemNoContentType, notifications)
                ) { index ->
                    val item = notifications[index]
                    Card(
                        onClick = NotificationClickAction(onMarkRead, item, onOpen),
                        modifier = Modifier.fillMaxWidth().testTag("notification_${item.localId}"),
                        shape = RoundedCornerShape(16.dp)
                    ) { NotificationCardContent(item) }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    preferences: UserPreferences,
    onBack: () -> Unit,
    onLanguage: (AppLanguage) -> Unit,
    onTheme: (ThemeMode) -> Unit,
    onFontScale: (FontScaleOption) -> Unit,
    onNotifications: (Boolean) -> Unit,
    onClearCache: () -> Unit,
    onPrivacy: () -> Unit,
    onDisclaimer: () -> Unit
) {
    val strings = LocalAppStrings.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(strings.settingsTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("settings_back"), content = AccountScreenSlots.backIcon)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SectionCard(strings.langTitle) {
                AppLanguage.entries.forEach { lang ->
                    ChoiceRow(lang.displayName, preferences.language == lang, "settings_language_${lang.code}") { onLanguage(lang) }
                }
            }
            SectionCard(strings.themeTitle) {
                listOf(ThemeMode.SYSTEM to strings.themeSystem, ThemeMode.LIGHT to strings.themeLight, ThemeMode.DARK to strings.themeDark)
                    .forEach { (mode, label) ->
                        ChoiceRow(label, preferences.themeMode == mode, "settings_theme_${mode.name}") { onTheme(mode) }
                    }
            }
            SectionCard(strings.fontSizeTitle) {
                listOf(FontScaleOption.SMALL to strings.fontSmall, FontScaleOption.MEDIUM to strings.fontMedium, FontScaleOption.LARGE to strings.fontLarge)
                    .forEach { (option, label) ->
                        ChoiceRow(label, preferences.fontScale == option, "settings_font_${option.name}") { onFontScale(option) }
                    }
            }
            SectionCard(null) {
                EntryRow(Icons.Filled.Notifications, strings.pushNotifs, null, { onNotifications(!preferences.notificationsEnabled) }) {
                    Switch(
                        checked = preferences.notificationsEnabled,
                        onCheckedChange = onNotifications,
                        modifier = Modifier.testTag("settings_push")
                    )
                }
                EntryRow(Icons.Filled.DeleteSweep, strings.clearCache, "settings_clear_cache", {
                    onClearCache()
                    scope.launch { snackbarHostState.showSnackbar(strings.clearCacheSuccess) }
                })
                EntryRow(Icons.Filled.PrivacyTip, strings.privacyPolicy, "settings_privacy", onPrivacy)
                EntryRow(Icons.Filled.Gavel, strings.disclaimer, "settings_disclaimer", onDisclaimer)
            }
        }
    }
}

@Composable
fun MoreScreen(
    displayName: String,
    email: String?,
    cloudSynced: Boolean,
    syncError: String?,
    onSignOut: () -> Unit,
    bookmarkCount: Int,
    notificationUnreadCount: Int,
    privacyPage: WebPageInfo?,
    disclaimerPage: WebPageInfo?,
    onOpenPyq: () -> Unit,
    onOpenMockTests: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenWebFallback: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(strings.moreTab, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        SectionCard(strings.authProfileTitle) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.AccountCircle, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("more_display_name"))
                    if (email != null) {
                        Text(email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Synced wins; an error is shown with its message; otherwise the first sync is still running.
            val (syncIcon, syncText) = when {
                cloudSynced -> Icons.Filled.CloudDone to strings.authSyncEnabled
                syncError != null -> Icons.Filled.CloudOff to "${strings.authSyncError}: $syncError"
                else -> Icons.Filled.CloudSync to strings.authSyncing
            }
            val syncColor = if (!cloudSynced && syncError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(syncIcon, contentDescription = null, tint = syncColor, modifier = Modifier.size(18.dp))
                Text(
                    syncText,
                    style = MaterialTheme.typography.bodySmall,
                    color = syncColor,
                    modifier = Modifier.padding(start = 8.dp).testTag("more_sync_state")
                )
            }
        }
        SectionCard(null) {
            EntryRow(Icons.Filled.HistoryEdu, strings.catPyq, "more_pyq", onOpenPyq)
            EntryRow(Icons.Filled.Quiz, strings.catMockTest, "more_mock_tests", onOpenMockTests)
            EntryRow(Icons.Filled.Bookmarks, strings.savedTitle, "more_bookmarks", onOpenBookmarks) {
                CountPill(bookmarkCount, "more_bookmark_count")
            }
            EntryRow(Icons.Filled.Notifications, strings.notificationsTitle, "more_notifications", onOpenNotifications) {
                CountPill(notificationUnreadCount, "more_unread_count")
            }
        }
        SectionCard(null) {
            EntryRow(Icons.Filled.Settings, strings.settingsTitle, "more_settings", onOpenSettings)
            EntryRow(Icons.Filled.Info, strings.aboutTitle, "more_about", onOpenAbout)
            // Without a fetched page the fixed site addresses are opened.
            EntryRow(Icons.Filled.PrivacyTip, strings.privacyPolicy, "more_privacy", {
                onOpenWebFallback(privacyPage?.link ?: "https://learning-portal.example/privacy-policy/", privacyPage?.title ?: strings.privacyPolicy)
            })
            EntryRow(Icons.Filled.Gavel, strings.disclaimer, "more_disclaimer", {
                onOpenWebFallback(disclaimerPage?.link ?: "https://learning-portal.example/disclaimer/", disclaimerPage?.title ?: strings.disclaimer)
            })
            EntryRow(Icons.Filled.Share, strings.shareApp, "more_share_app", { IntentHelpers.shareApp(context) })
        }
        DetailedSocialCommunityCard()
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth().testTag("more_sign_out")) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Text(strings.authSignOut, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScienceMasterScreen(
    about: WebPageInfo?,
    onBack: () -> Unit,
    onNavigateToWebFallback: (String, String) -> Unit
) {
    val strings = LocalAppStrings.current
    // Decoded once per page; paragraph breaks are kept.
    val aboutText = remember(about) { about?.let { HtmlUtils.decodeHtml(it.contentHtml) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(strings.aboutTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("about_back"), content = AccountScreenSlots.backIcon)
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("about_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item(content = AccountScreenSlots.aboutHeader)
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = about?.title ?: strings.missionTitle,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("about_title")
                    )
                    Text(
                        text = aboutText ?: strings.missionDesc,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            item {
                Image(
                    painter = painterResource(R.drawable.img_welcome_banner),
                    contentDescription = strings.appName,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(20.dp))
                )
            }
            item(content = AccountScreenSlots.bannerAd)
            item(content = AccountScreenSlots.socialCommunityCard)
            item {
                OutlinedButton(
                    onClick = { onNavigateToWebFallback(about?.link ?: "https://eduportal.example/", strings.appName) },
                    modifier = Modifier.fillMaxWidth().testTag("about_open_site")
                ) {
                    AccountScreenSlots.openInBrowserIcon()
                    Text(strings.openWebsite, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

// Titled card used for the groups of rows above; a null title leaves the heading out.
@Composable
private fun SectionCard(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(vertical = 8.dp)) {
            if (title != null) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            content()
        }
    }
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
private fun EntryRow(icon: ImageVector, label: String, tag: String?, onClick: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
        trailingContent = trailing,
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier.clickable(onClick = onClick).then(if (tag != null) Modifier.testTag(tag) else Modifier)
    )
}

@Composable
private fun CountPill(count: Int, tag: String) {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
        Box(Modifier.padding(horizontal = 10.dp, vertical = 2.dp)) {
            Text(
                count.toString(),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.testTag(tag)
            )
        }
    }
}
