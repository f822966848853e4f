package com.example.data.firebase

import com.google.firebase.Timestamp
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/** The users/{uid} document; every property has a default for Firestore's no-argument mapping. */
@IgnoreExtraProperties
data class UserProfile(
    var id: String = "",
    var userId: String = "",
    var displayName: String = "",
    var email: String? = null,
    var photoUrl: String? = null,
    var language: String = "",
    var themeMode: String = "",
    var fontScale: String = "",
    @ServerTimestamp var createdAt: Timestamp? = null,
    @ServerTimestamp var updatedAt: Timestamp? = null
)
