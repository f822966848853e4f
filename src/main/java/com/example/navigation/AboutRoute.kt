/*
 * Argument-free serializable navigation route object for the About destination.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AboutRoute
