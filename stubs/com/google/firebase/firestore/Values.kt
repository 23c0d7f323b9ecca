// Stand-in for the Firestore SDK (in-memory, one per process): the value model. Stored values are
// String, Long, Double, Boolean, Timestamp, DocumentReference, null, List and Map<String, *>;
// objects are written through their getters and read back through their setters.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal object Values {
    /** Marks a field that a document does not have (as opposed to one holding null). */
    val MISSING = Any()

    // ---- writing: any value -> stored form ----

    fun normalize(value: Any?, depth: Int = 0): Any? {
        require(depth < 500) { "Exceeded maximum depth of 500, which likely indicates there's an object cycle" }
        return when (value) {
            null, is String, is Boolean, is Long, is Double, is Timestamp, is DocumentReference, is FieldValue -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Date -> Timestamp(value)
            is Enum<*> -> value.name
            is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) ->
                (k as? String ?: throw IllegalArgumentException("Maps with non-string keys are not supported")) to normalize(v, depth + 1)
            }
            is Collection<*> -> value.mapTo(ArrayList()) { normalize(it, depth + 1) }
            is Array<*> -> value.mapTo(ArrayList()) { normalize(it, depth + 1) }
            is Number, is Char, is CharSequence -> throw IllegalArgumentException("Unsupported value type ${value.javaClass.name}")
            else -> getters(value.javaClass).entries.associateTo(LinkedHashMap<String, Any?>()) { (name, getter) ->
                name to normalize(getter.invoke(value), depth + 1)
            }
        }
    }

    fun hasDelete(value: Any?): Boolean =
        value === FieldValue.Delete || (value is Map<*, *> && value.values.any { hasDelete(it) })

    // ---- applying writes ----

    /** Deep-merges [data] into [old] (keys taken literally); sentinels are resolved against [old]. */
    fun merge(old: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(old)
        for ((key, value) in data) {
            when (value) {
                FieldValue.Delete -> out.remove(key)
                is Map<*, *> -> @Suppress("UNCHECKED_CAST") {
                    out[key] = merge(old[key] as? Map<String, Any?> ?: emptyMap(), value as Map<String, Any?>)
                }
                else -> out[key] = resolve(old[key], value)
            }
        }
        return out
    }

    /** Writes [value] at the dotted path [parts] from [index] on, creating nested maps as needed. */
    @Suppress("UNCHECKED_CAST")
    fun setPath(doc: Map<String, Any?>, parts: List<String>, index: Int, value: Any?): Map<String, Any?> {
        val key = parts[index]
        val out = LinkedHashMap(doc)
        if (index == parts.lastIndex) {
            when (value) {
                FieldValue.Delete -> out.remove(key)
                is Map<*, *> -> out[key] = merge(emptyMap(), value as Map<String, Any?>)
                else -> out[key] = resolve(doc[key], value)
            }
        } else {
            val child = doc[key] as? Map<String, Any?>
            if (child == null && value === FieldValue.Delete) return doc
            out[key] = setPath(child ?: emptyMap(), parts, index + 1, value)
        }
        return out
    }

    private fun resolve(old: Any?, value: Any?): Any? = when (value) {
        // The placeholder becomes the local clock time as soon as the write is applied, so reads
        // see a Timestamp at once. In Firestore, a pending server timestamp reads back as null by
        // default until the server sets it.
        FieldValue.ServerTimestamp -> Timestamp.now()
        is FieldValue.ArrayUnion -> {
            val out = ArrayList((old as? List<*>).orEmpty())
            value.items.forEach { item -> if (out.none { same(it, item) }) out += item }
            out
        }
        is FieldValue.ArrayRemove -> (old as? List<*>).orEmpty().filter { o -> value.items.none { same(o, it) } }
        is FieldValue.Increment -> when {
            // A non-number or missing old value takes the operand as it is, as in Firestore. A
            // Long plus a Long is plain Kotlin addition here, so it wraps past Long.MAX_VALUE.
            // Firestore instead clamps an integer increment to the Long range.
            old !is Number -> value.by
            old is Long && value.by is Long -> old + value.by
            else -> old.toDouble() + value.by.toDouble()
        }
        else -> value
    }

    // ---- reading ----

    /** The value at a dotted field path, or [MISSING]. */
    fun lookup(doc: Map<String, Any?>, field: String): Any? {
        var current: Any? = doc
        for (part in field.split('.')) {
            if (current !is Map<*, *> || !current.containsKey(part)) return MISSING
            current = current[part]
        }
        return current
    }

    /** A deep copy, so callers never hold the stored collections. */
    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<Any?, Any?>()) { (k, v) -> k to copy(v) }
        is List<*> -> value.mapTo(ArrayList()) { copy(it) }
        else -> value
    }

    /** Firestore's ordering: null < booleans < numbers < timestamps < strings < references < arrays < maps. */
    fun compare(a: Any?, b: Any?): Int {
        // NaN goes through Double.compareTo, so here it sorts above every other number. Firestore
        // orders NaN before all other numbers.
        val ra = rank(a)
        val rb = rank(b)
        if (ra != rb) return ra.compareTo(rb)
        return when (a) {
            null -> 0
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is List<*> -> {
                val lb = b as List<*>
                (0 until minOf(a.size, lb.size)).map { compare(a[it], lb[it]) }.firstOrNull { it != 0 } ?: a.size.compareTo(lb.size)
            }
            is Map<*, *> -> {
                val ea = a.entries.sortedBy { it.key as String }
                val eb = (b as Map<*, *>).entries.sortedBy { it.key as String }
                (0 until minOf(ea.size, eb.size)).map {
                    (ea[it].key as String).compareTo(eb[it].key as String).takeIf { c -> c != 0 } ?: compare(ea[it].value, eb[it].value)
                }.firstOrNull { it != 0 } ?: ea.size.compareTo(eb.size)
            }
            else -> 0
        }
    }

    fun same(a: Any?, b: Any?) = compare(a, b) == 0

    private fun rank(v: Any?) = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is DocumentReference -> 5
        is List<*> -> 6
        is Map<*, *> -> 7
        else -> 8
    }

    // ---- objects ----

    private val getterCache = ConcurrentHashMap<Class<*>, Map<String, Method>>()
    private val setterCache = ConcurrentHashMap<Class<*>, Map<String, (Any, Any?) -> Unit>>()
    private val setterTypes = ConcurrentHashMap<Class<*>, Map<String, Type>>()

    private fun decapitalize(s: String) = s.replaceFirstChar { it.lowercaseChar() }

    /** @PropertyName on a field renames the property of the same name. */
    private fun fieldNames(cls: Class<*>): Map<String, String> {
        val out = HashMap<String, String>()
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            c.declaredFields.forEach { f -> f.getAnnotation(PropertyName::class.java)?.let { out.putIfAbsent(f.name, it.value) } }
            c = c.superclass
        }
        return out
    }

    private fun isBoolean(t: Class<*>) = t == Boolean::class.javaPrimitiveType || t == Boolean::class.javaObjectType

    /** Document field name -> getter: getX() -> "x", isX() -> "x", unless @PropertyName says otherwise. */
    private fun getters(cls: Class<*>): Map<String, Method> = getterCache.getOrPut(cls) {
        val renamed = fieldNames(cls)
        val out = LinkedHashMap<String, Method>()
        // Only getter methods are read, so a public field without a getter is never written.
        // Firestore's class mapper also serializes public fields.
        for (m in cls.methods.sortedBy { it.name }) {
            if (m.parameterCount != 0 || Modifier.isStatic(m.modifiers) || m.isBridge || m.isSynthetic) continue
            if (m.declaringClass == Any::class.java || m.returnType == Void.TYPE) continue
            val bare = when {
                m.name.length > 3 && m.name.startsWith("get") -> decapitalize(m.name.substring(3))
                m.name.length > 2 && m.name.startsWith("is") && isBoolean(m.returnType) -> decapitalize(m.name.substring(2))
                else -> continue
            }
            val name = m.getAnnotation(PropertyName::class.java)?.value ?: renamed[bare] ?: renamed[m.name] ?: bare
            m.isAccessible = true
            out.putIfAbsent(name, m)
        }
        out
    }

    /** Document field name -> setter (setX(v), a field with @PropertyName, or the field behind a getter, as for Kotlin vals). */
    private fun setters(cls: Class<*>): Map<String, (Any, Any?) -> Unit> = setterCache.getOrPut(cls) {
        val renamed = fieldNames(cls)
        val out = LinkedHashMap<String, (Any, Any?) -> Unit>()
        val types = HashMap<String, Type>()
        for (m in cls.methods.sortedBy { it.name }) {
            if (m.parameterCount != 1 || !m.name.startsWith("set") || m.name.length <= 3) continue
            if (Modifier.isStatic(m.modifiers) || m.isBridge || m.isSynthetic) continue
            val bare = decapitalize(m.name.substring(3))
            val name = m.getAnnotation(PropertyName::class.java)?.value ?: renamed[bare] ?: renamed["is" + m.name.substring(3)] ?: bare
            if (name in out) continue
            m.isAccessible = true
            out[name] = { target, v -> m.invoke(target, v) }
            types[name] = m.genericParameterTypes[0]
        }
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                // Here a field behind a getter is set directly, so a Kotlin val gets filled in.
                // Firestore's class mapper writes only through setters and public fields, and
                // leaves such a property at its constructor value.
                val name = f.getAnnotation(PropertyName::class.java)?.value ?: f.name.takeIf { it in getters(cls) } ?: continue
                if (name in out || Modifier.isStatic(f.modifiers)) continue
                f.isAccessible = true
                out[name] = { target, v -> f.set(target, v) }
                types[name] = f.genericType
            }
            c = c.superclass
        }
        setterTypes[cls] = types
        out
    }

    fun <T> toObject(data: Map<String, Any?>, cls: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        if (cls.isAssignableFrom(Map::class.java)) return copy(data) as T
        val target: Any = try {
            cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance() as Any
        } catch (e: ReflectiveOperationException) {
            throw RuntimeException("Could not deserialize object. Class ${cls.name} needs an accessible no-argument constructor", e)
        }
        val setters = setters(cls)
        val types = setterTypes.getValue(cls)
        for ((key, value) in data) {
            val setter = setters[key] ?: continue
            val converted = convert(value, types.getValue(key), key)
            try {
                setter(target, converted)
            } catch (e: InvocationTargetException) {
                throw RuntimeException("Could not deserialize object. Failed to set field '$key' of ${cls.name}: ${e.targetException}", e.targetException)
            } catch (e: IllegalArgumentException) {
                throw RuntimeException("Could not deserialize object. Failed to set field '$key' of ${cls.name}: $e", e)
            }
        }
        @Suppress("UNCHECKED_CAST")
        return target as T
    }

    private fun convert(value: Any?, type: Type, key: String): Any? = when (type) {
        is WildcardType -> convert(value, type.upperBounds[0], key)
        is ParameterizedType -> {
            val raw = type.rawType as Class<*>
            val args = type.actualTypeArguments
            when {
                value == null -> null
                Collection::class.java.isAssignableFrom(raw) && value is List<*> -> value.mapTo(ArrayList()) { convert(it, args[0], key) }
                Map::class.java.isAssignableFrom(raw) && value is Map<*, *> ->
                    value.entries.associateTo(LinkedHashMap<Any?, Any?>()) { (k, v) -> k to convert(v, args[1], key) }
                else -> convert(value, raw, key)
            }
        }
        is Class<*> -> convertTo(value, type, key)
        else -> copy(value)
    }

    private fun convertTo(value: Any?, cls: Class<*>, key: String): Any? {
        if (value == null) {
            if (cls.isPrimitive) fail(value, cls, key)
            return null
        }
        fun whole(min: Long, max: Long): Long = (value as? Long)?.takeIf { it in min..max } ?: fail(value, cls, key)
        return when (cls.kotlin.javaObjectType) {
            Any::class.java -> copy(value)
            String::class.java -> value as? String ?: fail(value, cls, key)
            Boolean::class.javaObjectType -> value as? Boolean ?: fail(value, cls, key)
            Long::class.javaObjectType -> whole(Long.MIN_VALUE, Long.MAX_VALUE)
            Int::class.javaObjectType -> whole(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
            Short::class.javaObjectType -> whole(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toShort()
            Byte::class.javaObjectType -> whole(Byte.MIN_VALUE.toLong(), Byte.MAX_VALUE.toLong()).toByte()
            Double::class.javaObjectType -> (value as? Number)?.toDouble() ?: fail(value, cls, key)
            Float::class.javaObjectType -> (value as? Number)?.toFloat() ?: fail(value, cls, key)
            Timestamp::class.java -> value as? Timestamp ?: fail(value, cls, key)
            Date::class.java -> (value as? Timestamp)?.toDate() ?: fail(value, cls, key)
            else -> when {
                cls.isEnum -> cls.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, cls, key)
                (value is List<*> || value is Map<*, *>) && cls.isInstance(value) -> copy(value)
                cls.isInstance(value) -> value
                value is Map<*, *> -> @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, cls)
                else -> fail(value, cls, key)
            }
        }
    }

    private fun fail(value: Any?, cls: Class<*>, key: String): Nothing = throw RuntimeException(
        "Could not deserialize object. Failed to convert value of type ${value?.javaClass?.name} to ${cls.name} (found in field '$key')"
    )
}
