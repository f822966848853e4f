/*
 * Downloads a PDF through the repository, renders its first pages into bitmaps and publishes
 * download progress, the finished pages or an error as a StateFlow of PdfUiState. loadPdf runs
 * download and then rendering in one viewModelScope job, and rendering moves onto the IO
 * dispatcher. A failure in either stage becomes an Error state, with a fallback message when the
 * exception has none. Bitmaps live only in the Ready state and are recycled in onCleared.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ScienceMasterRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PdfViewerViewModel(
    private val repository: ScienceMasterRepository
) : ViewModel() {

    /**
     * Holds the most recently requested URL, even if its load failed.
     */
    private var loadedUrl: String? = null
    private var loadJob: Job? = null
    /**
     * Starts as Downloading(0f), so observers see a loading state before loadPdf runs.
     */
    private val _uiState = MutableStateFlow<PdfUiState>(PdfUiState.Downloading(0f))
    val uiState: StateFlow<PdfUiState> = _uiState.asStateFlow()

    fun loadPdf(pdfUrl: String) {
        // Reload is skipped only when this URL is already Ready. The same URL while downloading or
        // after an Error starts a new download, which replaces the one in flight.
        if (loadedUrl == pdfUrl && _uiState.value is PdfUiState.Ready) return
        loadedUrl = pdfUrl

        // Cancels the previous load before starting a new one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = PdfUiState.Downloading(0f)
            repository.downloadPdfToCache(pdfUrl) { progress ->
                // A replaced load's download may still run on; its progress is no longer shown.
                if (isActive) _uiState.value = PdfUiState.Downloading(progress)
            }.onSuccess { file ->
                renderPdfPages(file).onSuccess { pages ->
                    _uiState.value = PdfUiState.Ready(pages, file)
                }.onFailure { error ->
                    _uiState.value = PdfUiState.Error(error.message ?: "Unable to render PDF")
                }
            }.onFailure { error ->
                _uiState.value = PdfUiState.Error(error.message ?: "Failed to download PDF")
            }
        }
    }

    // Renders at most 35 pages, each scaled to a width of 1080 px on a white background.
    private suspend fun renderPdfPages(file: File): Result<List<Bitmap>> = withContext(Dispatchers.IO) {
        // Turns any exception from opening, rendering or the empty check into a failed Result,
        // which loadPdf maps to Error.
        runCatching {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    val pages = mutableListOf<Bitmap>()
                    val maxPages = renderer.pageCount.coerceAtMost(35)
                    repeat(maxPages) { index ->
                        renderer.openPage(index).use { page ->
                            val targetWidth = 1080
                            // Clamping the width to 1 avoids dividing by zero. For example, a
                            // 612×792 page gives a scale of about 1.765 and a height of 1397.
                            val scale = targetWidth.toFloat() / page.width.coerceAtLeast(1)
                            val targetHeight = (page.height * scale).toInt().coerceAtLeast(1)
                            val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
                            // A new ARGB_8888 bitmap is transparent, so unpainted page areas would
                            // otherwise show through.
                            Canvas(bitmap).drawColor(android.graphics.Color.WHITE)
                            // Passing null for clip and transform scales the whole page to fill
                            // the bitmap.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            pages += bitmap
                        }
                    }
                    // A document with zero pages fails here instead of yielding an empty Ready
                    // list.
                    check(pages.isNotEmpty()) { "PDF has no readable pages" }
                    pages
                }
            }
        }
    }

    override fun onCleared() {
        // Only Ready holds bitmaps, so other states have nothing to recycle.
        val ready = _uiState.value as? PdfUiState.Ready
        ready?.pages?.forEach { bitmap -> if (!bitmap.isRecycled) bitmap.recycle() }
        super.onCleared()
    }

    class Factory(private val repository: ScienceMasterRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, and every requested class gets this view model.
            return PdfViewerViewModel(repository) as T
        }
    }
}
