/*
 * Serializable singleton route with no arguments, so its single instance serves as the destination
 * key.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable data object PyqRoute
