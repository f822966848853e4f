/*
 * Binds an activity and nav controller into an (Article) -> Unit, so each call forwards its
 * article to openArticle.
 */
package com.example.ui

import android.app.Activity
import androidx.navigation.NavHostController
import com.example.data.model.Article

internal class ArticleOpener(
    private val activity: Activity,
    private val navController: NavHostController
) : (Article) -> Unit {
    override fun invoke(article: Article) {
        openArticle(activity, navController, article)
    }
}
