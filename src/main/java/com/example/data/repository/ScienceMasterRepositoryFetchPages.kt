/*
 * Loads pages through the repository's API, turns each DTO into WebPageInfo with an HTML-decoded
 * title, and stores the list in the repository's cachedPages. Later calls reuse that cache unless
 * forceRefresh is set; any failure comes back as a failed Result.
 */
package com.example.data.repository

import com.example.data.model.WebPageInfo
import com.example.util.HtmlUtils

suspend fun fetchPages(repository: ScienceMasterRepository, forceRefresh: Boolean): Result<List<WebPageInfo>> {
    // An empty cache always causes a fetch, so an empty list from the server is fetched again on
    // the next call.
    if (!forceRefresh && repository.cachedPages.isNotEmpty()) {
        return Result.success(repository.cachedPages)
    }

    return try {
        val response = repository.api.getPages()
        if (!response.isSuccessful) return Result.failure(IllegalStateException("HTTP ${response.code()}"))

        val body = response.body() ?: emptyList()
        val mapped = body.map { dto ->
            WebPageInfo(
                id = dto.id,
                title = HtmlUtils.decodeHtml(dto.title.rendered),
                slug = dto.slug,
                link = dto.link,
                contentHtml = dto.content.rendered,
            )
        }
        repository.cachedPages = mapped
        Result.success(mapped)
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
