package com.example.data.remote

import com.squareup.moshi.JsonClass

/** WordPress REST API DTOs **/
@JsonClass(generateAdapter = true)
data class WpMediaDetailsDto(
    val sizes: Map<String, WpMediaSizeDto>? = null
)
