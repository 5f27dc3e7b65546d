package com.galtatec.bridgepay.agent

// KYC document keys. Messages are lowercased and stripped to letters
// so "ID front was not legible" and "id_front unclear" both match
// "id_front" (as `idfront`).
private val KYC_DOC_KEYS = listOf("id_front", "id_back", "selfie", "business_permit")

internal fun rejectedDocKeys(message: String): Set<String> {
    // "ID front" squashes to "idfront", which contains "idfront" from "id_front"; a message naming
    // several documents returns every matching key.
    val squashed = message.lowercase().filter { it.isLetter() }
    return KYC_DOC_KEYS.filter { k ->
        squashed.contains(k.replace("_", ""))
    }.toSet()
}
