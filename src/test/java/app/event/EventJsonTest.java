/*
 * Builds each event type directly and parses its getJson output, checking key names, value kinds
 * and which absent values drop their keys. Runs under Robolectric so the Android org.json classes
 * work.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.analytics.event.ReferrerEvent;
import app.analytics.event.Resources;
import app.analytics.event.storage.PurchaseRecord;
import app.analytics.event.storage.SubscriptionRestoreEvent;
import app.event.json.CustomEvent;
import app.people.PeopleEvent;
import app.people.PeopleParameterBoolean;
import app.people.PeopleParameterDouble;
import app.people.PeopleParameterEmpty;
import app.people.PeopleParameterGender;
import app.people.PeopleParameterLong;
import app.people.PeopleParameterString;
import app.people.PeopleValue;
import app.storage.packages.PackageInfo;
import app.storage.packages.PackagesRecord;
import com.devtodev.analytics.external.people.DTDGender;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import telemetry.event.ProgressEvent;
import telemetry.event.PurchaseEvent;
import telemetry.progression.ProgressionEvent;
import telemetry.progression.ProgressionParameter;

/** A3: the JSON each event class builds, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EventJsonTest {

    @Test
    public void customEventGivesItsJson() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("coins", 5);
        JSONObject json = new JSONObject(new CustomEvent(3, 77L, "boss", params, Arrays.asList("q1", "q2")).getJson());
        assertEquals("ce", json.getString("code"));
        assertEquals("boss", json.getString("name"));
        assertEquals(77L, json.getLong("sessionId"));
        assertEquals(5, json.getJSONObject("parameters").getInt("coins"));
        assertEquals("[\"q1\",\"q2\"]", json.getJSONArray("inProgress").toString());
    }

    @Test
    public void nullOrEmptyValuesLeaveTheirKeysOut() throws Exception {
        // An empty map and an empty list leave both keys out instead of writing {} or [].
        JSONObject custom = new JSONObject(new CustomEvent(1, 2L, "n", Collections.emptyMap(), Collections.emptyList()).getJson());
        assertFalse(custom.has("parameters") || custom.has("inProgress"));
        // Of the referrer's arguments only source is written here; the others add none of the
        // checked keys.
        JSONObject referrer = new JSONObject(new ReferrerEvent(null, "store", null, null, null, null, null, "").getJson());
        assertEquals("store", referrer.getString("source"));
        assertFalse(referrer.has("sessionId") || referrer.has("campaign") || referrer.has("inProgress"));
        JSONObject purchase = new JSONObject(new PurchaseEvent("pp", 10L, 4, null, null).getJson());
        assertFalse(purchase.has("button") || purchase.has("inProgress"));
        Map<String, Long> gold = Collections.singletonMap("gold", 10L);
        // The spent resources, given first, are written; the empty earned ones are left out, and
        // the parameter keeps only its non-null field.
        JSONObject progression = new JSONObject(new ProgressionEvent(1L, 2, "loc",
                new ProgressionParameter(true, null, null, null), new Resources(gold), new Resources(Collections.emptyMap())).getJson());
        assertEquals("{\"success\":true}", progression.getJSONObject("parameters").toString());
        assertEquals(10L, progression.getJSONObject("spent").getLong("gold"));
        assertFalse(progression.has("earned"));
    }

    @Test
    public void inProgressStringIsOneElement() throws Exception {
        // A single string becomes a one-element array and is not split into characters, so "ab"
        // gives ["ab"].
        assertEquals("[\"ab\"]", new JSONObject(new ProgressEvent("pr", 1L, 2, "ab").getJson()).getJSONArray("inProgress").toString());
        assertEquals("[\"xy\"]", new JSONObject(new PurchaseEvent("po", 1L, 2, "ok", "xy").getJson()).getJSONArray("inProgress").toString());
        assertEquals("[\"zz\"]", new JSONObject(new ReferrerEvent(null, null, null, null, null, null, null, "zz").getJson()).getJSONArray("inProgress").toString());
    }

    @Test
    public void peopleParametersAreWrittenByKind() throws Exception {
        Map<String, PeopleValue> params = new LinkedHashMap<>();
        params.put("s", new PeopleParameterString("x"));
        params.put("l", new PeopleParameterLong(7L));
        params.put("d", new PeopleParameterDouble(1.5));
        params.put("b", new PeopleParameterBoolean(true));
        params.put("g", new PeopleParameterGender(DTDGender.Female));
        params.put("e", new PeopleParameterEmpty(null));
        // Each value keeps its JSON kind: the gender is written as its int value, and an empty
        // parameter as an explicit null under its key.
        JSONObject p = new JSONObject(new PeopleEvent(1L, 2L, params, null).getJson()).getJSONObject("parameters");
        assertEquals("x", p.getString("s"));
        assertEquals(7L, p.getLong("l"));
        assertEquals(1.5, p.getDouble("d"), 0);
        assertTrue(p.getBoolean("b"));
        assertEquals(DTDGender.Female.getValue(), p.getInt("g"));
        assertTrue(p.has("e") && p.isNull("e"));
        // Unlike the custom event, a null parameter map writes parameters as null instead of
        // dropping the key.
        assertTrue(new JSONObject(new PeopleEvent(1L, 2L, null, null).getJson()).isNull("parameters"));
    }

    @Test
    public void restoreListsEachPurchaseWithItsTransactions() throws Exception {
        JSONObject json = new JSONObject(new SubscriptionRestoreEvent(Arrays.asList(
                new PurchaseRecord("p1", new JSONArray().put("t1").put("t2")),
                new PurchaseRecord("p2", new JSONArray()))).getJson());
        // Records stay in order as {productID, transactionIds}; a record with no transactions
        // still gets an empty array.
        JSONArray transactions = json.getJSONArray("transactions");
        assertEquals(2, transactions.length());
        assertEquals("p1", transactions.getJSONObject(0).getString("productID"));
        assertEquals("[\"t1\",\"t2\"]", transactions.getJSONObject(0).getJSONArray("transactionIds").toString());
        assertEquals(0, transactions.getJSONObject(1).getJSONArray("transactionIds").length());
        // With no records the key is still written, as an empty array.
        assertEquals(0, new JSONObject(new SubscriptionRestoreEvent(Collections.emptyList()).getJson()).getJSONArray("transactions").length());
    }

    @Test
    public void packagesRecordJsonHoldsEachPackageAndItsEvents() throws Exception {
        PackageInfo info = new PackageInfo("en", "1.0", null, "2.0", 20L, "app.bundle", null, "store",
                new java.util.ArrayList<>(Collections.singletonList(new ProgressEvent("pr", 1L, 2, null).getJson())));
        // Each package's events are held as JSON strings and come out as nested objects, so their
        // codes can be read.
        JSONObject pkg = new JSONObject(new PackagesRecord(-1, 1, null, Collections.singletonList(info), "u").getJson())
                .getJSONArray("packages").getJSONObject(0);
        assertEquals("en", pkg.getString("language"));
        // Null package fields leave appBuildVersion and engine out.
        assertFalse(pkg.has("appBuildVersion") || pkg.has("engine"));
        assertEquals("pr", pkg.getJSONArray("events").getJSONObject(0).getString("code"));
    }
}
