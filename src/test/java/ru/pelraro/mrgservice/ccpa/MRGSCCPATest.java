/*
 * Tests MRGSCCPA's user preference, its California check and the geo-IP fetch behind it. A
 * preference set through MRGSCCPA or MRGSCCPAImpl is expected to push a share flag into
 * PrivacyMediator at once and to be applied again by a newly built MRGSCCPAImpl, while the country
 * arrives through CountryFetcher and onCountryChanged. The tests that need a server start
 * MRGService through Await.start first.
 */
package ru.pelraro.mrgservice.ccpa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Await;
import ru.pelraro.mrgservice.MRGSGeoIpInfo;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import stub.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSCCPATest {

    /**
     * Built as a field, so each test method gets its own activity, since JUnit makes a new test
     * instance per method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** B9: the preference applied at once and kept for the next start, the country fetched from the server. */
    @Test
    public void preferenceAndCountry() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Await.start(server);
            MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
            assertEquals(MRGSCCPA.USER_PREFERENCE_NOT_SHARING, ccpa.getCCPAUserPreference());
            assertEquals(Boolean.FALSE, PrivacyMediator.getShareData());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
            assertEquals(Boolean.TRUE, PrivacyMediator.getShareData());
            // After each change a new MRGSCCPAImpl is built, and getShareData is expected to match
            // the preference stored last.
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
            new MRGSCCPAImpl(activity);
            assertEquals(Boolean.FALSE, PrivacyMediator.getShareData());
            ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
            new MRGSCCPAImpl(activity);
            assertEquals(Boolean.TRUE, PrivacyMediator.getShareData());

            // The lowercase values are still expected to make isUnderCCPA true.
            server.enqueue("/geoip", 200, "{\"country\":\"us\",\"region\":\"ca\"}");
            Bundle options = new Bundle();
            options.putString(MRGService.OPTION_HOST, server.url());
            options.putBoolean("useMyGamesBillingOnly", true);
            MRGService.start(activity, "app1", "secret1", options, null); // the start fetches the country
            Await.until(ccpa::isUnderCCPA);
            // The country is requested with GET on /geoip.
            assertTrue(server.requests().stream().anyMatch(r -> (r.method + " " + r.path).equals("GET /geoip")));
        }
    }

    /** B10: the geo-IP JSON parsed; missing or null fields read as "", anything but an object refused. */
    @Test
    public void geoIpInfo() throws Exception {
        MRGSGeoIpInfo info = new MRGSGeoIpInfo("{\"country\":\"US\",\"region\":\"CA\"}");
        assertEquals("US/CA", info.getCountry() + "/" + info.getRegion());
        info = new MRGSGeoIpInfo("{\"region\":null}");
        // A null region and a missing country both read as empty strings, giving "/".
        assertEquals("/", info.getCountry() + "/" + info.getRegion());
        // A JSON array, bare text and the empty string each throw JSONException.
        for (String bad : new String[]{"[\"US\"]", "US", ""}) {
            try {
                new MRGSGeoIpInfo(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void preferenceOutOfRangeIsStoredAsShare() {
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        // 2 and -1 both lie outside the two preferences and are stored as USER_PREFERENCE_SHARE,
        // replacing the NOT_SHARING set just before.
        ccpa.setCCPAUserPreference(2);
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, ccpa.getCCPAUserPreference());
        ccpa.setCCPAUserPreference(-1);
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, ccpa.getCCPAUserPreference());
    }

    /** Only US with CA is under CCPA; no country (a failed fetch) keeps what was stored. */
    @Test
    public void underCCPAOnlyForCalifornia() {
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        ccpa.onCountryChanged(new Country("US", "CA"));
        assertTrue(ccpa.isUnderCCPA());
        // null leaves the earlier US/CA result in place.
        ccpa.onCountryChanged(null);
        assertTrue(ccpa.isUnderCCPA());
        ccpa.onCountryChanged(new Country("US", "TX"));
        assertFalse(ccpa.isUnderCCPA());
        // Country and region are not interchangeable: CA as the country with US as the region is
        // not under CCPA.
        ccpa.onCountryChanged(new Country("CA", "US"));
        assertFalse(ccpa.isUnderCCPA());
    }

    /** An HTTP error or a malformed answer hands on null. */
    @Test
    public void failedFetchGivesNull() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Await.start(server);
            // The first answer has a valid body but status 500; the second is 200 with truncated
            // JSON. Both must hand on null.
            server.enqueue("/geoip", 500, "{\"country\":\"US\",\"region\":\"CA\"}");
            server.enqueue("/geoip", 200, "{\"country\":\"US\",");
            for (int i = 0; i < 2; i++) {
                // The x/y value lets the wait tell a delivered null from no delivery yet; the wait
                // ends as soon as got[0] changes.
                final Country[] got = {new Country("x", "y")};
                CountryFetcher.fetchCountry(country -> got[0] = country);
                Await.until(() -> got[0] == null || !"x".equals(got[0].country));
                assertNull(got[0]);
            }
        }
    }

    /** Reset clears the stored state and re-allows the sharing that an earlier preference prevented. */
    @Test
    public void resetClearsTheStoredState() {
        MRGSCCPAImpl ccpa = new MRGSCCPAImpl(activity);
        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        ccpa.onCountryChanged(new Country("US", "CA"));
        ccpa.reset();
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, ccpa.getCCPAUserPreference());
        assertFalse(ccpa.isUnderCCPA());
        assertEquals(Boolean.TRUE, PrivacyMediator.getShareData());
    }
}
