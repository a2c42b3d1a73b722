package com.devtodev.analytics.external.analytics

/**
 * Listener that an app hands to IdentifiersHolder.
 */
interface DTDIdentifiersListener
