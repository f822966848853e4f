/*
 * Shows the sign-in screen and runs a two-step login. A Google ID token is fetched through
 * Credential Manager, then exchanged for a Firebase Auth session, and onSignInSuccess is called
 * only after both steps succeed. The local signingIn and errorMessage states drive the button, its
 * spinner and the red error text, so the UI follows each attempt from start to failure or success.
 * The language chips are shared with onboarding through LanguageChoiceRow. It draws one chip per
 * AppLanguage and reports taps to the caller without storing a choice itself.
 */
package com.example.ui.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.example.R
import com.example.util.AppLanguage
import com.example.util.LocalAppStrings
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// Sign-in screen: Google account through Credential Manager, then Firebase Auth.
@Composable
fun AuthScreen(
    currentLanguage: AppLanguage,
    onLanguageSelected: (AppLanguage) -> Unit,
    onSignInSuccess: () -> Unit,
) {
    // Strings come from a composition local, so a language change above this screen recomposes
    // every text here without any new parameters.
    val strings = LocalAppStrings.current
    val context = LocalContext.current
    // The scope is tied to this composable, so a sign-in coroutine still running is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Both states use remember, not rememberSaveable, so they are not kept in saved instance
    // state.
    var signingIn by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Runs one sign-in attempt. The button is disabled while signingIn is true, so a second tap
    // cannot start a parallel request.
    fun signIn() {
        signingIn = true
        // Clearing the old message first means a retry never shows the previous failure next to
        // the spinner.
        errorMessage = null
        scope.launch {
            try {
                // setFilterByAuthorizedAccounts(false) lets the picker offer every Google account
                // on the device, not only accounts that already granted this app access. The ID
                // token is requested for the web client id read from resources.
                val option = GetGoogleIdOption.Builder()
                    .setServerClientId(context.getString(R.string.default_web_client_id))
                    .setFilterByAuthorizedAccounts(false)
                    .build()
                // getCredential suspends while the system account picker is shown. It throws
                // GetCredentialCancellationException if the user dismisses the picker.
                val credential = CredentialManager.create(context)
                    .getCredential(context, GetCredentialRequest(listOf(option)))
                    .credential
                // Any other credential makes check throw IllegalStateException. The generic catch
                // below turns it into "Sign-in failed: Unexpected credential type …".
                check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    "Unexpected credential type ${credential.type}"
                }
                // createFrom parses the credential's data bundle into a Google ID token
                // credential, and only its raw ID token string is used.
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                // No access token is passed (null). await suspends until the Firebase task
                // finishes and rethrows any failure, which lands in the generic catch.
                Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
                // Reached only when both Credential Manager and Firebase succeeded.
                onSignInSuccess()
            } catch (e: GetCredentialCancellationException) {
                // User dismissal is reported apart from real failures. This catch must stay above
                // the Exception catch, or it would never be chosen.
                errorMessage = "Sign-in cancelled"
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so that leaving the screen ends the coroutine
                // quietly instead of showing an error. Without this, the Exception catch below
                // would swallow it.
                throw e
            } catch (e: Exception) {
                // When e.message is null, the text reads "Sign-in failed: null".
                errorMessage = "Sign-in failed: ${e.message}"
            } finally {
                // Runs on every path, cancellation included, so the button is enabled again after
                // any outcome.
                signingIn = false
            }
        }
    }

    // The Surface gives the texts onBackground as their content colour, light or dark.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps content clear of system bars and cutouts, and verticalScroll
        // lets the whole form scroll on short screens. The 24 dp padding comes after the scroll
        // modifier, so it pads the content inside the scrollable area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .testTag("auth_screen"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo uses the app name as its content description, so screen readers announce
            // it.
            Image(
                painter = painterResource(R.drawable.img_app_logo),
                contentDescription = strings.appName,
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(22.dp)),
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = strings.authSignInTitle,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = strings.authSignInDesc,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // Three fixed feature rows, each an icon with a localised title and description.
            AuthFeatureRow(Icons.Filled.CloudSync, strings.authCloudBookmarkTitle, strings.authCloudBookmarkDesc)
            AuthFeatureRow(Icons.Filled.Devices, strings.authAccessAnywhereTitle, strings.authAccessAnywhereDesc)
            AuthFeatureRow(Icons.Filled.Security, strings.authSecureTitle, strings.authSecureDesc)
            Spacer(Modifier.height(16.dp))
            Text(strings.chooseLanguage, style = MaterialTheme.typography.titleSmall)
            // Chip tags become auth_language_ plus each language code, for UI tests.
            LanguageChoiceRow(currentLanguage, onLanguageSelected, tagPrefix = "auth_language_")
            Spacer(Modifier.height(16.dp))
            // The error text appears only while errorMessage is non-null, directly above the
            // button.
            errorMessage?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 12.dp).testTag("auth_error"),
                )
            }
            // Disabled during an attempt. Its content swaps between a small spinner with the
            // signing-in label and the login icon with the Google label.
            Button(
                onClick = { signIn() },
                enabled = !signingIn,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("auth_google_sign_in"),
            ) {
                if (signingIn) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Filled.Login, contentDescription = null)
                }
                Spacer(Modifier.width(10.dp))
                Text(if (signingIn) strings.authSigningIn else strings.authSignInWithGoogle)
            }
        }
    }
}

@Composable
private fun AuthFeatureRow(icon: ImageVector, title: String, description: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon sits in a 44 dp circle on primaryContainer, tinted primary. It has no
        // description because the title beside it carries the meaning.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// One chip per language; each tagged tagPrefix + language code (e.g. "auth_language_bn").
@Composable
internal fun LanguageChoiceRow(selected: AppLanguage, onSelect: (AppLanguage) -> Unit, tagPrefix: String) {
    // Chips are centred as a group with 12 dp gaps between them.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally), modifier = Modifier.fillMaxWidth()) {
        // Chips follow AppLanguage.entries order, and the chip equal to selected is shown checked.
        // Tapping any chip, even the checked one, calls onSelect.
        AppLanguage.entries.forEach { language ->
            FilterChip(
                selected = language == selected,
                onClick = { onSelect(language) },
                label = { Text(language.displayName) },
                modifier = Modifier.testTag(tagPrefix + language.code),
            )
        }
    }
}
