/*
 * Each emitted link is checked and, if usable, navigated to as an ArticleDetailRoute on the held
 * controller.
 */
package com.example.ui

import androidx.navigation.NavHostController
import com.example.navigation.ArticleDetailRoute
import com.example.notifications.NotificationDeepLink
import kotlinx.coroutines.flow.FlowCollector

// This class collects notification deep links and navigates
internal class DeepLinkNavigator(
    private val navController: NavHostController
) : FlowCollector<NotificationDeepLink> {
    override suspend fun emit(value: NotificationDeepLink) {
        // Needs a positive id or nonblank URL; a null id with nonblank URL navigates using id -1
        // and empty missing strings.
        if ((value.articleId ?: -1) > 0 || !value.articleUrl.isNullOrBlank()) {
            navController.navigate(ArticleDetailRoute(value.articleId ?: -1, value.articleUrl.orEmpty(), value.title.orEmpty()))
        }
    }
}
