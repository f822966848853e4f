/*
 * Combines local and cloud bookmarks into one list: local articles come first in their own order,
 * then cloud ones whose ids are not local. A non-Success cloud state adds nothing.
 */
package com.example.ui.viewmodel

import com.example.data.firebase.CloudBookmark
import com.example.data.model.Article
import com.example.data.model.UiState

internal suspend fun mergeBookmarks(
    localList: List<Article>,
    cloudState: UiState<List<CloudBookmark>>,
): List<Article> {
    val localById = localList.associateBy { it.id }
    val cloudArticles = (cloudState as? UiState.Success)?.data.orEmpty()
        .map(CloudBookmark::toArticle)
    val merged = linkedMapOf<Int, Article>()

    for (localArticle in localList) {
        merged[localArticle.id] = localArticle
    }
    for (cloudArticle in cloudArticles) {
        // Local wins on id clashes. For example, local [1, 2] with cloud [2, 3] gives [1, local 2,
        // 3].
        if (cloudArticle.id !in localById) {
            merged[cloudArticle.id] = cloudArticle
        }
    }
    return merged.values.toList()
}
