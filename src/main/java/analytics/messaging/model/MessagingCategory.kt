/*
 * Category with an id and a list of buttons, compared by value over both fields.
 */
package analytics.messaging.model

class MessagingCategory (
    var id: String,
    var buttons: List<MessagingButton>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessagingCategory) return false

        if (id != other.id) return false
        // List equality compares element by element using MessagingButton.equals and is
        // order-sensitive, so the same buttons in a different order make two categories unequal.
        if (buttons != other.buttons) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + buttons.hashCode()
        return result
    }

    override fun toString(): String {
        return "MessagingCategory(id=$id, buttons=$buttons)"
    }
}
