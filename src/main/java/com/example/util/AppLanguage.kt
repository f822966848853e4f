package com.example.util

/** Reader language with its locale code and display name. */
enum class AppLanguage(val code: String, val displayName: String) {
    /**
     * code is a short locale tag, while displayName is shown to readers as written.
     */
    BENGALI("bn", "বাংলা (Bengali)"),
    ENGLISH("en", "English");
}
