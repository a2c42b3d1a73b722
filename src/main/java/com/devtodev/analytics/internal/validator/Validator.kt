/*
 * Answers from the current backend config, held in a volatile field, whether an event code
 * excludes a key; a code with no entry excludes nothing.
 */
package com.devtodev.analytics.internal.validator

import com.devtodev.analytics.internal.backend.BackendConfig

/**
 * Tells the keys that the backend's config excludes, per event code.
 */
object Validator {
    @Volatile
    var config: BackendConfig = BackendConfig()

    fun isExcluded(code: String, key: String): Boolean = config.excluded[code]?.contains(key) == true
}
