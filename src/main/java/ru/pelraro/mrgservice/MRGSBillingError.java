/*
 * Creates MRGSError values tagged with one of two domain strings. The constructor is private, so
 * the static factories are the only way to make one. unknownUser is the common-domain error with
 * code 1.
 */
package ru.pelraro.mrgservice;

/**
 * Billing errors: the common billing domain and the MyGames client's domain.
 */
public class MRGSBillingError extends MRGSError {

    public static final String DOMAIN = "MRGSBilling";
    public static final String MY_GAMES_DOMAIN = "MyGamesBilling";

    private MRGSBillingError(String domain, int code, String errorText) {
        super(domain, code, errorText);
    }

    public static MRGSError MRGSBillingError(int code, String errorText) {
        return new MRGSBillingError(DOMAIN, code, errorText);
    }

    public static MRGSError MyGamesBillingError(int code, String errorText) {
        return new MRGSBillingError(MY_GAMES_DOMAIN, code, errorText);
    }

    /** A purchase asked for while no user is logged in. */
    public static MRGSError unknownUser() {
        return MRGSBillingError(1, "[MRGS] BuyItem: no current user");
    }
}
