/*
 * Serializable titled link, with a flag marking direct PDF URLs.
 */
package com.example.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PdfAttachment(
    val title: String,
    val url: String,
    val isDirectPdf: Boolean
)
