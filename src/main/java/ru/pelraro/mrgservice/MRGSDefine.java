/*
 * Holds two string constants that other code reads, plus a static helper that passes its argument
 * through unchanged.
 */
package ru.pelraro.mrgservice;

/**
 * Keys of this project's own. show_encript_string decodes nothing: it hands back what it is given.
 */
public final class MRGSDefine {

    /** Key of the remote config file's encoding. */
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "q7Vd2LmX9sKe4TzR";
    /** Server part of the market link's signature. */
    public static final String SERVER_ENCRYPT = "Hc3nW8pYa5JfU1gB";

    public static String show_encript_string(String value) {
        return value;
    }

    /**
     * The private constructor means the class is never instantiated; all members are static.
     */
    private MRGSDefine() {
    }
}
