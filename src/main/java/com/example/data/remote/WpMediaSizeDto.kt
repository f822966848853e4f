/*
 * One image size entry; its URL comes from the JSON "source_url" key.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WpMediaSizeDto(
    @Json(name = "source_url") val sourceUrl: String? = null,
)
