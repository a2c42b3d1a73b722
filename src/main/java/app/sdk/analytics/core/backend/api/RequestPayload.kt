package app.sdk.analytics.core.backend.api

import com.devtodev.analytics.internal.backend.Identifiers

/**
 * A call's JSON body and the ids sent in its headers.
 */
class RequestPayload(val json: String, val identifiers: Identifiers)
