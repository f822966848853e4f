/*
 * Theme choices: follow the system setting, or force light or dark.
 */
package com.example.util

enum class ThemeMode {
    SYSTEM, LIGHT, DARK
}
