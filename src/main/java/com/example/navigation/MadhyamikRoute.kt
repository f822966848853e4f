/*
 * Serializable singleton with no arguments; data object supplies name-based toString and equality.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MadhyamikRoute
