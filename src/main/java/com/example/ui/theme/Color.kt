package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Modern Vibrant Blue Palette
val RoyalBlue = Color(0xFF1D4ED8)
/**
 * Each value is 0xAARRGGBB, and the leading FF keeps every color fully opaque.
 */
val RoyalBlueDark = Color(0xFF1E3A8A)
val RoyalBlueLight = Color(0xFF3B82F6)

val CobaltAccent = Color(0xFF2563EB)
val SkyCyan = Color(0xFF0EA5E9)

// Background Pale Blues
val SoftBlueSurface = Color(0xFFEFF6FF)
val SoftBlueContainer = Color(0xFFDBEAFE)

// Complementary accent tones
val EmeraldAccent = Color(0xFF059669)
val EmeraldContainer = Color(0xFFD1FAE5)

val AmberAccent = Color(0xFFD97706)
val AmberContainer = Color(0xFFFEF3C7)

val IndigoAccent = Color(0xFF4F46E5)
val IndigoContainer = Color(0xFFE0E7FF)

val RoseAccent = Color(0xFFE11D48)
val RoseContainer = Color(0xFFFFE4E6)

val TealAccent = Color(0xFF0D9488)
val TealContainer = Color(0xFFCCFBF1)

// WhatsApp inspired Colors
val WhatsAppGreen = Color(0xFF16A34A)
val WhatsAppContainer = Color(0xFFDCFCE7)

// Telegram inspired Colors
val TelegramBlue = Color(0xFF0284C7)
val TelegramContainer = Color(0xFFE0F2FE)

// Facebook inspired Colors
val FacebookBlue = Color(0xFF1877F2)
/**
 * Same value as SoftBlueContainer, but a separate constant, so editing one leaves the other
 * unchanged.
 */
val FacebookContainer = Color(0xFFDBEAFE)

val PureWhite = Color(0xFFFFFFFF)         // Standard pure white

// Standard Material 3 Background Mappings - Cool Slate base
val SlateBackground = Color(0xFFF8FAFC)
val SlateSurfaceVariant = Color(0xFFF1F5F9)
val SlateOutline = Color(0xFFCBD5E1)
val SlateOutlineVariant = Color(0xFFE2E8F0)

// High Contrast Typography Mappings (Deep blue-slate text)
val InkPrimary = Color(0xFF0F172A)
val InkSecondary = Color(0xFF475569)

// Dark Mode Mappings
val DarkBackground = Color(0xFF0B1120)
val DarkSurface = Color(0xFF111827)
val DarkSurfaceVariant = Color(0xFF1E293B)
val DarkOutline = Color(0xFF334155)
/**
 * Same value as SlateBackground; the dark scheme draws this text on DarkBackground.
 */
val DarkInkPrimary = Color(0xFFF8FAFC)
val DarkInkSecondary = Color(0xFF94A3B8)
val DarkPrimaryBlue = Color(0xFF60A5FA)
/**
 * Same value as RoyalBlueDark, which the light scheme uses for on-container text.
 */
val DarkPrimaryContainer = Color(0xFF1E3A8A)
