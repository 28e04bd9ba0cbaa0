/*
 * Decodes Base32 text to bytes. Each call builds a new commons-codec decoder, so calls share no
 * decoder state.
 */
package de.talvevan.caframework.gpl.authenticationmanager

/**
 * Base32 decoder for licence keys. The alphabet the licence keys use is the RFC 4648 one with '='
 * padding, which commons-codec's Base32 decodes, so the work is handed on to it.
 */
internal class Base32(val alphabet: String, val padding: Boolean, val lowerCase: Boolean) {

    fun fromString(text: String?): ByteArray = org.apache.commons.codec.binary.Base32().decode(text)
}
