// Stand-in for the Google account side of Credential Manager (play-services-auth, not rebuilt): an
// androidx.credentials CredentialProvider that androidx.credentials finds through the
// CREDENTIAL_PROVIDER_KEY meta-data of CredentialProviderMetadataHolder in the app manifest. It
// answers Google ID requests with one stand-in account ("Test Student", student@example.com,
// sub 1001) whose ID token is an unsigned JWT (alg "none") that the Firebase Auth stand-in decodes.
package com.example.stubs

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleAccountCredentialProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    /**
     * Always true here, whereas the Play services provider reports availability according to
     * whether Google Play services is present on the device.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // (serverClientId, nonce) of the first Google option in the request, if any.
        val google = request.credentialOptions.firstNotNullOfOrNull {
            when (it) {
                is GetGoogleIdOption -> it.serverClientId to it.nonce
                is GetSignInWithGoogleOption -> it.serverClientId to it.nonce
                else -> null
            }
        }
        executor.execute {
            when {
                cancellationSignal?.isCanceled == true -> callback.onError(GetCredentialCancellationException("Sign-in was cancelled"))
                google == null -> callback.onError(NoCredentialException("No Google account credential was requested"))
                else -> callback.onResult(GetCredentialResponse(standInAccount(google.first, google.second)))
            }
        }
    }

    /**
     * Every create request fails here, whereas the Play services provider can save passwords and
     * passkeys.
     */
    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialNoCreateOptionException("The Google account stand-in stores no credentials")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    /** A GoogleIdTokenCredential is a CustomCredential of type TYPE_GOOGLE_ID_TOKEN_CREDENTIAL. */
    private fun standInAccount(audience: String, nonce: String?): GoogleIdTokenCredential {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com").put("aud", audience).put("sub", "1001")
            .put("email", EMAIL).put("email_verified", true).put("name", NAME)
            .put("given_name", "Test").put("family_name", "Student").put("picture", PICTURE)
            .put("iat", now).put("exp", now + 3600)
        nonce?.let { claims.put("nonce", it) }
        fun b64(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val idToken = b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(claims.toString()) + "."
        return GoogleIdTokenCredential.Builder()
            .setId(EMAIL).setIdToken(idToken).setDisplayName(NAME)
            .setGivenName("Test").setFamilyName("Student").setProfilePictureUri(Uri.parse(PICTURE))
            .build()
    }

    private companion object {
        const val EMAIL = "student@example.com"
        const val NAME = "Test Student"
        const val PICTURE = "https://example.com/avatars/test-student.png"
    }
}

/** The manifest <service> whose meta-data names the provider; it is never bound. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
