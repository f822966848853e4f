/*
 * Fetches one page of posts, optionally filtered by categories and trimmed search text, and maps
 * each through the repository's toArticle. Paging comes from the X-WP-TotalPages header, and a
 * missing or non-numeric header counts as one page.
 */
package com.example.data.repository

suspend fun fetchPosts(
    categoryIds: List<Int>?,
    searchQuery: String?,
    repository: ScienceMasterRepository,
    page: Int,
    perPage: Int,
): Result<PagedArticlesResult> {
    // A null or empty list sends no filter, while [3, 7] is sent as "3,7".
    val categories = categoryIds?.takeIf { it.isNotEmpty() }?.joinToString(",")
    val normalizedQuery = searchQuery?.trim()?.takeIf { it.isNotEmpty() }

    return try {
        val response = repository.api.getPosts(
            page = page,
            perPage = perPage,
            categories = categories,
            search = normalizedQuery,
        )
        if (!response.isSuccessful) return Result.failure(IllegalStateException("HTTP ${response.code()}"))

        val totalPages = response.headers()["X-WP-TotalPages"]?.toIntOrNull() ?: 1
        val list = response.body() ?: emptyList()
        val mapped = list.map { with(repository) { it.toArticle() } }
        // For example, page 2 of 3 with posts gives hasMore true, while page 3 of 3 or an empty
        // page gives false.
        Result.success(
            PagedArticlesResult(
                articles = mapped,
                totalPages = totalPages,
                hasMore = page < totalPages && mapped.isNotEmpty(),
            )
        )
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
