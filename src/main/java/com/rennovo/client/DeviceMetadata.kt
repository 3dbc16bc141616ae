/*
 * Groups the phone model, OS details and a serial number together with its source.
 */
package com.rennovo.client

data class DeviceMetadata(
    val phoneModel: String,
    val osName: String,
    val osVersion: String,
    val osApiLevel: Int,
    val serialNumber: String,
    val serialSource: String
)
