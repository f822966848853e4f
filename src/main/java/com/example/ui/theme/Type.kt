/*
 * Defines three font families from bundled font resources and builds the Material 3 type scale
 * from them. buildAppTypography chooses a display family and a body family from one flag. It then
 * assigns them, with fixed sizes, weights and line heights, to twelve text styles. The top-level
 * Typography value is that scale, built once with the non-Bengali fonts.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.R

/**
 * Every weight entry here points at the same font resource, so a style's fontWeight picks among
 * entries that all load one file. The two families below work the same way.
 */
val PlusJakartaSansFamily = FontFamily(
    Font(R.font.plus_jakarta_sans, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans, FontWeight.Medium),
    Font(R.font.plus_jakarta_sans, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans, FontWeight.Bold)
)

val InterFamily = FontFamily(
    Font(R.font.inter, FontWeight.Normal),
    Font(R.font.inter, FontWeight.Medium),
    Font(R.font.inter, FontWeight.SemiBold),
    Font(R.font.inter, FontWeight.Bold)
)

val NotoSansBengaliFamily = FontFamily(
    Font(R.font.noto_sans_bengali, FontWeight.Normal),
    Font(R.font.noto_sans_bengali, FontWeight.Medium),
    Font(R.font.noto_sans_bengali, FontWeight.SemiBold),
    Font(R.font.noto_sans_bengali, FontWeight.Bold)
)

/**
 * Built once when this file is first initialized, with useBengaliFont false; code that wants the
 * Bengali fonts has to call buildAppTypography(true) itself.
 */
val Typography = buildAppTypography(useBengaliFont = false)

/**
 * Builds the app Typography. [useBengaliFont] switches both the display
 * (headline/title) and body/label text to Noto Sans Bengali; otherwise
 * Plus Jakarta Sans is used for display styles and Inter for the rest.
 */
fun buildAppTypography(useBengaliFont: Boolean): Typography {
    // With useBengaliFont true both fonts are Noto Sans Bengali; with false, display styles get
    // Plus Jakarta Sans and body styles get Inter.
    val displayFont = if (useBengaliFont) NotoSansBengaliFamily else PlusJakartaSansFamily
    val bodyFont = if (useBengaliFont) NotoSansBengaliFamily else InterFamily

    // displayLarge through titleMedium use displayFont, while titleSmall and all body and label
    // styles use bodyFont. Styles not passed here, such as displayMedium or headlineLarge, keep
    // the Material 3 defaults. Line heights sit 3 to 8 sp above the font size, for example 32 to
    // 40 and 11 to 14.
    return Typography(
        displayLarge = TextStyle(
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = displayFont,
            lineHeight = 40.sp
        ),
        headlineMedium = TextStyle(
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = displayFont,
            lineHeight = 32.sp
        ),
        headlineSmall = TextStyle(
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = displayFont,
            lineHeight = 28.sp
        ),
        titleLarge = TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = displayFont,
            lineHeight = 26.sp
        ),
        titleMedium = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = displayFont,
            lineHeight = 24.sp
        ),
        titleSmall = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
            lineHeight = 20.sp
        ),
        bodyLarge = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = bodyFont,
            lineHeight = 24.sp
        ),
        bodyMedium = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = bodyFont,
            lineHeight = 20.sp
        ),
        bodySmall = TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = bodyFont,
            lineHeight = 16.sp
        ),
        labelLarge = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
            lineHeight = 20.sp
        ),
        labelMedium = TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
            lineHeight = 16.sp
        ),
        labelSmall = TextStyle(
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
            lineHeight = 14.sp
        )
    )
}
