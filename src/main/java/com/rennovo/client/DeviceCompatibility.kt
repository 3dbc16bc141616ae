package com.rennovo.client

/** The oldest Android API level NOID runs on, the manifest's minSdkVersion. */
internal const val MIN_SUPPORTED_API_LEVEL = 26

/** Returns null on a supported device, else a short reason. */
fun compatibilityError(deviceMetadata: DeviceMetadata): String? =
    if (deviceMetadata.osApiLevel < MIN_SUPPORTED_API_LEVEL) {
        "NOID needs Android 8.0 (API $MIN_SUPPORTED_API_LEVEL) or newer; this device runs API ${deviceMetadata.osApiLevel}."
    } else {
        null
    }
