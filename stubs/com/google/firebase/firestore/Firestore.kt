// Stand-in for Firebase Firestore (not served here): an in-memory document store, one per database
// id and shared by every getInstance call for it. Documents are kept by path in a MutableStateFlow,
// so snapshots() flows emit the current state at once and again after each change. Writes resolve
// FieldValue.serverTimestamp() to Timestamp.now() and return already completed play-services Tasks;
// reads map stored fields onto the app's classes by reflection. No security rules, no offline state.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

private typealias Fields = Map<String, Any?>

class FirebaseFirestore private constructor() {
    internal val docs = MutableStateFlow<Map<String, Fields>>(emptyMap())
    private val lock = Any()

    fun collection(collectionPath: String) = CollectionReference(this, checkPath(collectionPath, document = false))

    /** Applies [change] to the stored fields at [path] (null = missing or delete) as one write. */
    internal fun write(path: String, change: (Fields?) -> Fields?): Task<Void> = try {
        synchronized(lock) {
            val next = docs.value.toMutableMap()
            change(next[path])?.let { next[path] = it } ?: next.remove(path)
            docs.value = next
        }
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore = instances.computeIfAbsent(database) { FirebaseFirestore() }
    }
}

class CollectionReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, checkPath("$path/$documentPath", document = true))
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    fun collection(collectionPath: String) = CollectionReference(firestore, checkPath("$path/$collectionPath", document = false))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.docs.value[path]))

    /** Replaces the whole document (creating it if missing). */
    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(path) { encodeFields(data) }

    /** Merges the given top-level fields; fails with NOT_FOUND when the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(path) { old ->
        old ?: throw FirebaseFirestoreException("No document to update: $path")
        old + encodeFields(data)
    }

    fun delete(): Task<Void> = firestore.write(path) { null }
}

class FieldValue private constructor() {
    companion object {
        /** Replaced by the time of the write (Timestamp.now()) when the write is applied. */
        @JvmStatic
        fun serverTimestamp() = FieldValue()
    }
}

class DocumentSnapshot internal constructor(reference: DocumentReference, private val fields: Fields?) {
    enum class ServerTimestampBehavior { ESTIMATE }

    val id: String = reference.path.substringAfterLast('/')
    fun exists() = fields != null
    operator fun get(field: String): Any? = fields?.get(field)

    /** Null when the document does not exist; [DocumentId] properties receive [id]. */
    fun <T : Any> toObject(valueType: Class<T>): T? = fields?.let { decodeObject(it, valueType, id) }

    /** Server timestamps are resolved at write time here, so every behaviour reads the same value. */
    fun <T : Any> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? = toObject(valueType)
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T : Any> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior): List<T> =
        documents.mapNotNull { it.toObject(clazz) }
}

/** The document now, then again after each change to it (missing documents give exists() == false). */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> =
    firestore.docs.map { it[path] }.distinctUntilChanged().map { DocumentSnapshot(this, it) }

/** The collection's direct documents ordered by id, now and again after each change among them. */
fun CollectionReference.snapshots(): Flow<QuerySnapshot> {
    val prefix = "$path/"
    return firestore.docs
        .map { all -> all.filterKeys { it.startsWith(prefix) && it.indexOf('/', prefix.length) < 0 }.toSortedMap() }
        .distinctUntilChanged()
        .map { docs -> QuerySnapshot(docs.map { (p, f) -> DocumentSnapshot(DocumentReference(firestore, p), f) }) }
}

private fun checkPath(path: String, document: Boolean): String {
    val segments = path.trim('/').split('/')
    require(segments.none { it.isBlank() } && (segments.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} path: $path"
    }
    return segments.joinToString("/")
}

// Writing: values are copied into Firestore's own types (Long, Double, Timestamp, maps, lists).
private fun encodeFields(data: Map<String, Any?>): Fields {
    val now = Timestamp.now()
    return data.mapValues { encode(it.value, now) }
}

