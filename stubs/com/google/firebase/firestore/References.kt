// Stand-in for the Firestore SDK (in-memory, one per process): queries, collection and document
// references. Every call works on the shared in-memory store at once and returns a completed Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** An immutable query over one collection: filters, then orderBy (ties by document id), then limit. */
open class Query internal constructor(
    val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = -1,
    private val fromEnd: Boolean = false
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        limit: Long = this.limit,
        fromEnd: Boolean = this.fromEnd
    ) = Query(firestore, collectionPath, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit, fromEnd)

    private fun where(field: String, test: (Any?) -> Boolean) =
        with(filter = { doc -> Values.lookup(doc, field).let { it !== Values.MISSING && test(it) } })

    fun whereEqualTo(field: String, value: Any?): Query =
        Values.normalize(value).let { v -> where(field) { Values.same(it, v) } }

    /**
     * An empty list is accepted here and then matches no document, while the real SDK throws
     * IllegalArgumentException for an empty 'in' list.
     */
    fun whereIn(field: String, values: List<Any?>): Query =
        values.map { Values.normalize(it) }.let { vs -> where(field) { f -> vs.any { Values.same(f, it) } } }

    fun whereArrayContains(field: String, value: Any): Query =
        Values.normalize(value).let { v -> where(field) { f -> f is List<*> && f.any { Values.same(it, v) } } }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = with(order = field to direction)

    /**
     * Zero or a negative limit is accepted here, and a negative one means no limit, while the real
     * SDK throws IllegalArgumentException unless the limit is positive.
     */
    fun limit(limit: Long): Query = with(limit = limit, fromEnd = false)

    fun limitToLast(limit: Long): Query = with(limit = limit, fromEnd = true)

    /**
     * CACHE reads the same live store here and only sets isFromCache, while the real CACHE source
     * reads only the local cache.
     */
    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> {
        val docs = run(source == Source.CACHE)
        val changes = docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }
        return Tasks.forResult(QuerySnapshot(docs, changes, SnapshotMetadata(source == Source.CACHE, false)))
    }

    /**
     * The first snapshot is delivered before this returns, on the calling thread, while the real
     * SDK delivers events on the main thread.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.addWatch(QueryWatch(this, listener))

    internal fun run(fromCache: Boolean): List<QueryDocumentSnapshot> {
        check(!fromEnd || orders.isNotEmpty()) { "limitToLast() queries require specifying at least one orderBy() clause" }
        var rows = firestore.readCollection(collectionPath).filter { (_, doc) -> filters.all { it(doc) } }
        if (orders.isNotEmpty()) {
            rows = rows.filter { (_, doc) -> orders.all { Values.lookup(doc, it.first) !== Values.MISSING } }
            val byId = Comparator<Pair<String, Map<String, Any?>>> { a, b -> a.first.compareTo(b.first) }
            rows = rows.sortedWith(orders.foldRight(
                if (orders.last().second == Direction.DESCENDING) byId.reversed() else byId
            ) { (field, dir), next ->
                Comparator { a, b ->
                    val c = Values.compare(Values.lookup(a.second, field), Values.lookup(b.second, field))
                    if (c != 0) (if (dir == Direction.DESCENDING) -c else c) else next.compare(a, b)
                }
            })
        }
        if (limit >= 0) rows = if (fromEnd) rows.takeLast(limit.toInt()) else rows.take(limit.toInt())
        return rows.map { (id, doc) -> QueryDocumentSnapshot(DocumentReference(firestore, "$collectionPath/$id"), doc, fromCache) }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {
    val id: String get() = Paths.id(path)

    val parent: DocumentReference?
        get() = Paths.parent(path).takeIf { it.isNotEmpty() }?.let { DocumentReference(firestore, it) }

    /** A reference to a new document with a random 20-character id. */
    fun document(): DocumentReference = DocumentReference(firestore, "$path/${Paths.randomId()}")

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, Paths.check("$path/$documentPath", collection = false))

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        return ref.set(data).exception?.let { Tasks.forException(it) } ?: Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = Paths.id(path)

    val parent: CollectionReference get() = CollectionReference(firestore, Paths.parent(path))

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, Paths.check("$path/$collectionPath", collection = true))

    /**
     * CACHE only sets the flag here, while the real SDK fails when the document is not in the
     * local cache.
     */
    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(this, firestore.read(path), source == Source.CACHE))

    fun set(data: Any): Task<Void?> = firestore.commit(listOf(Op.set(this, data, null)))

    fun set(data: Any, options: SetOptions): Task<Void?> = firestore.commit(listOf(Op.set(this, data, options)))

    fun update(data: Map<String, Any?>): Task<Void?> = firestore.commit(listOf(Op.update(this, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void?> =
        firestore.commit(listOf(Op.update(this, field, value, moreFieldsAndValues)))

    fun delete(): Task<Void?> = firestore.commit(listOf(Op.delete(this)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.addWatch(DocumentWatch(this, listener))

    override fun equals(other: Any?) = other is DocumentReference && other.firestore === firestore && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}
