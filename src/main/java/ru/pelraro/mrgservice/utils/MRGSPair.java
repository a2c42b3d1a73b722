/*
 * Two public final strings, either of which may be null. There is no equals, so two pairs with the
 * same strings stay distinct in sets and maps.
 */
package ru.pelraro.mrgservice.utils;

import androidx.annotation.NonNull;

/**
 * A pair of strings: a header (name, value) or a product (sku, type).
 */
public final class MRGSPair {

    public final String first;
    public final String second;

    public MRGSPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSPair{" + first + ", " + second + "}";
    }
}
