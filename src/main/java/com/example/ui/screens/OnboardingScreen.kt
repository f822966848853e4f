/*
 * Runs the first-launch walkthrough: three swipeable pages of image, title and text, a dot
 * indicator, the language chips and a bottom button. The page list is rebuilt from the current
 * strings, but the pager keeps its position in its own state. Switching language therefore
 * relabels the pages without jumping back to the first. The bottom button advances one page at a
 * time and becomes Get started on the last page. That button and Skip both call onFinish.
 */
package com.example.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.util.AppLanguage
import com.example.util.LocalAppStrings
import kotlinx.coroutines.launch

/**
 * Lint checks that imageRes receives a drawable resource id at call sites.
 */
private data class OnboardingPageData(
    @DrawableRes val imageRes: Int,
    val title: String,
    val description: String
)

// First-run pages with the language choice; Skip or Get started calls onFinish.
@Composable
fun OnboardingScreen(language: AppLanguage, onLanguageChange: (AppLanguage) -> Unit, onFinish: () -> Unit) {
    val strings = LocalAppStrings.current
    // Rebuilt when the strings change, so the pages follow the chosen language.
    val pages = remember(strings) {
        listOf(
            OnboardingPageData(R.drawable.img_onboarding_study, strings.onboardingTitle1, strings.onboardingDesc1),
            OnboardingPageData(R.drawable.img_onboarding_career, strings.onboardingTitle2, strings.onboardingDesc2),
            OnboardingPageData(R.drawable.img_welcome_banner, strings.onboardingTitle3, strings.onboardingDesc3),
        )
    }
    /**
     * The page-count lambda reads pages.size, which is 3 in every language.
     */
    val pagerState = rememberPagerState { pages.size }
    /**
     * Needed because animateScrollToPage is a suspend function and cannot run directly in a click
     * handler.
     */
    val scope = rememberCoroutineScope()
    /**
     * Recomputed on each recomposition from the current page. With 3 pages it is true only at
     * index 2.
     */
    val isLastPage = pagerState.currentPage == pages.lastIndex

    /**
     * The background comes before safeDrawingPadding, so it fills behind the system bars while the
     * content stays inside them.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .testTag("onboarding_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Skip sits at the top end and finishes onboarding from any page.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            TextButton(onClick = onFinish, modifier = Modifier.testTag("onboarding_skip")) { Text(strings.skip) }
        }
        // weight(1f) gives the pager all the height left after the Skip button, the dots, the
        // language row and the bottom button.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("onboarding_pager"),
        ) { index ->
            val page = pages[index]
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Fit keeps the whole illustration visible inside the 240 dp tall area, which is
                // clipped to rounded corners.
                Image(
                    painter = painterResource(page.imageRes),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(24.dp)),
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    text = page.title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = page.description,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One dot per page. The current dot widens to a 24 dp pill in primary colour, and the
            // others are 8 dp circles in outlineVariant.
            pages.indices.forEach { index ->
                val active = index == pagerState.currentPage
                Box(
                    Modifier
                        .size(width = if (active) 24.dp else 8.dp, height = 8.dp)
                        .clip(CircleShape)
                        .background(if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
                )
            }
        }
        Text(strings.chooseLanguage, style = MaterialTheme.typography.titleSmall)
        // The same chip row as the sign-in screen, tagged onboarding_language_ plus each language
        // code.
        LanguageChoiceRow(language, onLanguageChange, tagPrefix = "onboarding_language_")
        Spacer(Modifier.height(16.dp))
        // On the last page, Get started calling onFinish replaces the Next button.
        if (isLastPage) {
            Button(onClick = onFinish, modifier = Modifier.fillMaxWidth().height(52.dp).testTag("onboarding_finish")) {
                Text(strings.getStarted)
            }
        } else {
            // Scrolls one page forward with animation. Because isLastPage is false here,
            // currentPage + 1 is still a page index.
            Button(
                onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("onboarding_next"),
            ) {
                Text(strings.next)
            }
        }
    }
}
