/*
 * ConfigErr and ConfigNoConnection are singletons with empty exclusions, so callers test for them
 * by identity, as Core does.
 */
package com.devtodev.analytics.internal.backend

/**
 * The backend's config: the keys it excludes, per event code. ConfigErr and ConfigNoConnection
 * stand for a config that could not be had.
 */
open class BackendConfig(val excluded: Map<String, Set<String>> = emptyMap())

object ConfigErr : BackendConfig()

object ConfigNoConnection : BackendConfig()
