package com.example.data.firebase

/** The kind of Firestore operation that failed, as written into the error report. */
enum class OperationType(val value: String) {
    LIST("list"),
    GET("get"),
    WRITE("write"),
    UPDATE("update"),
    DELETE("delete")
}
