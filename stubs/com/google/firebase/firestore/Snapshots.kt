// Stand-in for the Firestore SDK (in-memory, one per process): snapshots of documents and query
// results. A snapshot keeps the stored map it was taken from; callers get deep copies of values.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class SnapshotMetadata internal constructor(private val fromCache: Boolean, private val pendingWrites: Boolean) {
    @get:JvmName("isFromCacheValue") val isFromCache: Boolean get() = fromCache
    @get:JvmName("hasPendingWritesValue") val hasPendingWrites: Boolean get() = pendingWrites
    fun isFromCache(): Boolean = fromCache
    fun hasPendingWrites(): Boolean = pendingWrites
}

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val doc: Map<String, Any?>?,
    fromCache: Boolean
) {
    val id: String get() = reference.id
    /**
     * hasPendingWrites is always false because writes land at once, while the real SDK reports
     * true while a local write awaits the server.
     */
    val metadata = SnapshotMetadata(fromCache, false)

    fun exists(): Boolean = doc != null

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = doc?.let { Values.copy(it) as Map<String, Any> }

    /** The value at a dotted field path (into nested maps), or null. */
    operator fun get(field: String): Any? =
        doc?.let { Values.lookup(it, field) }?.takeIf { it !== Values.MISSING }.let { Values.copy(it) }

    fun contains(field: String): Boolean = doc != null && Values.lookup(doc, field) !== Values.MISSING

    fun getString(field: String): String? = typed(field)
    fun getBoolean(field: String): Boolean? = typed(field)
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()
    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()
    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? = get(field)?.let {
        it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    open fun <T> toObject(valueType: Class<T>): T? = doc?.let { Values.toObject(it, valueType) }

    internal fun sameAs(other: DocumentSnapshot) = reference == other.reference && doc == other.doc

    override fun toString() = "DocumentSnapshot(${reference.path}, $doc)"
}

/** A document of a query result: it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, doc: Map<String, Any?>, fromCache: Boolean) :
    DocumentSnapshot(reference, doc, fromCache) {
    override val data: Map<String, Any> get() = super.data!!
    override fun <T> toObject(valueType: Class<T>): T = Values.toObject(doc!!, valueType)
}

class QuerySnapshot internal constructor(
    val documents: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>,
    val metadata: SnapshotMetadata
) : Iterable<QueryDocumentSnapshot> {
    @get:JvmName("isEmptyValue") val isEmpty: Boolean get() = documents.isEmpty()
    fun isEmpty(): Boolean = documents.isEmpty()
    fun size(): Int = documents.size
    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz) }
}

/**
 * Only the type and document are kept, while the real change also reports oldIndex and newIndex.
 */
class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
