/*
 * Holds a fixed SDK version string that GetSdkVersion returns unchanged.
 */
package jp.zenvanex.omotenashi.conf;

/**
 * SDKのバージョンです。
 */
public class SdkVersion {

    private static final String SDK_VERSION = "1.0.0";

    public static String GetSdkVersion() {
        return SDK_VERSION;
    }
}
