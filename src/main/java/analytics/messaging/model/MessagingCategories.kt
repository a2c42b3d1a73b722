/*
 * Holds a mutable list of messaging categories, which starts empty.
 */
package analytics.messaging.model

class MessagingCategories {
    var categories = mutableListOf<MessagingCategory>()
}
