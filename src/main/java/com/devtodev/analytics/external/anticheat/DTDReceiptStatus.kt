/*
 * The four statuses that a DTDVerifyResponse carries in receiptStatus.
 */
package com.devtodev.analytics.external.anticheat

/**
 * Result of a payment-receipt verification.
 */
enum class DTDReceiptStatus {
    ReceiptValid,
    ReceiptNotValid,
    ReceiptServerError,
    ReceiptInternalError,
}
