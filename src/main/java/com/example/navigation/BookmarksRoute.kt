/*
 * Argument-free serializable navigation route object for the bookmarks destination.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data object BookmarksRoute
