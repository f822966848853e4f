/*
 * States of a PDF screen: download progress, rendered page bitmaps with their file, or an error.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap
import java.io.File

sealed interface PdfUiState {
    data class Downloading(val progress: Float) : PdfUiState
    data class Ready(val pages: List<Bitmap>, val file: File) : PdfUiState
    data class Error(val message: String) : PdfUiState
}
