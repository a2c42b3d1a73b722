/*
 * Immutable set of messaging request parameters: SDK version and code, app version, categories
 * version and language. Equality and hashCode cover all five fields.
 */
package analytics.messaging.model

class MessagingRequest (
    val sdkVersion: String,
    val sdkCodeVersion: Long,
    val appVersion: String,
    val categoriesVersion: Int,
    val language: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessagingRequest) return false

        if (sdkVersion != other.sdkVersion) return false
        if (sdkCodeVersion != other.sdkCodeVersion) return false
        if (appVersion != other.appVersion) return false
        if (categoriesVersion != other.categoriesVersion) return false
        if (language != other.language) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sdkVersion.hashCode()
        // Long.hashCode folds the high and low 32 bits together, so this 64-bit code still yields
        // one Int.
        result = 31 * result + sdkCodeVersion.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + categoriesVersion.hashCode()
        result = 31 * result + language.hashCode()
        return result
    }

    override fun toString(): String {
        return "MessagingRequestObject(sdkVersion=$sdkVersion, sdkCodeVersion=$sdkCodeVersion, appVersion=$appVersion, categoriesVersion=$categoriesVersion, language=$language)"
    }
}
