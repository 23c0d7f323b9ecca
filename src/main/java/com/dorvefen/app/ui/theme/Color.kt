/*
 * Declares the app's fixed colour constants as top-level vals, each an opaque 0xAARRGGBB value.
 * They are grouped into a red brand set, light and dark bubble, background and surface sets, a
 * WhatsApp-style palette and a Pookie blue palette. Theme.kt reads the brand reds, the background
 * and surface entries and WhatsAppGreen to build its Material light and dark schemes.
 */
package com.dorvefen.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand Colours ──────────────────────────────────────────────
val DorvefenRed = Color(0xFFE53935)
val DorvefenRedDark = Color(0xFFC62828)
val DorvefenRedLight = Color(0xFFFFEBEE)
val DorvefenGreen = Color(0xFFE53935)

// ── Light Theme ────────────────────────────────────────────────
val DorvefenMyBubbleLight = Color(0xFFFFEBEE)
val DorvefenOtherBubbleLight = Color(0xFFFFFFFF)
val DorvefenBackgroundLight = Color(0xFFF7F8FA)
val DorvefenSurfaceLight = Color(0xFFFFFFFF)

// ── Dark Theme ─────────────────────────────────────────────────
val DorvefenMyBubbleDark = Color(0xFF4A1212)
val DorvefenOtherBubbleDark = Color(0xFF2C2C2C)
val DorvefenBackgroundDark = Color(0xFF121212)
val DorvefenSurfaceDark = Color(0xFF1E1E1E)

// ── WhatsApp Palette ───────────────────────────────────────────
val WhatsAppGreen = Color(0xFF00A884)
val WhatsAppTeal = Color(0xFF008069)
val WhatsAppTealDark = Color(0xFF1F2C34)
val WhatsAppMyBubbleLight = Color(0xFFE7FFDB)
val WhatsAppOtherBubbleLight = Color(0xFFFFFFFF)
val WhatsAppMyBubbleDark = Color(0xFF005C4B)
val WhatsAppOtherBubbleDark = Color(0xFF202C33)
val WhatsAppChatBgLight = Color(0xFFEFEAE2)
val WhatsAppChatBgDark = Color(0xFF0B141A)
val WhatsAppCheckBlue = Color(0xFF53BDEB)
val WhatsAppQuoteBgLight = Color(0xFFE0F4DC)
val WhatsAppQuoteBgDark = Color(0xFF025143)

// ── Pookie Sapphire ────────────────────────────────────────────
val PookieSapphireAccent = Color(0xFF2563EB)
val PookieSapphireBright = Color(0xFF3B82F6)
val PookieSapphireDeep = Color(0xFF1D4ED8)
val PookieCyanTick = Color(0xFF67E8F9)

val PookieHeaderLight = Color(0xFFFAFDFD)
val PookieHeaderInkLight = Color(0xFF0F172A)
val PookieChatBgTopLight = Color(0xFFEBF3FF)
val PookieChatBgMidLight = Color(0xFFF5F8FF)
val PookieChatBgBottomLight = Color(0xFFE1EDFE)
/**
 * My-bubble colours come as Start, Mid and End triples in both the light and dark sets, with
 * matching names, so switching theme swaps all three together.
 */
val PookieMyBubbleStartLight = Color(0xFF1D4ED8)
val PookieMyBubbleMidLight = Color(0xFF2563EB)
val PookieMyBubbleEndLight = Color(0xFF3B82F6)
val PookieOtherBubbleLight = Color(0xFFFFFFFF)
val PookieOtherBorderLight = Color(0xFFD5E4FA)
val PookieQuoteBgOtherLight = Color(0xFFEFF5FF)

val PookieHeaderDark = Color(0xFF0C1526)
val PookieHeaderInkDark = Color(0xFFF1F5F9)
val PookieChatBgTopDark = Color(0xFF060C18)
val PookieChatBgMidDark = Color(0xFF0A1427)
val PookieChatBgBottomDark = Color(0xFF071020)
val PookieMyBubbleStartDark = Color(0xFF1E3A8A)
val PookieMyBubbleMidDark = Color(0xFF1D4ED8)
val PookieMyBubbleEndDark = Color(0xFF2563EB)
val PookieOtherBubbleDark = Color(0xFF141F35)
val PookieOtherBorderDark = Color(0xFF253756)
val PookieQuoteBgOtherDark = Color(0xFF0D172B)

// Lower-case aliases used by the composables (JVM names differ from the upper-case ones)
@get:JvmName("getDorvefenRedAlias") val dorvefenRed = DorvefenRed
@get:JvmName("getWhatsAppGreenAlias") val whatsAppGreen = WhatsAppGreen
@get:JvmName("getWhatsAppTealAlias") val whatsAppTeal = WhatsAppTeal
@get:JvmName("getWhatsAppCheckBlueAlias") val whatsAppCheckBlue = WhatsAppCheckBlue
