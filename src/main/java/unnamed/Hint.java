/*
 * Holds the game's fixed data: text ids, the help page list, image and sound file names, colour
 * tables, and per-type room object tables. The text ids are absolute indices into the loaded
 * strings. The room message code is offset by Network.stringBase instead. When the class loads,
 * its static initializer expands the private byte table into the five public ObjectLists. Each
 * list is keyed by the object type number.
 */
package unnamed;

public final class Hint {
    // text ids (absolute, see en.lng)
    public static final int back = 400;
    public static final int okText = 401;
    public static final int yesText = 402;
    public static final int noText = 403;
    public static final int optionsTitle = 404;
    public static final int careTitle = 405;
    public static final int shopTitle = 406;
    public static final int sleepTitle = 407;
    public static final int aboutTitle = 408;
    public static final int soundLabel = 409;
    public static final int musicLabel = 410;
    public static final int flashLabel = 411;
    public static final int languageLabel = 412;
    public static final int offLabel = 413;
    public static final int onLabel = 414;
    public static final int soundQuestion = 415;
    public static final int exitQuestion = 416;
    public static final int newGameQuestion = 417;
    public static final int continueLabel = 418;
    public static final int messagesLabel = 419;
    public static final int ratingLabel = 420;
    public static final int wapGamesLabel = 421;
    public static final int extrasLabel = 422;
    public static final int quitLabel = 423;
    public static final int helpLabel = 424;
    public static final int bonusesLabel = 425;
    public static final int shopItem = 426;
    public static final int sleepText = 427;
    public static final int pressKeyText = 428;
    public static final int aboutText = 429;
    public static final int selectButton = 430;
    public static final int okButton = 431;
    public static final int openButton = 432;
    public static final int helpButton = 433;
    public static final int cancelButton = 434;
    public static final int leftCommand = 435;
    public static final int rightCommand = 436;
    // message code of the room (Network.stringBase + code)
    public static final int noMoneyMessage = 281;
    // text ids of the help pages, in order
    public static final int[] helpPages = { 101, 110, 39, 164, 166, 426, 427, 380 };

    public static final int versionWidth = 0;

    public static final String roomLiteImage = "room_lite.png";
    public static final String roomImage = "room.png";
    public static final String minigame1Image = "minigame1.png";
    public static final String minigame2Image = "minigame2.png";
    public static final String medalsImage = "medals.png";
    public static final String linkUrl = "http://wap.games-portal.example/";

    /**
     * Indexed by the form's skin number (spriteType), as LoadingScreen and Popup do, so a skin
     * must be 0 or 1.
     */
    public static final int[] backgroundColors = { 0x3a2a1c, 0x1c2a3a };
    public static final int[] shadeColors = { 0x80000000, 0x80000000 };
    /**
     * Paired by index with swatchInnerColors: entry i of each list belongs to the same swatch.
     */
    public static final int[] swatchOuterColors = { 0xe08030, 0x808080, 0x303030, 0xf0f0f0 };
    public static final int[] swatchInnerColors = { 0xf0c080, 0xc0c0c0, 0x808080, 0xffe0e0 };

    /**
     * Eighteen names: s0 to s16, then the music track at index 17.
     */
    public static final String[] soundFiles = {
        "s0.wav", "s1.wav", "s2.wav", "s3.wav", "s4.wav", "s5.wav", "s6.wav", "s7.wav", "s8.wav",
        "s9.wav", "s10.wav", "s11.wav", "s12.wav", "s13.wav", "s14.wav", "s15.wav", "s16.wav", "music.wav"
    };

    // room objects by type: sprite, size in tiles, default tile (bottom row)
    public static ObjectList spritePaths = new ObjectList();
    /**
     * These four lists and spritePaths are filled only by the static initializer below. Their keys
     * are type numbers.
     */
    public static ObjectList widths = new ObjectList();
    public static ObjectList heights = new ObjectList();
    public static ObjectList tileXs = new ObjectList();
    public static ObjectList tileYs = new ObjectList();

    /**
     * Each row holds width and height in tiles, then the default tile x and y, read in that order
     * by the initializer. The row index is the object type. For example, row 1 {8, 6, 0, 11} gives
     * type 1 a size of 8 by 6 tiles at tile (0, 11).
     */
    private static final byte[][] objects = {
        {1, 1, 0, 13}, {8, 6, 0, 11}, {1, 2, 10, 11}, {3, 2, 12, 12}, {3, 2, 34, 12}, {5, 4, 18, 9},
        {5, 4, 46, 9}, {2, 3, 6, 10}, {2, 3, 8, 10}, {2, 2, 24, 11}, {2, 3, 33, 11}, {2, 3, 15, 11},
        {2, 2, 28, 11}, {2, 2, 43, 11}, {3, 3, 60, 11}, {4, 3, 50, 11}, {1, 2, 30, 11}, {2, 2, 66, 11},
        {2, 2, 68, 11}, {2, 3, 54, 11}, {3, 2, 21, 11}, {4, 2, 35, 11}, {2, 2, 70, 11}, {2, 2, 72, 11},
        {3, 4, 56, 11}, {3, 3, 63, 11}, {2, 1, 60, 13}, {1, 1, 20, 13}, {5, 3, 45, 11}, {1, 1, 0, 9},
        {2, 2, 64, 9}, {1, 1, 22, 13}, {1, 1, 24, 13}, {2, 2, 48, 6}, {2, 2, 63, 7}, {2, 2, 30, 6},
        {1, 1, 30, 13}, {1, 1, 32, 13}, {2, 2, 47, 13}, {2, 2, 36, 6}, {2, 3, 26, 11}, {2, 1, 40, 12},
        {2, 1, 40, 12}, {2, 1, 40, 12}, {1, 1, 42, 11}, {2, 2, 60, 6}, {1, 1, 34, 13}, {2, 2, 3, 10},
        {2, 2, 6, 11}, {2, 2, 28, 6}, {1, 1, 36, 13}, {2, 3, 68, 13}, {1, 1, 26, 13}, {1, 1, 38, 6},
        {3, 2, 27, 13}, {1, 1, 20, 13}, {1, 1, 44, 6}, {2, 2, 14, 6}, {3, 2, 16, 13}, {2, 2, 52, 6},
        {2, 2, 50, 13}, {2, 2, 8, 6}, {2, 2, 56, 6}, {2, 2, 66, 6}, {1, 2, 38, 11}
    };

    static {
        for (int type = 0; type < objects.length; type++) {
            // The name carries the bare type number, so type 12 maps to "obj12.bin". Network.load
            // turns names containing ".bin" into Sprites.
            spritePaths.put(type, "obj" + type + ".bin");
            widths.put(type, objects[type][0]);
            heights.put(type, objects[type][1]);
            tileXs.put(type, objects[type][2]);
            tileYs.put(type, objects[type][3]);
        }
    }
}
