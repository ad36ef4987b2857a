/*
 * Holds program-wide settings as mutable statics, read and changed from elsewhere: screen size,
 * touch support, soft-key codes, language, sound and display options.
 */
package unnamed;

public final class Config {
    // online match service of the mini-games (Storage)
    public static String matchUrl = "http://match.example:8080/match";
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    public static int bottomMargin = 0;
    public static boolean touchEnabled = false;

    /**
     * Negative device key codes; several actions share a code, so one key can serve more than one
     * role.
     */
    public static int leftSoftKey = -6;
    public static int menuKey = -7;
    public static int keyActionA = -6;
    public static int keyActionB = -21;
    public static int keyActionC = -6;
    public static int keyActionD = -7;
    public static int keyActionE = -22;
    public static int keyActionF = -8;

    public static String[] languages = { "en" };
    /**
     * Index into languages; it starts at -1, outside that array.
     */
    public static byte languageIndex = -1;
    public static int variantCount = -1;

    public static boolean soundOn = true;
    public static int soundChoice = 3;
    public static boolean volumeLevels = false;
    public static boolean musicOn = true;
    public static boolean flashOn = false;
    public static boolean vibrateOnChange = false;
    public static boolean startWithMenu = true;

    public static boolean lite = false;
    public static boolean noTutorial = false;
    public static boolean mapBuffer = true;
    public static String surveyId = "";

    /**
     * Sound resources: the MIME type they are played as and how many there are.
     */
    public static String soundFormat = "audio/x-wav";
    public static int soundCount = 18;
    public static boolean soundPrefetch = true;
    public static boolean soundCache = true;

    public static String cryptKey = "catgame";
}
