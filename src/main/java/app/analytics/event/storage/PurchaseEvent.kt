/*
 * Describes a purchase as a JSON event with code "rp", carrying session, level, price, order,
 * product and currency, stamped with its creation time. It does not override equals, so two events
 * compare by reference.
 */
package app.analytics.event.storage

import app.analytics.event.JsonEvent
import org.json.JSONArray
import org.json.JSONObject

class PurchaseEvent(val sessionId: Long,
                    val level: Int,
                    val price: Double,
                    val orderId: String,
                    val productId: String,
                    val currencyCode: String,
                    val inProgress: List<String>?) : JsonEvent {

    override val code: String = "rp"
    val timestamp = System.currentTimeMillis()

    override val json: String get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("sessionId", sessionId)
        accumulate("level", level)
        accumulate("price", price)
        accumulate("orderId", orderId)
        accumulate("productId", productId)
        accumulate("currencyCode", currencyCode)
        // The inProgress list is copied into a JSON array only when it has entries, so null and an
        // empty list both omit the key; a NaN or infinite price makes the JSON build throw.
        if (!inProgress.isNullOrEmpty()) {
            val json = JSONArray()
            inProgress.map { json.put(it) }
            accumulate("inProgress", json)
        }
    }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t level: $level\n")
        append("\t sessionId: $sessionId\n")
        append("\t price: $price\n")
        append("\t orderId: $orderId\n")
        append("\t productId: $productId\n")
        append("\t currencyCode: $currencyCode\n")
        if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
    }.toString()
}
