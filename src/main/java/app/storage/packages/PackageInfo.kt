/*
 * Holds one package's details as mutable properties; language, sdkVersion, sdkCodeVersion and
 * installationSource can't be null, and the rest may be. The one constructor assigns every
 * property, so the null initial values matter only until it runs, and events keeps the caller's
 * own list.
 */
package app.storage.packages

class PackageInfo {
    var language: String
    var appVersion: String? = null
    var appBuildVersion: String? = null
    var sdkVersion: String
    var sdkCodeVersion: Long
    var bundle: String? = null
    var engine: String? = null
    var installationSource: String
    var events: MutableList<String>? = null

    constructor(
        language: String,
        appVersion: String?,
        appBuildVersion: String?,
        sdkVersion: String,
        sdkCodeVersion: Long,
        bundle: String?,
        engine: String?,
        installationSource: String,
        events: MutableList<String>?
    ) {
        this.language = language
        this.appVersion = appVersion
        this.appBuildVersion = appBuildVersion
        this.sdkVersion = sdkVersion
        this.sdkCodeVersion = sdkCodeVersion
        this.bundle = bundle
        this.engine = engine
        this.installationSource = installationSource
        this.events = events
    }

    companion object
}
