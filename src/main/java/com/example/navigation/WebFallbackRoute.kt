/*
 * Holds a URL and title as a value kotlinx.serialization can encode.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data class WebFallbackRoute(val url: String, val title: String)
