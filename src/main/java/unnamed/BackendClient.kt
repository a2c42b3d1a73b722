/*
 * Sends the analytics backend's requests for config, identification, receipt verification,
 * messaging categories and reports. Each is a POST to a path under baseUrl, with the app id as a
 * query parameter and a body built by the content factory from the payload's JSON and identifiers.
 * Each method maps the network's Response variant to its own result type, with fixed fallback
 * values for error variants. Only verifyPayment catches exceptions, and fetchMessagingConfig
 * declares JSONException. baseUrl is read again for every request, so a change to Core.baseUrl
 * applies from the next call.
 */
package unnamed

import com.devtodev.analytics.external.anticheat.DTDReceiptStatus
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.backend.BackendConfig
import com.devtodev.analytics.internal.backend.ConfigErr
import com.devtodev.analytics.internal.backend.ConfigNoConnection
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.network.INetwork
import com.devtodev.analytics.internal.network.IRequestBuilder
import com.devtodev.analytics.internal.network.Response

import analytics.messaging.model.MessagingButton
import analytics.messaging.model.MessagingCategories
import analytics.messaging.model.MessagingCategory

import app.sdk.analytics.core.backend.api.BackendApi
import app.sdk.analytics.core.backend.api.IdentificationError
import app.sdk.analytics.core.backend.api.IdentificationNone
import app.sdk.analytics.core.backend.api.IdentificationResult
import app.sdk.analytics.core.backend.api.IdentificationRetry
import app.sdk.analytics.core.backend.api.JsonParser
import app.sdk.analytics.core.backend.api.ReportResult
import app.sdk.analytics.core.backend.api.ReportResult.ReportFailure
import app.sdk.analytics.core.backend.api.ReportResult.ReportSuccess
import app.sdk.analytics.core.backend.api.RequestPayload

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own. Each call builds a fresh request from the network, the factory shapes
 * the body and headers, and the parser reads config and identification answers.
 */
