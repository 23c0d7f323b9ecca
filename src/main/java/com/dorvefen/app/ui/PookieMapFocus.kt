/*
 * Holds a latitude and longitude, plus a label and userId that have default values.
 */
package com.dorvefen.app.ui

data class PookieMapFocus(
    val latitude: Double,
    val longitude: Double,
    val label: String = "",
    val userId: String = ""
)
