/*
 * Argument-free serializable singleton; as a data object, its toString prints its name.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data object OnboardingRoute
