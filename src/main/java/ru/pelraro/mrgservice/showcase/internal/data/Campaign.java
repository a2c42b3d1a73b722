/*
 * Parses one campaign from a map the server sent. Numbers are read leniently, so a missing or bad
 * id becomes 0, and a missing or non-list files entry becomes an empty list. The result is
 * immutable, and CampaignLoader uses its id and file URLs to lay out the cache.
 */
package ru.pelraro.mrgservice.showcase.internal.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * One campaign of a content set: its id, the id of its recipient (the advertised app) and the URLs
 * of the files the showcase shows for it.
 */
public final class Campaign {

    private final int id;
    private final int recipientId;
    private final List<String> files;

    private Campaign(int id, int recipientId, List<String> files) {
        this.id = id;
        this.recipientId = recipientId;
        this.files = files;
    }

    @NonNull
    static Campaign fromMRGSMap(@NonNull MRGSMap map) {
        List<String> files = new ArrayList<>();
        // Accepts only a List; any other value, including null, leaves the campaign with no files.
        Object list = map.get("files");
        if (list instanceof List) {
            for (Object url : (List<?>) list) {
                // Each entry is turned into text with String.valueOf, so a null entry becomes the
                // string "null".
                files.add(String.valueOf(url));
            }
        }
        // The file list is wrapped as unmodifiable before it is stored, so getFiles cannot be used
        // to change the campaign.
        return new Campaign(toInt(map.get("id")), toInt(map.get("recipientId")), Collections.unmodifiableList(files));
    }

    /**
     * Number values are cut to int, so 12.7 becomes 12. Text is parsed, so "42" becomes 42.
     * Anything else, including null (which becomes "null") or "4x", gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }

    @NonNull
    public List<String> getFiles() {
        return files;
    }

    @NonNull
    @Override
    public String toString() {
        return "Campaign{id=" + id + ", recipientId=" + recipientId + ", files=" + files.size() + '}';
    }
}
