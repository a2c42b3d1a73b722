package app.analytics.event.storage

import org.json.JSONArray

/**
 * One restored subscription: its product and the ids of its transactions.
 */
class PurchaseRecord(val productId: String, val transactionIds: JSONArray)
