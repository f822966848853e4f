/*
 * Serves categories from the repository's in-memory cache unless a refresh is forced or the cache
 * is empty. Otherwise it fetches from the API, passes names through HtmlUtils.decodeHtml and
 * replaces the cache.
 */
package com.example.data.repository

import com.example.data.model.CategoryInfo
import com.example.util.HtmlUtils

internal suspend fun fetchCategories(forceRefresh: Boolean, repository: ScienceMasterRepository): Result<List<CategoryInfo>> {
        if (!forceRefresh && repository.cachedCategories.isNotEmpty()) {
            return Result.success(repository.cachedCategories)
        }
        return runCatching {
            val r = repository.api.getCategories()
            // A non-success status throws inside runCatching, so the caller gets a failed Result
            // and the cache stays unchanged.
            if (!r.isSuccessful) error("HTTP ${r.code()}")
            (r.body() ?: emptyList())
                .map {
                    CategoryInfo(
                        id = it.id,
                        name = HtmlUtils.decodeHtml(it.name),
                        slug = it.slug,
                        postCount = it.count,
                        link = it.link,
                    )
                }
                .also { repository.cachedCategories = it }
        }
    }
