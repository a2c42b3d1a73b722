/*
 * Bundles a list of purchase records into one JSON event with code "sbsr". Each record becomes an
 * object holding its product id and transaction ids, listed under "transactions". The text dump
 * walks the same records and puts each transaction id on its own line.
 */
package app.analytics.event.storage

import app.analytics.event.JsonEvent
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionRestoreEvent(val purchaseList: List<PurchaseRecord>): JsonEvent {

    override val code: String = "sbsr"
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        // An empty purchaseList still writes "transactions" as an empty array, while toString then
        // prints no transactions header.
        JSONArray().apply {
            purchaseList.forEach {
                JSONObject().apply {
                    accumulate("productID", it.productId)
                    accumulate("transactionIds", it.transactionIds)
                }.also {
                    this.put(it)
                }
            }
        }.let {
            accumulate("transactions", it)
        }
    }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        if (purchaseList.isNotEmpty()) append("\t transactions: \n")
        purchaseList.forEach {
            append("\t\t productID: ${it.productId}\n")
            if (it.transactionIds.length() != 0) append("\t\t transactionIds: \n")
            for (i in 0 until it.transactionIds.length()) {
                append("\t\t\t ${it.transactionIds[i]}\n")
            }
        }
    }.toString()

}
