/*
 * Holds an ion's symbol, integer charge and display name as a value type.
 */
package com.dorvefen.app.ui

data class ChemicalIon(val symbol: String, val charge: Int, val name: String)
