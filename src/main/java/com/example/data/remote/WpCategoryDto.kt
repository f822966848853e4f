/*
 * Holds one category read from JSON; all fields except id take a default when the key is absent.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WpCategoryDto(
    val id: Int,
    val count: Int = 0,
    val description: String = "",
    val link: String = "",
    val name: String = "",
    val slug: String = "",
    val parent: Int = 0,
)
