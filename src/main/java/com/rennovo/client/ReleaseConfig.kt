/*
 * Exposes a privacy policy URL only when it passes a basic https and host check, otherwise null.
 */
package com.rennovo.client

object ReleaseConfig {
    val privacyPolicyUrl: String? = "".trim().let { candidate ->
        if (isValidPrivacyPolicyUrl(candidate)) candidate else null
    }

    fun isValidPrivacyPolicyUrl(value: String): Boolean {
        if (!value.startsWith("https://")) {
            return false
        }
        val authority = value.removePrefix("https://").substringBefore('/').substringBefore(':')
        return authority.contains('.') && authority.none { it.isWhitespace() }
    }
}
