package ru.pelraro.mrgservice;

/**
 * Provides all possible versions of {@link ru.pelraro.mrgservice.gc.MRGSGameCenter} class.
 */
@Deprecated
public class MRGSGameCenterVersion {

    /**
     * getVersionString joins version and build, giving "4.18.4:11342".
     */
    public final static String FRAMEWORK_VERSION = "4.18.4";
    public final static String PROTOCOL_VERSION = "5.0";
    public final static String FRAMEWORK_BUILD = "11342";

}
