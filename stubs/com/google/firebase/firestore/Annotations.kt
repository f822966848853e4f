// Stand-in for Firebase Firestore (not served here): the mapping annotations and the error type
// the app uses. Read by the in-memory store in Firestore.kt.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

/** The property receives the document's id when a snapshot is mapped to an object. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class DocumentId

/** Marks a time the server sets: the app writes FieldValue.serverTimestamp() to it; read like any field. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class ServerTimestamp

/** Marker only: stored fields without a matching property are always ignored. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

class FirebaseFirestoreException(message: String) : FirebaseException(message)
