/*
 * Mirrors a signed-in user's profile, preferences and article bookmarks into Firestore, under
 * users/{uid} and its bookmarks subcollection, and streams them back as flows. Every public method
 * first resolves the current uid through requireUserId and refuses to act when it differs from the
 * uid the caller passed. Each write trims and caps every field, then reads the document once to
 * choose between an update and a full set that adds creation fields. Each write turns any
 * non-cancellation exception into a failed Result after passing it to handleFirestoreError with a
 * path string. Bookmark documents are keyed by bookmarkDocumentId, so upsert and delete of the
 * same article reach the same document.
 */
package com.example.data.firebase

import android.content.Context
import com.example.R
import com.example.data.model.Article
import com.example.util.AppLanguage
import com.example.util.FontScaleOption
import com.example.util.ThemeMode
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * The repository keeps no per-user state; the uid is read from auth on every call, so a sign-out
 * or account switch takes effect at the next call.
 */
class FirestoreSyncRepository(
    private val db: FirebaseFirestore,
    internal val auth: FirebaseAuth = Firebase.auth
) {
    /**
     * Builds the repository for a named Firestore database whose id comes from a string resource,
     * read through the application context; auth keeps its default.
     */
    constructor(context: Context) : this(
        db = FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id))
    )

    fun observeUserProfile(userId: String): Flow<UserProfile> = flow {
        // The uid check runs inside the flow body when collection starts, before emitAll, so a
        // mismatch or signed-out state is thrown straight to the collector rather than reaching
        // the catch below, which covers only the snapshot stream.
        val currentUid = requireUserId()
        if (currentUid != userId) {
            throw IllegalStateException("Signed-in user does not match requested profile UID.")
        }
        val path = "users/$currentUid"
        emitAll(
            db.collection("users").document(currentUid)
                .snapshots()
                .map { snapshot ->
                    snapshot.toObject(UserProfile::class.java)?.apply {
                        // The id comes from the document key, not the stored fields; when toObject
                        // yields null, the elvis branch emits a default UserProfile so collectors
                        // still receive a value.
                        this.id = snapshot.id
                    } ?: UserProfile()
                }
                .catch { error -> UserProfileErrorHandler(this@FirestoreSyncRepository, currentUid, path).handle(error) }
        )
    }

    fun observeCloudBookmarks(userId: String): Flow<List<CloudBookmark>> = flow {
        val currentUid = requireUserId()
        if (currentUid != userId) {
            throw IllegalStateException("Signed-in user does not match requested bookmarks UID.")
        }
        val path = "users/$currentUid/bookmarks"
        // Each snapshot re-emits the whole bookmark list; documents that fail to map to
        // CloudBookmark are dropped by mapNotNull, and each remaining bookmark's id is replaced by
        // its document key, such as article_42.
        emitAll(
            db.collection("users").document(currentUid)
                .collection("bookmarks")
                .snapshots()
                .map { snapshot ->
                    snapshot.documents.mapNotNull { doc ->
                        doc.toObject(CloudBookmark::class.java)?.copy(id = doc.id)
                    }
                }
                .catch { error -> CloudBookmarksErrorHandler(this@FirestoreSyncRepository, currentUid, path).handle(error) }
        )
    }

    suspend fun syncUserProfile(
        userId: String,
        displayName: String,
        email: String?,
        photoUrl: String?,
        language: AppLanguage,
        themeMode: ThemeMode,
        fontScale: FontScaleOption
    ): Result<Unit> {
        val path = "users/$userId"
        return try {
            val currentUid = requireUserId()
            if (currentUid != userId) {
                throw IllegalStateException("Signed-in user changed; refusing cross-user write.")
            }
            // Trim first, then cap: a 150-character name keeps its first 100, and a name of only
            // spaces becomes the fallback. Email and photo URL instead become null when blank, and
            // null values are left out of the maps below.
            val safeDisplayName = displayName.trim().take(100).ifBlank { "Science Master Student" }
            val safeEmail = email?.trim()?.take(200)?.takeIf { it.isNotBlank() }
            val safePhotoUrl = photoUrl?.trim()?.take(500)?.takeIf { it.isNotBlank() }
            val userDocRef = db.collection("users").document(currentUid)
            val snap = userDocRef.get().await()
            // update fails on a document that does not exist, so the read decides the branch. On
            // update, an absent email or photo leaves the stored value untouched, and userId and
            // createdAt stay as first written.
            if (snap.exists()) {
                userDocRef.update(
                    buildMap<String, Any> {
                        put("displayName", safeDisplayName)
                        safeEmail?.let { put("email", it) }
                        safePhotoUrl?.let { put("photoUrl", it) }
                        put("language", language.name)
                        put("themeMode", themeMode.name)
                        put("fontScale", fontScale.name)
                        put("updatedAt", FieldValue.serverTimestamp())
                    }
                ).await()
            } else {
                // The create path adds userId and createdAt; both timestamps are assigned by the
                // server, so they follow the server clock, not the device.
                userDocRef.set(
                    buildMap<String, Any> {
                        put("userId", currentUid)
                        put("displayName", safeDisplayName)
                        safeEmail?.let { put("email", it) }
                        safePhotoUrl?.let { put("photoUrl", it) }
                        put("language", language.name)
                        put("themeMode", themeMode.name)
                        put("fontScale", fontScale.name)
                        put("createdAt", FieldValue.serverTimestamp())
                        put("updatedAt", FieldValue.serverTimestamp())
                    }
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    suspend fun syncUserPreferences(
        userId: String,
        language: AppLanguage,
        themeMode: ThemeMode,
        fontScale: FontScaleOption
    ): Result<Unit> {
        val path = "users/$userId"
        return try {
            val currentUid = requireUserId()
            if (currentUid != userId) {
                throw IllegalStateException("Signed-in user changed; refusing cross-user write.")
            }
            val userDocRef = db.collection("users").document(currentUid)
            val snap = userDocRef.get().await()
            // When no profile exists yet, an update would fail on the missing document, so this
            // delegates to syncUserProfile, which repeats the uid check and the read and then
            // creates the document; its Result is returned as is, failures included.
            if (!snap.exists()) {
                // No profile yet: create it from the signed-in account together with the preferences.
                val user = auth.currentUser
                return syncUserProfile(
                    userId = currentUid,
                    displayName = user?.displayName ?: "Science Master Student",
                    email = user?.email,
                    photoUrl = user?.photoUrl?.toString(),
                    language = language,
                    themeMode = themeMode,
                    fontScale = fontScale
                )
            }

            // Only the three preference fields and updatedAt change; name, email and photo are
            // left as stored.
            userDocRef.update(
                mapOf(
                    "language" to language.name,
                    "themeMode" to themeMode.name,
                    "fontScale" to fontScale.name,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun upsertBookmark(userId: String, article: Article): Result<Unit> {
        // The id and path are built before the try, from the requested userId, so the path passed
        // to the error handler names the requested user even when the uid check fails.
        val docId = bookmarkDocumentId(article.id)
        val path = "users/$userId/bookmarks/$docId"
        return try {
            val currentUid = requireUserId()
            if (currentUid != userId) {
                throw IllegalStateException("Signed-in user changed; refusing cross-user write.")
            }
            // A non-positive id throws IllegalArgumentException, which is caught below and
            // returned as a failure; the document id has already been formed by then, for example
            // article_0.
            require(article.id > 0) { "Article ID must be positive." }

            val safeTitle = article.title.trim().take(300).ifBlank { "Science Master Article" }
            val safeExcerpt = article.excerpt.trim().take(1_000)
            // A blank link falls back to one built from the article id. An empty excerpt, date,
            // category or author is stored as an empty string, while a blank image URL is left
            // out.
            val safeLink = article.link.trim().take(500).ifBlank { "https://articles.example/?p=${article.id}" }
            val safeImage = article.featuredImageUrl?.trim()?.take(500)?.takeIf { it.isNotBlank() }
            val safeDate = article.formattedDate.trim().take(64)
            // Only the first category name is kept; an empty list gives an empty string.
            val safeCategory = article.categoryNames.firstOrNull().orEmpty().trim().take(100)
            val safeAuthor = article.authorName.trim().take(100)
            // Read time is clamped, so 0 becomes 1 and 500 becomes 180.
            val safeReadMinutes = article.readMinutes.coerceIn(1, 180)

            val bookmarkRef = db.collection("users")
                .document(currentUid)
                .collection("bookmarks")
                .document(docId)

            val snap = bookmarkRef.get().await()
            if (snap.exists()) {
                // Updating leaves userId, articleId and createdAt as first written; a bookmark
                // saved earlier with an image keeps it when the new article has none.
                bookmarkRef.update(
                    buildMap<String, Any> {
                        put("title", safeTitle)
                        put("excerpt", safeExcerpt)
                        put("link", safeLink)
                        safeImage?.let { put("featuredImageUrl", it) }
                        put("formattedDate", safeDate)
                        put("categoryName", safeCategory)
                        put("authorName", safeAuthor)
                        put("readMinutes", safeReadMinutes)
                        put("updatedAt", FieldValue.serverTimestamp())
                    }
                ).await()
            } else {
                bookmarkRef.set(
                    buildMap<String, Any> {
                        put("userId", currentUid)
                        // The id is widened to Long before it is stored.
                        put("articleId", article.id.toLong())
                        put("title", safeTitle)
                        put("excerpt", safeExcerpt)
                        put("link", safeLink)
                        safeImage?.let { put("featuredImageUrl", it) }
                        put("formattedDate", safeDate)
                        put("categoryName", safeCategory)
                        put("authorName", safeAuthor)
                        put("readMinutes", safeReadMinutes)
                        put("createdAt", FieldValue.serverTimestamp())
                        put("updatedAt", FieldValue.serverTimestamp())
                    }
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteBookmark(userId: String, articleId: Int): Result<Unit> {
        val docId = bookmarkDocumentId(articleId)
        val path = "users/$userId/bookmarks/$docId"
        return try {
            val currentUid = requireUserId()
            if (currentUid != userId) {
                throw IllegalStateException("Signed-in user changed; refusing cross-user delete.")
            }
            require(articleId > 0) { "Article ID must be positive." }
            // Firestore's delete also succeeds when the document does not exist, so deleting an
            // article that was never bookmarked returns success.
            db.collection("users")
                .document(currentUid)
                .collection("bookmarks")
                .document(docId)
                .delete()
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /**
     * A null user, a null uid or a blank uid all throw IllegalStateException. Inside the suspend
     * methods this becomes a failed Result, and inside the flows it reaches the collector.
     */
    private fun requireUserId(): String {
        return auth.currentUser?.uid?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("User must be signed in with Google before accessing Firestore.")
    }

    companion object {
        /**
         * The document key depends only on the article id, so 42 always maps to article_42 and
         * repeated upserts of that article update one document.
         */
        fun bookmarkDocumentId(articleId: Int): String = "article_$articleId"
    }
}
