/*
 * Serializable singleton route with no arguments; its one instance identifies this destination.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable data object SplashRoute
