package com.example.ui

import com.example.ui.viewmodel.FeedViewModel

// Loads the home feed
internal suspend fun loadHomeFeed(
    homeFeedViewModel: FeedViewModel
) {
    // The feed key is fixed here; callers cannot pick another one.
    homeFeedViewModel.ensureLoaded("home_latest")
}
