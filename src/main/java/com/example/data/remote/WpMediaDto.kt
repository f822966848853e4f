/*
 * Media item record whose fields all have defaults, so WpMediaDtoJsonAdapter can build it when any
 * JSON key is missing.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WpMediaDto(
    val id: Int = 0,
    @Json(name = "source_url") val sourceUrl: String? = null,
    @Json(name = "media_details") val mediaDetails: WpMediaDetailsDto? = null,
)
