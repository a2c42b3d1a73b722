/*
 * Adapts a client Product into the library's MRGSPurchaseItem by copying its sku, price, currency,
 * texts and raw JSON into the base fields when it is built, while keeping the Product for later
 * purchase requests.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.mygames.Product;

/**
 * Declares details of product
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesPurchaseItem extends MRGSPurchaseItem {

    /**
     * Kept because a purchase needs the client's own Product object in its PurchaseParams.
     */
    private final Product product;

    private MyGamesPurchaseItem(@NonNull Product product) {
        this.product = product;

        // MRGSPurchaseItem fields
        rawPurchaseInfo = product.getOriginalJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = product.getSku();
        price = product.getPrice();
        // Stored as the decimal text of the micros amount, so 1990000 becomes "1990000".
        priceMicros = String.valueOf(product.getPriceAmountMicros());
        currency = product.getPriceCurrencyCode();
        title = product.getTitle();
        description = product.getDescription();
    }

    public static MyGamesPurchaseItem from(@NonNull Product product) {
        return new MyGamesPurchaseItem(product);
    }

    @NonNull
    public Product getProduct() {
        return product;
    }
}
