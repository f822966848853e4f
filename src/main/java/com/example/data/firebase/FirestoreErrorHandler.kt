/*
 * Turns a Firestore failure into one JSON string with the error text, the operation, the document
 * path and the signed-in user's details. It logs that string at error level and returns it.
 */
package com.example.data.firebase

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlin.sequences.generateSequence
import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Walks the cause chain starting from the exception itself. The first
    // FirebaseFirestoreException wins; failing that, the first link that is not a
    // CancellationException; failing that, the original exception.
    val rootError = generateSequence(exception, Throwable::cause)
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception, Throwable::cause)
            .firstOrNull { it !is CancellationException }
        ?: exception

    // If the auth lookup throws, currentUser is null. JSONObject.put with a null value drops the
    // key, so the report is still built without user fields.
    val currentUser = runCatching { Firebase.auth.currentUser }.getOrNull()
    val authInfo = JSONObject().apply {
        put("userId", currentUser?.uid)
        put("email", currentUser?.email)
        put("emailVerified", currentUser?.isEmailVerified)
        put("tenantId", currentUser?.tenantId)
        // With no user, this is an empty array.
        put("providerInfo", JSONArray(
            currentUser?.providerData?.map { info ->
                JSONObject().apply {
                    put("providerId", info.providerId)
                    put("email", info.email)
                }
            } ?: emptyList<JSONObject>()
        ))
    }

    val info = JSONObject().apply {
        // Falls back to toString when the message is null, so the error field is never left empty.
        put("error", rootError.message ?: rootError.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", authInfo)
    }

    // Callers receive exactly the string that is logged.
    val jsonString = info.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}
