/*
 * Wraps a String-to-Long map so that equality, hash code and text all follow the map's contents
 * rather than object identity.
 */
package app.analytics.event

class Resources(var resource: Map<String, Long>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Resources) return false

        if (resource != other.resource) return false

        return true
    }

    override fun hashCode(): Int {
        return resource.hashCode()
    }

    override fun toString(): String {
        return "Resources(resource=$resource)"
    }


}
