package com.example.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.example.data.model.WebPageInfo
import com.example.navigation.PdfViewerRoute
import com.example.navigation.WebFallbackRoute
import com.example.ui.screens.AboutScienceMasterScreen
import com.example.ui.screens.WebFallbackScreen
import com.example.ui.viewmodel.MainViewModel
import com.example.util.AppStrings
import com.google.firebase.auth.FirebaseUser

// Navigation helpers and composable destinations of the app's authenticated graph:
// cache clearing, the privacy and disclaimer links, and the about and web fallback screens.
private fun clearMainViewModelCache(viewModel: MainViewModel) {
    viewModel.clearCache()
}

private fun NavHostController.navigateToPrivacyPolicy(privacyPage: WebPageInfo?, strings: AppStrings) {
    // A null page falls back to a fixed address, so the link is never left without a target.
    val url = privacyPage?.link ?: "https://learning-portal.example/privacy-policy/"
    navigate(WebFallbackRoute(url, strings.privacyPolicy))
}

private fun NavHostController.navigateToDisclaimer(disclaimerPage: WebPageInfo?, strings: AppStrings) {
    // Same fallback rule as the privacy link, with the disclaimer title.
    val url = disclaimerPage?.link ?: "https://learning-portal.example/disclaimer/"
    navigate(WebFallbackRoute(url, strings.disclaimer))
}

@Composable
private fun AnimatedContentScope.AboutScienceMasterRoute(
    mainViewModel: MainViewModel,
    navController: NavHostController,
    backStackEntry: androidx.navigation.NavBackStackEntry
) {
                        // This runs during composition, so the lookup repeats on every
                        // recomposition of this destination.
                        val aboutPage = mainViewModel.findPageBySlugKeywords("about")
                        AboutScienceMasterScreen(
                            about = aboutPage,
                            onBack = { navController.popBackStack() },
                            onNavigateToWebFallback = { url, title ->
                                navController.navigate(WebFallbackRoute(url, title))
                            }
                        )
}

@Composable
private fun AnimatedContentScope.WebFallbackDestination(
    navController: NavHostController,
    backStackEntry: androidx.navigation.NavBackStackEntry
) {
                        // Arguments are decoded from the type-safe route pushed by
                        // navigate(WebFallbackRoute(...)). This only works on an entry registered
                        // for that route type.
                        val args = backStackEntry.toRoute<WebFallbackRoute>()
                        WebFallbackScreen(
                            originalUrl = args.url,
                            title = args.title,
                            onBack = { navController.popBackStack() },
                            onNavigateToPdf = { pdfUrl, pdfTitle ->
                                navController.navigate(PdfViewerRoute(pdfUrl, pdfTitle))
                            }
                        )
}
