package com.lordarix.uniplugin.tcp.util

object HexUtil {
    /**
     * Two upper-case hex digits per byte, with no separator; null gives null.
     */
    fun bytesToHex(bytes: ByteArray?): String? {
        return bytes?.joinToString("") { String.format("%02X", it) }
    }

    /**
     * Reads the text as pairs of hex digits; white space between them is skipped.
     */
    fun hexToBytes(text: String): ByteArray {
        val hex = text.filterNot { it.isWhitespace() }
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
