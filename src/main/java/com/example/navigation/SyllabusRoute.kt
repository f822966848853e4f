/*
 * Serializable singleton route with no arguments, so it carries no state between navigations.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable data object SyllabusRoute
