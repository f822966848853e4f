/*
 * Serializable singleton route with no arguments, so every navigation to it uses the same
 * instance.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable data object SettingsRoute
