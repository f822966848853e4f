/*
 * Resolves a post link to an Article: it treats the last path segment as the slug and asks the API
 * for the post with that slug. Every failure ends up as a failed Result.
 */
package com.example.data.repository

import com.example.data.model.Article

internal suspend fun fetchArticleBySlug(url: String, repository: ScienceMasterRepository): Result<Article> =
    runCatching {
        // e.g. ".../my-post/" and ".../my-post?x=1" both give "my-post"; a bare slug passes
        // through.
        val slug = url.trimEnd('/').substringAfterLast('/').substringBefore('?')
        if (slug.isBlank()) error("Invalid article URL")

        val r = repository.api.getPostsBySlug(slug)
        // An empty or missing body counts as not found. Of several matches, only the first is
        // converted.
        if (!r.isSuccessful) error("HTTP ${r.code()}")
        (r.body() ?: emptyList()).firstOrNull()?.let { repository.toArticle(it) } ?: error("Article not found")
    }
