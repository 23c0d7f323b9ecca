// Stand-in for the Firestore SDK (in-memory, one per process): the mapping annotations.
package com.google.firebase.firestore

/** Names the document field of a getter, setter or field (use as @get:/@set: on Kotlin properties). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
annotation class PropertyName(val value: String)

/** Marks a model class; unknown document fields are ignored anyway by this stand-in. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
