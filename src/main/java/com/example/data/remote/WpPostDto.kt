package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A WordPress post. Optional fields use defaults so partial JSON still decodes. */
@JsonClass(generateAdapter = true)
public data class WpPostDto(
    public val id: Int,
    public val date: String = "",
    public val modified: String = "",
    public val slug: String = "",
    public val link: String = "",
    public val title: WpRenderedText = WpRenderedText(),
    public val content: WpRenderedText = WpRenderedText(),
    public val excerpt: WpRenderedText = WpRenderedText(),
    public val categories: List<Int> = emptyList(),
    @Json(name = "_embedded") public val embedded: WpEmbeddedDto? = null,
)
