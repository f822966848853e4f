/*
 * Serializable singleton route with no arguments; being a data object gives it readable toString
 * and equality.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable data object ScholarshipRoute
