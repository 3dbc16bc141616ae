/*
 * Holds one release entry; only a versionCode, a non-blank buildRevision and a 64-hex-digit sha256
 * together allow a download.
 */
package com.rennovo.client

data class AndroidRelease(
    val version: String,
    val downloadUrl: String,
    val versionCode: Long? = null,
    val buildRevision: String? = null,
    val sha256: String? = null
) {
    val hasExactBuildIdentity: Boolean
        get() = versionCode != null &&
            !buildRevision.isNullOrBlank() &&
            sha256?.matches(Regex("[0-9a-fA-F]{64}")) == true
}
