package com.example.ui.components

/**
 * Compile-time constants are inlined where used, so changing one needs its users recompiled.
 */
object SocialLinks {
    const val WHATSAPP_CHANNEL_URL = "https://whatsapp.com/channel/EXAMPLECHANNEL0001"
    const val TELEGRAM_CHANNEL_URL = "https://t.me/example_channel"
    const val FACEBOOK_PAGE_URL = "https://www.facebook.com/share/ExamplePage/"
}
