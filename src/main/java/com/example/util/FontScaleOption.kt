package com.example.util

/** Reading font size scale factor. */
enum class FontScaleOption(val scale: Float) {
    /**
     * Multiplies the 16px base font, so SMALL gives 14px and LARGE 18px.
     */
    SMALL(0.9f),
    MEDIUM(1.0f),
    LARGE(1.18f);
}
