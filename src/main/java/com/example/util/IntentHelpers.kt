package com.example.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/** Helpers for opening URLs and launching share intents. */
object IntentHelpers {

    private val TELEGRAM_PACKAGES = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram"
    )

    fun openExternalUrl(context: Context, rawUrl: String) {
        val url = rawUrl.trim()
        if (!url.startsWith("https://", ignoreCase = true) &&
            !url.startsWith("http://", ignoreCase = true)
        ) {
            return
        }
        val uri = Uri.parse(url)
        try {
            // A Custom Tab that fails to launch for any reason falls back to a plain VIEW intent.
            val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Color.parseColor("#1D4ED8"))
                .build()
            val customTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(colorSchemeParams)
                .setShowTitle(true)
                .build()
            customTabsIntent.launchUrl(context, uri)
        } catch (_: Throwable) {
            launchViewIntent(context, uri)
        }
    }

    /** Opens social links — prefers `tg://` for Telegram. */
    fun openSocialLink(context: Context, rawUrl: String) {
        val url = rawUrl.trim()
        if (!url.startsWith("https://", ignoreCase = true) &&
            !url.startsWith("http://", ignoreCase = true)
        ) {
            return
        }

        val uri = Uri.parse(url)
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        val isTelegram = host in listOf("t.me", "telegram.me", "www.t.me", "www.telegram.me")

        if (isTelegram) {
            val segments = uri.pathSegments.filter { it.isNotBlank() }
            val tgUri = when {
                segments.size >= 2 && segments[0].equals("joinchat", ignoreCase = true) ->
                    Uri.parse("tg://join?invite=${segments[1]}")
                segments.isNotEmpty() && segments[0].startsWith("+") ->
                    Uri.parse("tg://join?invite=${segments[0].removePrefix("+")}")
                segments.isNotEmpty() ->
                    Uri.parse("tg://resolve?domain=${segments[0]}")
                else -> null
            }

            // A launch that fails returns false instead of throwing, so the loop below moves on to
            // the next app.
            if (tgUri != null && launchViewIntent(context, tgUri)) return

            for (pkg in TELEGRAM_PACKAGES) {
                val pkgIntent = Intent(Intent.ACTION_VIEW, tgUri ?: uri).apply {
                    setPackage(pkg)
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                try {
                    context.startActivity(pkgIntent)
                    return
                } catch (_: Throwable) {
                    // try next app / browser fallback
                }
            }
            // If no Telegram app responds, the original web URL is opened with VIEW and then with
            // a Custom Tab.
            if (launchViewIntent(context, uri)) return
            openExternalUrl(context, url)
            return
        }

        if (!launchViewIntent(context, uri)) {
            openExternalUrl(context, url)
        }
    }

    private fun launchViewIntent(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // A Context that is not an Activity can only start an activity in a new task. Any failure,
        // such as no app handling the URI, becomes false.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun shareText(context: Context, title: String, url: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, "$title\n\nRead on Learning Portal:\n$url")
        }
        val shareIntent = Intent.createChooser(sendIntent, title)
        context.startActivity(shareIntent)
    }

    fun shareApp(context: Context) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "Check out Learning Portal – Study Notes, Madhyamik, HS, Scholarships & Career Updates:\nhttps://app.example/"
            )
        }
        val shareIntent = Intent.createChooser(sendIntent, "Share Learning Portal")
        context.startActivity(shareIntent)
    }

    fun sharePdfFile(context: Context, file: File, title: String) {
        try {
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider. A file outside that provider's configured paths throws, and the catch
            // below handles it.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, title)
                // Lets the chosen app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, title))
        } catch (_: Throwable) {
            // Sharing failures are ignored.
        }
    }
}
