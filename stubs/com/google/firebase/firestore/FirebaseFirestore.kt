// Stand-in for the Firestore SDK (in-memory, one per process): the database itself. Documents live
// in one map per collection path, guarded by one lock; work is done synchronously on the calling
// thread and Tasks are returned already complete. Snapshot listeners are told after each commit,
// outside the lock.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    private val lock = Any()
    // collection path -> document id -> fields (stored maps are never changed in place)
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val watches = CopyOnWriteArrayList<Watch>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, Paths.check(collectionPath, collection = true))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(this, Paths.check(documentPath, collection = false))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [function] under the store lock; its writes are applied only if it returns normally. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> {
        val (result, changed) = try {
            synchronized(lock) {
                val tx = Transaction(this)
                val value = function.apply(tx)
                value to applyLocked(tx.ops)
            }
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        notifyWatches(changed)
        @Suppress("UNCHECKED_CAST")
        return Tasks.forResult(result as T)
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) {
        collections[Paths.parent(path)]?.get(Paths.id(path))
    }

    internal fun readCollection(path: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        collections[path]?.map { it.key to it.value } ?: emptyList()
    }

    internal fun commit(ops: List<Op>): Task<Void?> {
        val changed = try {
            synchronized(lock) { applyLocked(ops) }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        notifyWatches(changed)
        return Tasks.forResult(null)
    }

    /** Applies all [ops] or none of them; returns the paths of the documents written. */
    private fun applyLocked(ops: List<Op>): Set<String> {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (op in ops) {
            val old = if (staged.containsKey(op.path)) staged[op.path] else read(op.path)
            staged[op.path] = when (op.kind) {
                Op.Kind.DELETE -> null
                Op.Kind.SET -> Values.merge(if (op.merge) old.orEmpty() else emptyMap(), op.data)
                Op.Kind.UPDATE -> {
                    old ?: throw FirebaseFirestoreException(
                        "No document to update: ${op.path}", FirebaseFirestoreException.Code.NOT_FOUND
                    )
                    op.data.entries.fold(old) { doc, (field, value) -> Values.setPath(doc, field.split('.'), 0, value) }
                }
            }
        }
        for ((path, data) in staged) {
            val parent = Paths.parent(path)
            if (data != null) {
                collections.getOrPut(parent) { TreeMap() }[Paths.id(path)] = data
            } else {
                collections[parent]?.remove(Paths.id(path))
            }
        }
        return staged.keys
    }

    internal fun addWatch(watch: Watch): ListenerRegistration {
        watches += watch
        watch.poke()
        return watch
    }

    internal fun removeWatch(watch: Watch) {
        watches -= watch
    }

    private fun notifyWatches(changed: Set<String>) {
        if (changed.isEmpty()) return
        var failure: Throwable? = null
        for (watch in watches) {
            if (!watch.affectedBy(changed)) continue
            try {
                watch.poke()
            } catch (t: Throwable) {
                if (failure == null) failure = t
            }
        }
        failure?.let { throw it }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

/** Slash-separated paths: collections have an odd number of segments, documents an even one. */
internal object Paths {
    private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    fun check(path: String, collection: Boolean): String {
        val segments = path.split('/')
        require(path.isNotEmpty() && segments.none { it.isEmpty() }) { "Invalid path ($path): segments must not be empty" }
        require((segments.size % 2 == 1) == collection) {
            "Invalid ${if (collection) "collection" else "document"} reference. ($path) has ${segments.size} segments"
        }
        return path
    }

    fun parent(path: String) = path.substringBeforeLast('/', "")
    fun id(path: String) = path.substringAfterLast('/')
    fun randomId() = String(CharArray(20) { ID_CHARS[kotlin.random.Random.nextInt(ID_CHARS.length)] })
}

/**
 * A snapshot listener. poke() re-reads the watched document or query and calls the listener if the
 * result differs from the one it got last. Only one thread delivers to a listener at a time; a poke
 * that arrives meanwhile (from another writer, or from a write made inside the listener) is picked
 * up by the delivering thread as soon as the current call returns.
 */
internal abstract class Watch(private val firestore: FirebaseFirestore) : ListenerRegistration {
    @Volatile private var removed = false
    private var busy = false
    private var dirty = false

    abstract fun affectedBy(changed: Set<String>): Boolean
    protected abstract fun deliverIfChanged()

    fun poke() {
        synchronized(this) {
            dirty = true
            if (busy) return
            busy = true
        }
        while (true) {
            synchronized(this) {
                if (!dirty || removed) { busy = false; return }
                dirty = false
            }
            try {
                deliverIfChanged()
            } catch (t: Throwable) {
                synchronized(this) { busy = false }
                throw t
            }
        }
    }

    protected val active get() = !removed

    override fun remove() {
        removed = true
        firestore.removeWatch(this)
    }
}

internal class DocumentWatch(
    private val ref: DocumentReference,
    private val listener: EventListener<DocumentSnapshot>
) : Watch(ref.firestore) {
    private var started = false
    private var last: Map<String, Any?>? = null

    override fun affectedBy(changed: Set<String>) = ref.path in changed

    override fun deliverIfChanged() {
        val now = ref.firestore.read(ref.path)
        if (started && now == last) return
        started = true
        last = now
        if (active) listener.onEvent(DocumentSnapshot(ref, now, false), null)
    }
}

internal class QueryWatch(
    private val query: Query,
    private val listener: EventListener<QuerySnapshot>
) : Watch(query.firestore) {
    private var last: List<QueryDocumentSnapshot>? = null

    override fun affectedBy(changed: Set<String>) = changed.any { Paths.parent(it) == query.collectionPath }

    override fun deliverIfChanged() {
        val docs = query.run(false)
        val prev = last
        if (prev != null && prev.size == docs.size && prev.indices.all { prev[it].sameAs(docs[it]) }) return
        last = docs
        val changes = ArrayList<DocumentChange>()
        val newIds = docs.mapTo(HashSet()) { it.id }
        prev?.forEach { if (it.id !in newIds) changes += DocumentChange(DocumentChange.Type.REMOVED, it) }
        val oldById = prev?.associateBy { it.id } ?: emptyMap()
        for (doc in docs) {
            val old = oldById[doc.id]
            if (old == null) changes += DocumentChange(DocumentChange.Type.ADDED, doc)
            else if (!old.sameAs(doc)) changes += DocumentChange(DocumentChange.Type.MODIFIED, doc)
        }
        if (active) listener.onEvent(QuerySnapshot(docs, changes, SnapshotMetadata(false, false)), null)
    }
}