class BackendClient(private val network: INetwork,
                    private val contentFactory: ContentFactory,
                    private val jsonParser: JsonParser): BackendApi {

    /**
     * Only a successful result reaches the parser. Read errors, a null connection and server error
     * codes all give ConfigNoConnection, and only server errors log their code and message. Any
     * other Response kind gives ConfigErr.
     */
    override fun fetchConfig(appId: String, message: RequestPayload): BackendConfig {
        val request: IRequestBuilder = network.post("$baseUrl/v2/analytics/config")
        request.setQueryParam("appId", appId)
        request.setContent(contentFactory.createContent(message.json, message.identifiers))
        return when(val response = request.build().send()) {
            is Response.ResponseResult -> {
                jsonParser.parseConfig(response.result)
            }
            is Response.ResponseDataReadError -> ConfigNoConnection
            is Response.ResponseConnectionNull -> ConfigNoConnection
            is Response.ResponseError -> {
                Logger.error("${response.responseCode} ${response.responseMessage}", null)
                ConfigNoConnection
            }
            else -> ConfigErr
        }
    }

    /**
     * This method never builds IdentificationRetry itself, so any result other than error or none
     * comes from jsonParser.
     */
    override fun fetchIdentification(appId: String, message: RequestPayload): IdentificationResult {
        val request: IRequestBuilder = network.post("$baseUrl/v2/analytics/identification")
        request.setQueryParam("appId", appId)
        request.setContent(contentFactory.createContent(message.json, message.identifiers))
        // The server's do-not-retry answer is an error with its code, not a retry. Unlisted
        // response kinds, including read errors and a null connection, give IdentificationNone.
        return when(val response = request.build().send()) {
            is Response.ResponseResult -> jsonParser.parseIdentification(response.result)
            is Response.DoNotRetryIdentification -> IdentificationError(responseCode = response.code, responseMessage = null)
            is Response.ResponseError -> IdentificationError(responseCode = response.responseCode, responseMessage = response.responseMessage)
            else -> IdentificationNone
        }
    }

    /**
     * The request is built before the try, so only failures while sending or parsing the response
     * reach the catch, which returns ReceiptInternalError.
     */
    override fun verifyPayment(appId: String, message: RequestPayload): DTDVerifyResponse {
        val request = network.post("$baseUrl/v2/verify/payment").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()

        try {
            return when (val response = request.send()) {
                is Response.ResponseResult -> {
                    // A missing or non-numeric status makes getLong throw JSONException, which the
                    // catch below turns into ReceiptInternalError.
                    JSONObject(response.result).let { json ->
                        val status = json.getLong("status")
                        // isNull is true for both an absent key and a JSON null, so either one
                        // gives an empty message.
                        val message =
                            if (json.isNull("verificationResult")) "" else json.getString("verificationResult")
                        // Status 0 means valid and 1 means not valid. Status 2 and any other
                        // number, for example 7, give ReceiptServerError.
                        val statusEnum: DTDReceiptStatus = when (status) {
                            0L -> DTDReceiptStatus.ReceiptValid
                            1L -> DTDReceiptStatus.ReceiptNotValid
                            2L -> DTDReceiptStatus.ReceiptServerError
                            else -> DTDReceiptStatus.ReceiptServerError
                        }
                        DTDVerifyResponse(statusEnum, message).also {
                            Logger.info("[Backend Module] Receipt verification result: \n\t$it", null)
                        }
                    }
                }
                is Response.ResponseError -> {
                    // A server error code gives ReceiptServerError with no message, while other
                    // non-result kinds, such as read errors, give ReceiptInternalError.
                    Logger.error("[Backend Module] Failed to send receipt, status code: ${response.responseCode}", null)
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptServerError, null)
                }
                else -> {
                    Logger.error("[Backend Module] Failed to send receipt", null)
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
                }
            }
        } catch (e: Exception) {
            Logger.error("[Backend Module] Can't build request for verification of receipt. Error:", e)
            return DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
        }
    }

    /**
     * Any non-result response gives empty categories. On success every read uses a get call, so a
     * missing key or a wrong type throws JSONException to the caller and no partial result is
     * returned.
     */
    @Throws(JSONException::class)
    override fun fetchMessagingConfig(appId: String, message: RequestPayload): MessagingCategories {
        val request = network.post("$baseUrl/v2/messaging/config").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
        }.build()

        return when(val response = request.send()) {
            is Response.ResponseResult -> {
                val pushCategories = JSONObject(response.result).getJSONObject("pushCategories")
                val version = pushCategories.getLong("version")
                val categories = pushCategories.getJSONArray("categories")
                MessagingCategories().apply {
                    for (i in 0 until categories.length()) {
                        val categoryJson = categories.getJSONObject(i)
                        val id = categoryJson.getString("id")
                        val buttonsJson = categoryJson.getJSONArray("buttons")
                        val buttons = mutableListOf<MessagingButton>()
                        for (j in 0 until buttonsJson.length()) {
                            // A button entry that is not an object fails this cast with
                            // ClassCastException, not JSONException.
                            val button = buttonsJson.get(j) as JSONObject
                            val buttonId = button.getString("id")
                            val activationMode = button.getString("activationMode")
                            val text = button.getString("text")
                            buttons.add(MessagingButton(buttonId, activationMode, text))
                        }
                        val category = MessagingCategory(id, buttons)
                        // Inside apply, this.categories is the result's list, not the local JSON
                        // array that is also named categories.
                        this.categories.add(category)
                    }
                }
            }
            else -> {
                MessagingCategories()
            }
        }
    }


    /**
     * reportUuid goes out as the request identifier and in the log lines. Every non-result
     * response is ReportFailure. Server errors log the failed package and status, and read errors
     * log their message.
     */
    override fun sendReport(appId: String, message: RequestPayload, reportUuid: String): ReportResult {
        val request = network.post("$baseUrl/v2/analytics/report").apply {
            setQueryParam("appId", appId)
            setContent(contentFactory.createContent(message.json, message.identifiers))
            setRequestIdentifier(reportUuid)
        }.build()
        return when (val response = request.send()) {
            is Response.ResponseResult -> ReportSuccess
            is Response.ResponseError -> {
                Logger.error(response.failedPackage, null)
                Logger.error("Failed to send Report [$reportUuid] with status code: ${response.responseCode} ${response.responseMessage}", null)
                ReportFailure
            }
            is Response.ResponseDataReadError -> {
                Logger.error("Report [$reportUuid] submission failed: ${response.message}", null)
                ReportFailure
            }
            else -> ReportFailure
        }
    }

    /**
     * An empty Core.baseUrl falls back to the default gateway, and the value is recomputed on
     * every access.
     */
    val baseUrl: String
        get() {
            val initial = Core.baseUrl
            val base = initial.takeIf { it.isNotEmpty() } ?: "https://statgw.devtodev.com"
            val suffix = ""
            return if (suffix.isNotEmpty()) base + suffix else base
        }
}
