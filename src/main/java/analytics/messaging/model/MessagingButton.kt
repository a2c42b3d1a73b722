/*
 * Mutable button description compared by value over id, activationMode and text.
 */
package analytics.messaging.model

class MessagingButton (
    var id: String,
    var activationMode: String,
    var text: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessagingButton) return false

        if (id != other.id) return false
        if (activationMode != other.activationMode) return false
        if (text != other.text) return false

        return true
    }

    /**
     * Folds the three hashes as (id·31 + activationMode)·31 + text, matching the fields used by
     * equals. Because the fields are vars, changing one after storing the button in a hash set or
     * map breaks lookup.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + activationMode.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }

    override fun toString(): String {
        return "Buttons(id=$id, activationMode=$activationMode, text=$text)"
    }
}
