/*
 * JsonParser gives Identification for a body that has devtodevId and IdentificationNone for any
 * other body. The two optional ids are null when they are absent.
 */
package app.sdk.analytics.core.backend.api

/**
 * What the identification call came back with.
 */
sealed class IdentificationResult

class Identification(val devtodevId: Long, val crossPlatformDevtodevId: Long?, val timestamp: Long?) : IdentificationResult()

class IdentificationError(val responseCode: Int, val responseMessage: String?) : IdentificationResult()

object IdentificationNone : IdentificationResult()

object IdentificationRetry : IdentificationResult()
