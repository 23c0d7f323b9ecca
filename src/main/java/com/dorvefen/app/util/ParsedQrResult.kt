package com.dorvefen.app.util

/** Результат парсинга QR-кода. */
sealed class ParsedQrResult {
    /** Ссылка на пользователя Dorvefen */
    data class User(val user: ParsedQrUser) : ParsedQrResult()

    /** Ссылка на группу */
    data class Group(val chatIdOrCode: String, val inviteCode: String = "") : ParsedQrResult()

    /** Ссылка на сообщество */
    data class CommunityInvite(val communityIdOrCode: String, val inviteCode: String = "") : ParsedQrResult()

    /** Связывание Desktop-приложения */
    data class DesktopLink(val sessionId: String, val desktopName: String = "") : ParsedQrResult()
}
