package com.dorvefen.app.model

/** A sticker available in the Dorvefen sticker catalog. */
data class DorvefenSticker(
    val id                  : String,
    val name                : String,
    val packName            : String,
    val emoji               : String,
    val category            : String,
    val visualRepresentation: String,
    /** Optional secondary text. */
    val subText             : String = ""
)
