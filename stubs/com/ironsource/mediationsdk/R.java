/*
 * Stand-in for the ad SDK's banner manager (the ad SDK is not rebuilt here): the members that
 * R$2 calls, keeping the state and the events it is handed so that a caller can read them back.
 */
package com.ironsource.mediationsdk;

import java.util.ArrayList;
import java.util.List;

public class R {
    public enum a_2 { NOT_INITIATED, READY_TO_LOAD, LOADING, LOADED }

    public BannerTimer e = new BannerTimer();
    public BannerSmash h_3;
    public int i_2;
    public IronSourceBannerLayout f_3;
    public String g;

    public a_2 state = a_2.LOADED;
    public final List<int[]> events = new ArrayList<>();

    /** Records an event: its id and the session id it belongs to. */
    public void a(int eventId, Object[][] extraData, int sessionId) {
        events.add(new int[] {eventId, sessionId});
    }

    public void a(a_2 newState) {
        state = newState;
    }
}
