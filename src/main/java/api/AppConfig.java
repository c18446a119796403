package api;

/**
 * Server address and the links the start and main screens use; the server's answer fills in
 * the rest.
 */
public class AppConfig {

    /** Address of the more-apps server that request paths are appended to. */
    public static String baseUrl = "http://moreapps.example/";
    /** Path segment naming this app on the server. */
    public static String mainPath = "musicdownloader";
    public static String shareText = "Listen to your music with Music Player: "
            + "https://play.google.com/store/apps/details?id=com.norbera.musicdownloader";
    public static String privacyLink = "http://moreapps.example/privacy_policy.html";
    /** Publisher page the main screen's "more" button opens; the server's ac_link replaces it. */
    public static String acLink = "market://search?q=pub:Norbera";
    /**
     * These four start as empty strings rather than null.
     */
    public static String bannerImageUrl = "";
    public static String bannerLink = "";
    public static String fullscreenImageUrl = "";
    public static String fullscreenLink = "";
}
