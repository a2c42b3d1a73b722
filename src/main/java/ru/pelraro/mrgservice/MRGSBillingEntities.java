/*
 * Value types passed between the game, the billing backends and the delegates. They are a product
 * request built by chaining add, a product response holding either lists or an error, a purchase
 * request with an optional payload, a mutable transaction record, and a purchase result holding
 * either a transaction or an error. The constructors decide which half is filled, and toString on
 * the two answer types picks its text by whether error is set. The outer class only groups them
 * and cannot be instantiated.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The requests and answers of the billing API.
 */
public final class MRGSBillingEntities {

    private MRGSBillingEntities() {
    }

    /** Products to ask the store for: pairs of sku and product type. */
    public static final class MRGSBankProductsRequest {

        private final List<MRGSPair> items = new ArrayList<>();

        /**
         * Returns this, so calls chain: new MRGSBankProductsRequest().add("a", "t").add("b", "t")
         * holds two pairs in order, and duplicates are kept.
         */
        public MRGSBankProductsRequest add(String sku, String type) {
            items.add(new MRGSPair(sku, type));
            return this;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public List<MRGSPair> getItems() {
            // Returns the internal list, so a caller's changes alter the request itself.
            return items;
        }
    }

    /** The store's answer: the products it knows and the skus it does not, or an error. */
    public static final class MRGSBankProductsResponse {

        private final List<MRGSPurchaseItem> items;
        private final List<String> invalidProductIdentifiers;
        private final MRGSError error;

        public MRGSBankProductsResponse(List<? extends MRGSPurchaseItem> items, List<String> invalidProductIdentifiers) {
            // The lists are copied, so later changes to the caller's lists do not reach the
            // response; a null list throws from the ArrayList constructor.
            this.items = new ArrayList<>(items);
            this.invalidProductIdentifiers = new ArrayList<>(invalidProductIdentifiers);
            this.error = null;
        }

        public MRGSBankProductsResponse(MRGSError error) {
            // The error form has empty immutable lists, so getItems never returns null, but adding
            // to the returned list throws UnsupportedOperationException.
            this.items = Collections.emptyList();
            this.invalidProductIdentifiers = Collections.emptyList();
            this.error = error;
        }

        public List<MRGSPurchaseItem> getItems() {
            return items;
        }

        public List<String> getInvalidProductIdentifiers() {
            return invalidProductIdentifiers;
        }

        public MRGSError getError() {
            return error;
        }

        @NonNull
        @Override
        public String toString() {
            // When an error is set, only its text is printed and the empty lists are left out.
            return error != null ? "products error: " + error : "products: " + items + ", invalid: " + invalidProductIdentifiers;
        }
    }

    /** A purchase the game asks for. */
    public static final class MRGSBankPurchaseRequest {

        final String productIdentifier;
        final Optional<String> developerPayload;

        public MRGSBankPurchaseRequest(String productIdentifier, String developerPayload) {
            this.productIdentifier = productIdentifier;
            // A null payload becomes an empty Optional here, so callers test presence rather than
            // null.
            this.developerPayload = Optional.ofNullable(developerPayload);
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }
    }

    /** The store's record of a purchase. */
    public static final class MRGSBankTransaction {

        /**
         * Both fields start null and are filled only through the setters.
         */
        private String transactionIdentifier;
        private String rawPurchaseResult;

        public String getTransactionIdentifier() {
            return transactionIdentifier;
        }

        public void setTransactionIdentifier(String transactionIdentifier) {
            this.transactionIdentifier = transactionIdentifier;
        }

        public String getRawPurchaseResult() {
            return rawPurchaseResult;
        }

        public void setRawPurchaseResult(String rawPurchaseResult) {
            this.rawPurchaseResult = rawPurchaseResult;
        }
    }

    /** How a purchase ended: with a transaction, or with an error. */
    public static final class MRGSBankPurchaseResult {

        private final String productIdentifier;
        private final MRGSPurchaseItem purchaseItem;
        private final MRGSBankTransaction transaction;
        private final MRGSError error;
        private final String developerPayload;

        public MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSBankTransaction transaction, String developerPayload) {
            // Success form, where error stays null. The two public constructors differ only in the
            // type of the third parameter, so a bare null there is ambiguous and needs a cast.
            this(productIdentifier, purchaseItem, transaction, null, developerPayload);
        }

        public MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSError error, String developerPayload) {
            // Failure form, where transaction stays null.
            this(productIdentifier, purchaseItem, null, error, developerPayload);
        }

        private MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSBankTransaction transaction,
                                       MRGSError error, String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.purchaseItem = purchaseItem;
            this.transaction = transaction;
            this.error = error;
            this.developerPayload = developerPayload;
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public MRGSPurchaseItem getPurchaseItem() {
            return purchaseItem;
        }

        public MRGSBankTransaction getTransaction() {
            return transaction;
        }

        public MRGSError getError() {
            return error;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }

        @NonNull
        @Override
        public String toString() {
            // Example: sku "a", a null payload and an error print "sku=a, payload=null, error="
            // followed by the error's string form.
            return "sku=" + productIdentifier + ", payload=" + developerPayload
                    + (error != null ? ", error=" + error : ", transaction=" + transaction.getTransactionIdentifier());
        }
    }
}
