/*
 * Translates purchase data carried in Intents, Bundles and JSON strings into OperationResult and
 * Purchase objects, using code 0 for success, 5 for a failed purchase and 6 for internal or data
 * errors. retrieveResult and retrievePurchases read the extras of a purchase-update Intent.
 * purchaseOperationResult maps a status JSON to a result. createPurchaseResultJson rewrites that
 * status JSON into purchase data with productId, developerPayload and purchaseState. Missing or
 * malformed input is logged and becomes a code 6 result, an empty message or null.
 */
package ru.pelraro.mrgservice.mygames;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingHelper {

    /**
     * Bundle keys read from the purchase-update Intent extras.
     */
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_RESPONSE_MESSAGE = "response_message";
    static final String EXTRA_INAPP_PURCHASE_DATA = "inapp_purchase_data";

    private static final String J_STATUS = "status";
    private static final String J_DETAIL = "detail";

    /**
     * Values of the "status" field in a purchase result JSON.
     */
    private static final String STATUS_SUCCESS = "successfulPurchase";
    private static final String STATUS_FAILED = "failedPurchase";

    private BillingHelper() {
    }

    /**
     * A null Intent gives code 6. Otherwise code and message are read separately from the extras,
     * so missing extras give code 6 with an empty message.
     */
    public static OperationResult retrieveResult(Intent intent) {
        if (intent == null) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        }
        return OperationResult.newBuilder()
                .setResponseCode(retrieveResultCode(intent.getExtras()))
                .setResponseMessage(retrieveResultMessage(intent.getExtras()))
                .build();
    }

    private static int retrieveResultCode(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }
        // A missing response_code counts as success and returns 0; a value of any type other than
        // Integer, such as a Long or a String, returns 6.
        final Object code = bundle.get(EXTRA_RESPONSE_CODE);
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        final String cause = "Unexpected type for bundle response code: " + code.getClass().getName();
        MRGSLog.d("BillingHelper#retrieveResultCode: " + cause);
        return 6;
    }

    @NonNull
    public static String retrieveResultMessage(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }
        // Never returns null: a missing or non-String message yields "".
        final Object message = bundle.get(EXTRA_RESPONSE_MESSAGE);
        if (message == null) {
            return "";
        }
        if (message instanceof String) {
            return (String) message;
        }
        final String cause = "Unexpected type for message: " + message.getClass().getName();
        MRGSLog.d("BillingHelper#retrieveResultMessage: " + cause);
        return "";
    }


    /**
     * At most one purchase per Bundle, taken from the inapp_purchase_data string. A null Bundle,
     * or missing, empty or unparsable data, returns null rather than an empty list.
     */
    @Nullable
    public static List<Purchase> retrievePurchases(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        final Purchase purchase = toPurchase(bundle.getString(EXTRA_INAPP_PURCHASE_DATA));
        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }
        return Collections.singletonList(purchase);
    }

    @Nullable
    private static Purchase toPurchase(String purchaseJson) {
        if (purchaseJson == null || purchaseJson.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }
        try {
            // A JSONException from the Purchase constructor is treated as bad data and yields
            // null.
            return new Purchase(purchaseJson);
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseJson);
            return null;
        }
    }

    /**
     * {"status":"successfulPurchase"} gives 0 and "OK"; {"status":"failedPurchase","detail":"x"}
     * gives 5 and "x"; failedPurchase without a detail gives 5 with the generic message; any other
     * or missing status, empty input or invalid JSON gives 6.
     */
    @NonNull
    public static OperationResult purchaseOperationResult(String purchaseResult) {
        if (purchaseResult == null || purchaseResult.length() == 0) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Purchase result is empty.")
                    .build();
        }
        try {
            final JSONObject result = new JSONObject(purchaseResult);
            if (STATUS_SUCCESS.equals(result.optString("status"))) {
                return OperationResult.newBuilder()
                        .setResponseCode(0)
                        .setResponseMessage("OK").build();
            } else if (STATUS_FAILED.equals(result.optString("status"))) {
                final String detail = result.optString(J_DETAIL);
                final String message;
                if (detail == null || detail.length() == 0) {
                    message = "An internal error occurred.";
                } else {
                    message = detail;
                }
                return OperationResult.newBuilder()
                        .setResponseCode(5)
                        .setResponseMessage(message)
                        .build();
            }
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseResult);
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Received an invalid purchase data.")
                    .build();
        }
    }

    /**
     * For {"status":"successfulPurchase","orderId":"o"} with product_id "p" and developer_payload
     * "d", the result holds orderId "o", purchaseState 1, productId "p" and developerPayload "d".
     * Any other status sets purchaseState 0, and empty inputs or invalid JSON return null.
     */
    @Nullable
    public static String createPurchaseResultJson(Bundle productData, String purchaseResult) {
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }
        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }
        try {
            final JSONObject result = new JSONObject(purchaseResult);
            final boolean success = STATUS_SUCCESS.equals(result.optString("status"));
            result.put("purchaseState", success ? 1 : 0);
            result.put("productId", productData.getString("product_id"));
            result.put("developerPayload", productData.getString("developer_payload"));
            // status is removed only after it has been read for purchaseState, so it does not
            // remain in the purchase data.
            result.remove("status");
            return result.toString();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
            return null;
        }
    }
}
