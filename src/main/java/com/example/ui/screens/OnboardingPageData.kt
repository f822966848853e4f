package com.example.ui.screens

import androidx.annotation.DrawableRes

/**
 * Lint checks that imageRes receives a drawable resource id at call sites.
 */
private data class OnboardingPageData(
    @DrawableRes val imageRes: Int,
    val title: String,
    val description: String
)
