/*
 * Serializable route carrying an optional initial query, which defaults to empty when callers pass
 * none.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SearchRoute(val initialQuery: String = "")