private fun encode(v: Any?, now: Timestamp): Any? = when (v) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> v
    is FieldValue -> now
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is Enum<*> -> v.name
    is Map<*, *> -> v.entries.associate { (k, x) -> k.toString() to encode(x, now) }
    is Iterable<*> -> v.map { encode(it, now) }
    is Array<*> -> v.map { encode(it, now) }
    else -> throw IllegalArgumentException("Unsupported Firestore value type: ${v.javaClass.name}")
}

// Reading: no-arg constructor, then each field whose name is stored (through its setter if any).
private fun <T : Any> decodeObject(fields: Fields, type: Class<T>, docId: String?): T {
    val obj = try {
        type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    } catch (e: NoSuchMethodException) {
        throw IllegalArgumentException("${type.name} needs a no-argument constructor", e)
    }
    for (c in generateSequence<Class<*>>(type) { it.superclass }.takeWhile { it != Any::class.java }) {
        for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic) continue
            val value = when {
                docId != null && annotated(f, DocumentId::class.java) -> docId
                f.name in fields -> decode(fields[f.name], f.genericType) ?: if (f.type.isPrimitive) continue else null
                else -> continue
            }
            val setter = setterNames(f).firstNotNullOfOrNull { n ->
                c.declaredMethods.firstOrNull { it.name == n && it.parameterCount == 1 && it.parameterTypes[0] == f.type }
            }
            if (setter != null) setter.apply { isAccessible = true }.invoke(obj, value)
            else f.apply { isAccessible = true }.set(obj, value)
        }
    }
    return obj
}

private fun cap(s: String) = s.replaceFirstChar { it.uppercaseChar() }

private fun setterNames(f: Field) =
    listOfNotNull("set${cap(f.name)}", f.name.takeIf { it.length > 2 && it.startsWith("is") && it[2].isUpperCase() }?.let { "set${it.drop(2)}" })

/** The annotation on the field itself or on its Kotlin getter/setter (@get: / @set: use-site targets). */
private fun annotated(f: Field, annotation: Class<out Annotation>): Boolean =
    f.isAnnotationPresent(annotation) || f.declaringClass.declaredMethods.any {
        (it.name == "get${cap(f.name)}" || it.name == f.name || it.name in setterNames(f)) && it.isAnnotationPresent(annotation)
    }

private fun decode(v: Any?, type: Type): Any? {
    if (v == null) return null
    if (type is WildcardType) return decode(v, type.upperBounds[0])
    val raw = (type as? ParameterizedType)?.rawType as? Class<*> ?: type as? Class<*> ?: return v
    val args = (type as? ParameterizedType)?.actualTypeArguments
    fun num() = v as? Number ?: throw IllegalArgumentException("Cannot map ${v.javaClass.simpleName} to ${raw.simpleName}")
    return when {
        raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> num().toLong()
        raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> num().toInt()
        raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> num().toDouble()
        raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> num().toFloat()
        raw == Boolean::class.javaPrimitiveType -> v as Boolean
        raw == Timestamp::class.java && v is Date -> Timestamp(v)
        raw == Date::class.java && v is Timestamp -> v.toDate()
        raw.isEnum && v is String -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == v }
            ?: throw IllegalArgumentException("No ${raw.simpleName} constant $v")
        Collection::class.java.isAssignableFrom(raw) && v is List<*> ->
            v.map { decode(it, args?.get(0) ?: Any::class.java) }.let { if (Set::class.java.isAssignableFrom(raw)) it.toSet() else it }
        Map::class.java.isAssignableFrom(raw) && v is Map<*, *> -> v.mapValues { decode(it.value, args?.get(1) ?: Any::class.java) }
        raw.isInstance(v) -> v
        v is Map<*, *> -> @Suppress("UNCHECKED_CAST") decodeObject(v as Fields, raw, null)
        else -> throw IllegalArgumentException("Cannot map ${v.javaClass.simpleName} to ${raw.simpleName}")
    }
}
