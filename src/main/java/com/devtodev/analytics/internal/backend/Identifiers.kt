package com.devtodev.analytics.internal.backend

/**
 * The ids a request carries in its headers.
 */
data class Identifiers(
    val deviceId: String,
    val previousDeviceId: String? = null,
    val userId: String? = null,
    val previousUserId: String? = null,
    val devtodevId: Long? = null,
    val crossPlatformDevtodevId: Long? = null,
    val devtodevIdTimestamp: Long? = null
)
