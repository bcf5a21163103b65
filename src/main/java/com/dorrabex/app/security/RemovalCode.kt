package com.dorrabex.app.security

/**
 * The removal code that lets a parent take protection off a child device is the family code
 * (shown on the parent's family home). Case and surrounding spaces are ignored; a device without
 * a family code has no valid removal code.
 */
object RemovalCode {
    fun verify(familyCode: String, entered: String): Boolean {
        val code = familyCode.trim()
        // The family code is checked first, so a blank family code rejects every entry, even a
        // blank one.
        return code.isNotEmpty() && entered.trim().equals(code, ignoreCase = true)
    }
}
