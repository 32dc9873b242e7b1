// Stand-in for the SuperAwesome SDK (an ad service, not rebuilt here): the members SuperAwesomeProvider calls.
package tv.superawesome.sdk.publisher;

public class SAVersion {
    public static String getSDKVersion() {
        return "7.2.3";
    }
}
