// Stand-in for Firebase Auth (not served here; sign-in is not rebuilt): one process-wide FirebaseAuth
// holding the current user. Signing in with a Google credential decodes the ID token's JWT payload
// (sub, email, name, picture; no signature check) into a FirebaseUser with uid "google:<sub>".
// Auth state listeners are told when added, on sign-in and on sign-out.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        // The listener is called at once on the caller's thread here, while Firebase delivers
        // these calls on the main thread.
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val user = userFromGoogleIdToken(credential.idToken ?: throw FirebaseException("The credential holds no ID token"))
        changeUser(user)
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e as? FirebaseException ?: FirebaseException("Invalid Google ID token: ${e.message}", e))
    }

    fun signOut() = changeUser(null)

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun userFromGoogleIdToken(idToken: String): FirebaseUser {
        val parts = idToken.split('.')
        require(parts.size == 3) { "not a JWT" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        val sub = claims.optString("sub").ifBlank { throw IllegalArgumentException("no sub claim") }
        fun claim(name: String) = claims.optString(name).ifBlank { null }
        val email = claim("email")
        val photo = claim("picture")?.let(Uri::parse)
        val google = ProviderUserInfo(GoogleAuthProvider.PROVIDER_ID, email)
        // Real Firebase assigns a generated uid rather than building one from the Google sub.
        return FirebaseUser("google:$sub", email, claim("name"), photo, claims.optBoolean("email_verified", email != null), listOf(google))
    }

    companion object {
        /**
         * The signed-in user lives only in this object for the life of the process. Real Firebase
         * Auth also keeps the user across app restarts.
         */
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

interface UserInfo {
    val providerId: String
    val email: String?
}

private class ProviderUserInfo(override val providerId: String, override val email: String?) : UserInfo

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    val isEmailVerified: Boolean,
    val providerData: List<UserInfo>,
) {
    val tenantId: String? get() = null
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, @Suppress("UNUSED_PARAMETER") accessToken: String?) = AuthCredential(idToken)
}
