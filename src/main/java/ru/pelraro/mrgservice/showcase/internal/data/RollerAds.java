/*
 * Parses one showcase content set from the server's map into an id and an immutable list of
 * campaigns, and keeps the original map so asJsonString can store the set exactly as it arrived.
 * CampaignLoader reads the id and campaigns to fill and check the cache.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * One content set of the showcase, as the server sends it in the campaign answer:
 * {"id": …, "campaigns": [{"id": …, "recipientId": …, "files": ["url", …]}, …]}.
 */
public final class RollerAds {

    private final String id;
    private final List<Campaign> campaigns;
    private final MRGSMap source;

    private RollerAds(String id, List<Campaign> campaigns, MRGSMap source) {
        this.id = id;
        this.campaigns = campaigns;
        this.source = source;
    }

    @NonNull
    public static RollerAds fromMRGSMap(@NonNull MRGSMap map) {
        List<Campaign> campaigns = new ArrayList<>();
        Object list = map.get("campaigns");
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                // Entries that are not maps are skipped silently, so one malformed entry does not
                // drop the whole set.
                if (item instanceof MRGSMap) {
                    campaigns.add(Campaign.fromMRGSMap((MRGSMap) item));
                }
            }
        }
        // The id is turned into text with String.valueOf, so a missing id becomes the string
        // "null" rather than failing.
        return new RollerAds(String.valueOf(map.get("id")), Collections.unmodifiableList(campaigns), map);
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    /** The set as the server sent it, for the storage. */
    @NonNull
    public String asJsonString() {
        return source.asJsonString();
    }

    @NonNull
    @Override
    public String toString() {
        return "RollerAds{id=" + id + ", campaigns=" + campaigns + '}';
    }
}
