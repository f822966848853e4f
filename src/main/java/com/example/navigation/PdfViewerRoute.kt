/*
 * Serializable route that carries a PDF URL and a title; the title defaults to "Study PDF" when
 * omitted.
 */
package com.example.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PdfViewerRoute(val pdfUrl: String, val title: String = "Study PDF")
