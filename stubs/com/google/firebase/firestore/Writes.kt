// Stand-in for the Firestore SDK (in-memory, one per process): write options, sentinels, batches,
// transactions, listener types and the exception.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException

class FirebaseFirestoreException : FirebaseException {
    val code: Code

    constructor(message: String, code: Code) : super(message) { this.code = code }
    constructor(message: String, code: Code, cause: Throwable?) : super(message) {
        this.code = code
        cause?.let { initCause(it) }
    }

    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        /**
         * Only a full merge can be built here. Firestore's SetOptions also offers mergeFields(),
         * which limits the merge to the listed fields.
         */
        @JvmStatic fun merge(): SetOptions = SetOptions(true)
    }
}

/** Sentinel values resolved against the stored value when a write is applied. */
abstract class FieldValue internal constructor() {
    internal object Delete : FieldValue()
    internal object ServerTimestamp : FieldValue()
    internal class ArrayUnion(val items: List<Any?>) : FieldValue()
    internal class ArrayRemove(val items: List<Any?>) : FieldValue()
    internal class Increment(val by: Number) : FieldValue()

    companion object {
        @JvmStatic fun delete(): FieldValue = Delete
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map { Values.normalize(it) })
        @JvmStatic fun arrayRemove(vararg elements: Any): FieldValue = ArrayRemove(elements.map { Values.normalize(it) })
        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
        @JvmStatic fun increment(d: Double): FieldValue = Increment(d)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** One pending write: SET (merge or not), UPDATE (dotted field paths) or DELETE. */
internal class Op(val path: String, val kind: Kind, val data: Map<String, Any?> = emptyMap(), val merge: Boolean = false) {
    enum class Kind { SET, UPDATE, DELETE }

    companion object {
        fun set(ref: DocumentReference, data: Any, options: SetOptions?): Op {
            @Suppress("UNCHECKED_CAST")
            val map = Values.normalize(data) as? Map<String, Any?>
                ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object")
            val merge = options?.merge == true
            if (!merge && Values.hasDelete(map)) {
                throw IllegalArgumentException("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
            }
            return Op(ref.path, Kind.SET, map, merge)
        }

        fun update(ref: DocumentReference, fields: Map<String, Any?>): Op {
            val out = LinkedHashMap<String, Any?>()
            for ((k, v) in fields) {
                // Only empty segments are rejected here. Firestore's dotted-path parsing also
                // refuses names containing ~, *, /, [ or ] and asks for FieldPath.of() instead.
                require(k.split('.').none { it.isEmpty() }) { "Invalid field path ($k)" }
                out[k] = Values.normalize(v)
            }
            return Op(ref.path, Kind.UPDATE, out)
        }

        fun update(ref: DocumentReference, field: String, value: Any?, more: Array<out Any?>): Op {
            require(more.size % 2 == 0) { "Missing value in call to update(): field and value arguments must be in pairs" }
            val map = linkedMapOf(field to value)
            for (i in more.indices step 2) map[more[i] as? String ?: throw IllegalArgumentException("Field names must be Strings")] = more[i + 1]
            return update(ref, map)
        }

        fun delete(ref: DocumentReference) = Op(ref.path, Kind.DELETE)
    }
}

/** Writes applied together, atomically, by commit(). */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val ops = ArrayList<Op>()
    private var committed = false

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = add(Op.set(documentRef, data, null))
    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch = add(Op.set(documentRef, data, options))
    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = add(Op.update(documentRef, data))
    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        add(Op.update(documentRef, field, value, moreFieldsAndValues))
    fun delete(documentRef: DocumentReference): WriteBatch = add(Op.delete(documentRef))

    fun commit(): Task<Void?> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return firestore.commit(ops.toList())
    }

    private fun add(op: Op): WriteBatch {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        ops += op
        return this
    }
}

/** Reads and writes of FirebaseFirestore.runTransaction; the writes are applied when the function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val ops = ArrayList<Op>()

    @Throws(FirebaseFirestoreException::class)
    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (ops.isNotEmpty()) {
            throw FirebaseFirestoreException(
                "Firestore transactions require all reads to be executed before all writes.",
                FirebaseFirestoreException.Code.INVALID_ARGUMENT
            )
        }
        return DocumentSnapshot(documentRef, firestore.read(documentRef.path), false)
    }

    fun set(documentRef: DocumentReference, data: Any): Transaction = add(Op.set(documentRef, data, null))
    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction = add(Op.set(documentRef, data, options))
    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = add(Op.update(documentRef, data))
    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        add(Op.update(documentRef, field, value, moreFieldsAndValues))
    fun delete(documentRef: DocumentReference): Transaction = add(Op.delete(documentRef))

    private fun add(op: Op): Transaction { ops += op; return this }

    fun interface Function<T> {
        @Throws(FirebaseFirestoreException::class)
        fun apply(transaction: Transaction): T?
    }
}
