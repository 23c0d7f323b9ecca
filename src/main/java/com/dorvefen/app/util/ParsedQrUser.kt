package com.dorvefen.app.util

/** Данные пользователя, извлечённые из QR */
data class ParsedQrUser(val uid: String = "", val username: String = "")
