/*
 * Base class of the billing backends and holder of the one chosen backend. createInstance sets the
 * static instance from the store name or the myGamesOnly flag and falls back with an error log for
 * unknown names. getInstance returns the instance as it is, null until then, and isInstantiated
 * tells the two cases apart. The payload map stores one developer payload per sku. The abstract
 * methods are the operations each backend provides, and requestSuccess and requestFail receive the
 * server's receipt-check answers.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The billing API the game calls. {@link #createInstance} picks the backend once, from the
 * billing module's options: MyGames, or the store named there.
 */
public abstract class MRGSBilling {

    private static volatile MRGSBilling instance;

    /** Developer payloads of the purchases under way, by sku. */
    private final Map<String, String> developerPayloads = Collections.synchronizedMap(new HashMap<String, String>());

    /** Answers whether purchases can be made. */
    public interface MRGSBillingAvailableCallback {

        void onAvailable(boolean available);
    }

    /**
     * Synchronized, so concurrent calls cannot interleave. myGamesOnly wins over any billingName,
     * and an unknown or null name also ends with MRGSMyGamesBilling.
     */
    static synchronized void createInstance(String billingName, boolean myGamesOnly) {
        if (myGamesOnly) {
            instance = MRGSMyGamesBilling.getInstance();
        } else if ("google".equals(billingName)) {
            instance = MRGSGoogleBillingV2.instance();
        } else if ("samsung".equals(billingName)) {
            instance = MRGSSamsungIAP.instance();
        } else if ("huawei".equals(billingName)) {
            instance = MRGSHuaweiBilling.instance();
        } else {
            MRGSLog.error("MRGSBilling unknown billing \"" + billingName + "\", MyGames billing is used");
            instance = MRGSMyGamesBilling.getInstance();
        }
    }

    public static MRGSBilling getInstance() {
        // Returns null before createInstance has run, unlike MRGSApplication.instance(), which
        // throws.
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    void putDeveloperPayload(String sku, String developerPayload) {
        // A second put for the same sku replaces the earlier payload; the synchronized map guards
        // each single put and get.
        developerPayloads.put(sku, developerPayload);
    }

    Optional<String> getOriginalDeveloperPayload(String sku) {
        // HashMap.get returns null for an sku with no entry, and that null goes to
        // Optional.ofNullable.
        return Optional.ofNullable(developerPayloads.get(sku));
    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    /**
     * BillingDelegateAdapter can wrap an MRGSBillingDelegate into the MRGSBillingDelegateEx form
     * this method takes.
     */
    public abstract void setDelegateEx(MRGSBillingDelegateEx delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    /** Pairs of sku and product type. */
    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> productIdentifiers);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> items);

    public abstract void requestProductsInfoWithRequest(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    /**
     * Returns the answer directly, where the overload above passes it to a callback.
     */
    public abstract boolean isBillingAvailable(Context context);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(String sku, String type, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem item);

    /**
     * MRGSBankPurchaseRequest carries the sku and an optional developer payload in one object.
     */
    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest);

    public abstract void changeItem(String oldSkuIdentifier, String newSkuIdentifier, String developerPayload);

    public abstract void changeItem(String oldSkuIdentifier, String newSkuIdentifier, String developerPayload, String oldPurchaseType);

    public abstract void changeItem(MRGSPurchaseItem oldItem, MRGSPurchaseItem newItem);

    public abstract void redeemPromoCode(String promoCode);

    public abstract void restoreTransaction();

    public abstract void autoRestoreTransactions(boolean restore);

    /** The backend's name: "google", "samsung", "huawei" or "my-games". */
    public abstract String getBillingName();

    /** The game-services server's answer to a receipt check: the response, and its sq. */
    abstract void requestSuccess(String description, String details, MRGSMap debug);

    /** A receipt check that failed: 5 the server's error, 6 a network failure. */
    abstract void requestFail(int code, String description, String details, MRGSMap debug);
}
