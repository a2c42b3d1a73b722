/*
 * Mutable holder for a store product and a purchase result, filled field by field by the billing
 * code; its toString is the item text that MRGSPayLog.log stores.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

/**
 * A product as the billing backend knows it: the store's details and, after a purchase, its
 * transaction id and result code.
 */
public class MRGSPurchaseItem {

    public String sku;
    /** The product type the game gave when it asked for the product. */
    public String type;
    public String price;
    public String priceMicros;
    public String currency;
    public String title;
    public String description;
    public String developerPayload;
    public String transactionId;
    public int resultCode;
    /** The store's JSON of the product, and the same as a map. */
    public String rawPurchaseInfo;
    public MRGSMap dictionary;

    public MRGSPurchaseItem() {
    }

    public MRGSPurchaseItem(String sku) {
        // Sets only sku; every other field stays null or 0 until it is filled.
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out description, developerPayload, rawPurchaseInfo and dictionary; only the
        // listed fields reach pay-log lines.
        return "MRGSPurchaseItem{sku=" + sku + ", type=" + type + ", price=" + price + ", priceMicros=" + priceMicros
                + ", currency=" + currency + ", title=" + title + ", transactionId=" + transactionId
                + ", resultCode=" + resultCode + "}";
    }
}
