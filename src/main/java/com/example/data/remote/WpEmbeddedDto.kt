/*
 * Holds embedded author, featured media and term lists, each null when its key is absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WpEmbeddedDto(
    val author: List<WpAuthorDto>? = null,
    @Json(name = "wp:featuredmedia") val featuredMedia: List<WpMediaDto>? = null,
    @Json(name = "wp:term") val terms: List<List<WpTermDto>>? = null
)
