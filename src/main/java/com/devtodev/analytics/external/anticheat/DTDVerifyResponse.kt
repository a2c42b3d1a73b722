/*
 * BackendApi.verifyPayment returns this: a receipt status and an optional result text, both
 * printed by toString.
 */
package com.devtodev.analytics.external.anticheat

class DTDVerifyResponse(val receiptStatus: DTDReceiptStatus, val verificationResult: String?) {
    override fun toString(): String = "DTDVerifyResponse(receiptStatus=$receiptStatus, verificationResult=$verificationResult)"
}
