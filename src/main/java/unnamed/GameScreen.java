/*
 * Runs the game's top-level screen as a byte-coded state machine: update() advances the current
 * state once per tick, paint() draws what that state shows, and onAction() receives menu, list and
 * popup actions and switches states. Startup goes through logo images, building the shared screens
 * and reading the save, an optional language-flag picker, the splash and asset loading, string
 * loading, building every menu panel, and a press-any-key screen, then the main menu or the room.
 * Settings, score and room state share one encrypted record in the "game" record store, and
 * loading and saving must keep the same field order. Much of the shared state sits in static
 * fields of Config, Network and InputState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

/**
 * 游戏主屏幕类，负责管理游戏的主界面和流程。
 */
public final class GameScreen extends Widget {
    // 状态常量
    private static byte stateCounter = 0;
    /**
     * Codes are handed out by post-incrementing stateCounter in declaration order, so STATE_LOGO
     * is 0, STATE_LOADING 1 and so on up to STATE_RATING at 21. Moving or inserting a line
     * renumbers every later state, and the number also appears in the "Game mode" text built by
     * handleError. The counter must be declared above these lines because static initializers run
     * top to bottom.
     */
    private static final byte STATE_LOGO = stateCounter++;           // 启动LOGO状态
    private static final byte STATE_LOADING = stateCounter++;       // 加载状态
    private static final byte STATE_FLAG_PICK = stateCounter++;     // 选择语言旗帜状态
    private static final byte STATE_SPLASH = stateCounter++;        // 启动画面状态
    private static final byte STATE_SPLASH_LOAD = stateCounter++;   // 启动画面加载状态
    private static final byte STATE_LANGUAGE = stateCounter++;      // 语言加载状态
    private static final byte STATE_BUILD_UI = stateCounter++;      // 构建用户界面状态
    private static final byte STATE_PROGRESS = stateCounter++;      // 显示进度状态
    /**
     * Package-private so other classes in the package can use it; its value is 8 (after eight
     * private startup states).
     */
    static final byte MAIN_MENU = stateCounter++;                   // 主菜单状态
    private static final byte STATE_OPTIONS = stateCounter++;       // 选项状态
    private static final byte STATE_EXTRAS = stateCounter++;        // 附加功能状态
    private static final byte STATE_HELP = stateCounter++;          // 帮助状态
    private static final byte STATE_SLEEP = stateCounter++;         // 睡眠状态
    private static final byte STATE_CARE = stateCounter++;          // 照顾状态
    private static final byte STATE_FEED = stateCounter++;          // 喂食状态
    private static final byte STATE_WASH = stateCounter++;          // 洗澡状态
    private static final byte STATE_PLAY = stateCounter++;          // 玩耍状态
    private static final byte STATE_SHOP = stateCounter++;          // 商店状态
    private static final byte STATE_ABOUT = stateCounter++;         // 关于状态
    private static final byte STATE_ROOM = stateCounter++;          // 房间状态
    private static final byte STATE_ERROR = stateCounter++;         // 错误状态
    private static final byte STATE_RATING = stateCounter++;        // 评分状态

    // 动作常量
    private static byte actionCounter = 0;
    /**
     * Numbered 0 to 26 in the same post-increment way, from ACTION_SOUND_ON to ACTION_START_GAME.
     * They are handed to menu items, soft keys, choice lists and popups, which pass them back as
     * the action argument of onAction, so they only need to stay distinct within this class.
     */
    private static final byte ACTION_SOUND_ON = actionCounter++;    // 开启声音
    private static final byte ACTION_SOUND_OFF = actionCounter++;   // 关闭声音
    private static final byte ACTION_CONTINUE = actionCounter++;    // 继续游戏
    private static final byte ACTION_NEW_GAME = actionCounter++;    // 新游戏
    private static final byte ACTION_LOADING_SCREEN = actionCounter++; // 打开加载屏幕
    private static final byte ACTION_RATING = actionCounter++;      // 评分操作
    private static final byte ACTION_OPTIONS = actionCounter++;     // 选项操作
    private static final byte ACTION_CARE = actionCounter++;        // 照顾操作
    private static final byte ACTION_FEED = actionCounter++;        // 喂食操作
    private static final byte ACTION_WASH = actionCounter++;        // 洗澡操作
    private static final byte ACTION_PLAY = actionCounter++;        // 玩耍操作
    private static final byte ACTION_WAP_GAMES = actionCounter++;   // WAP游戏操作
    private static final byte ACTION_EXTRAS = actionCounter++;      // 附加功能操作
    private static final byte ACTION_QUIT = actionCounter++;        // 退出游戏
    private static final byte ACTION_SAVE_AND_MENU = actionCounter++; // 保存并返回菜单
    private static final byte ACTION_SOUND_OPTION = actionCounter++; // 声音选项
    private static final byte ACTION_MUSIC_OPTION = actionCounter++; // 音乐选项
    private static final byte ACTION_FLASH_OPTION = actionCounter++; // 闪光选项
    private static final byte ACTION_START_MENU_OPTION = actionCounter++; // 从菜单开始选项
    private static final byte ACTION_LANGUAGE_OPTION = actionCounter++; // 语言选项
    private static final byte ACTION_SHOP = actionCounter++;        // 商店操作
    private static final byte ACTION_SLEEP = actionCounter++;       // 睡眠操作
    private static final byte ACTION_BONUSES = actionCounter++;     // 奖励操作
    private static final byte ACTION_HELP = actionCounter++;        // 帮助操作
    private static final byte ACTION_ABOUT = actionCounter++;       // 关于操作
    private static final byte ACTION_EXIT_APP = actionCounter++;    // 退出应用程序
    private static final byte ACTION_START_GAME = actionCounter++;  // 开始游戏

    // UI组件
    private ListPanel mainMenu = null;      // 主菜单面板
    /**
     * Full-screen panel listing shop, sleep, help and about. Unlike the other panels it is not
     * fitted into the centred rectangle worked out in STATE_BUILD_UI.
     */
    private ListPanel extrasMenu = null;    // 附加功能菜单面板
    /**
     * Built once in STATE_BUILD_UI. The five ChoiceList fields below are its rows: onAction reads
     * their selectedIndex after a change, and the STATE_OPTIONS entry code writes Config back into
     * them.
     */
    private FormScreen optionsMenu = null; // 选项屏幕
    private ChoiceList soundOption = null;  // 声音选项
    private ChoiceList musicOption = null;  // 音乐选项
    private ChoiceList flashOption = null;  // 闪光选项
    private ChoiceList languageOption = null; // 语言选项
    private ChoiceList startMenuOption = null; // 从菜单开始选项
    /**
     * Lists feed, wash and play. Each of those screens' back key sends ACTION_CARE, which returns
     * here.
     */
    private ListPanel careMenu = null;      // 照顾菜单面板
    private FormScreen feedScreen = null;      // 喂食屏幕
    private FormScreen washScreen = null;      // 洗澡屏幕
    private FormScreen playScreen = null;       // 玩耍屏幕
    private FormScreen sleepScreen = null;     // 睡眠屏幕
    private FormScreen shopScreen = null;      // 商店屏幕
    private FormScreen aboutScreen = null;      // 关于屏幕
    private FormScreen errorScreen = null;      // 错误屏幕

    // 游戏相关
    private String wapGamesUrl = null;        // WAP游戏URL
    /**
     * Taken from the MIDlet-Version property in initGame, or "?.?.?" when that property is missing
     * or empty; only the about screen and getVersion read it.
     */
    private String version = null;            // 游戏版本

    // 启动画面精灵
    private Sprite splashBackground = null;   // 启动背景图片
    /**
     * The background and logo are set together and only when both images loaded, because
     * drawSplash draws nothing unless both are non-null. Both are dropped when the press-key
     * screen is left.
     */
    private Sprite splashLogo = null;          // 启动LOGO图片
    
    // LOGO相关
    private Sprite logoSprite = null;         // 当前显示的LOGO精灵
    /**
     * Number used in the file name "logo<n>.png". It goes up after each logo is shown, so logo0,
     * logo1 and so on appear in turn until a number has no image.
     */
    private int logoIndex = 0;                // 当前LOGO索引
    /**
     * Network.currentTime when the current logo appeared; the logo is dropped once more than 2500
     * ms have passed.
     */
    private long logoStartTime = 0;           // LOGO开始显示时间
    /**
     * Percentage from Network.poll, drawn as a bar screenWidth * loadProgress / 100 pixels wide;
     * on a 240-pixel screen, 50 gives a 120-pixel bar.
     */
    private int loadProgress = 0;             // 加载进度
    private Label pressKeyText = null;        // “按任意键”文本标签
    
    // 语言选择
    private static boolean gameStarted = false;
    /**
     * One label per Config.languages entry. Indexes line up with flagSprites, selectedFlag and
     * finally Config.languageIndex.
     */
    private Label[] flagTexts = null; // 国旗标签数组
    private Sprite[] flagSprites = null; // 国旗精灵数组
    /**
     * Kept as a byte and moved by key or touch in STATE_FLAG_PICK; it is cast back to byte when
     * wrapping to the last flag.
     */
    private byte selectedFlag = 0; // 当前选中的国旗索引
    /**
     * Taken from the first flag sprite only. Layout, touch hit tests and the selection corners all
     * use this one size for every flag.
     */
    private int flagWidth = 0, flagHeight = 0; // 国旗尺寸
    
    // 帮助屏幕
    private HelpScreen helpScreen = null; // 帮助屏幕

    /**
     * Static and public so other classes can reach the room. It is created in STATE_LOADING, and
     * drawSplash and the save code use it from then on.
     */
    public static RoomScreen roomScreen = null;
    public static byte viewMode = 2; // 视图模式
    
    /**
     * Highest total returned by calculateScore so far; it is saved and restored with the rest of
     * the record.
     */
    private int score = 0; // 分数
    /**
     * Stays -1 until the first update, so the clock-rollback test skips the very first tick.
     */
    private long lastUpdateTime = -1L; // 上次更新时间

    /**
     * 构造函数
     */
    public GameScreen(int x, int y, int width, int height) {
        // Ignores the x and y arguments and places the widget at 0,0; initGame sets the bounds
        // again from Config.screenWidth and Config.screenHeight.
        super(0, 0, width, height, (byte) 0);
    }

    /**
     * 初始化游戏
     */
    public final void initGame() {
        // Must run before the first update, because later states call Network.sound and read
        // wapGamesUrl and version.
        x = 0;
        y = 0;
        width = Config.screenWidth;
        height = Config.screenHeight;

        // 加载基本信息
        IniFile ini = IniFile.load("sms.ini", ':');
        String value;
        // The sms.ini value is read first and the WAP-Games application property read below
        // replaces it when that property is non-empty.
        if ((value = ini.get("WAP-Games")) != null && value.length() > 0) {
            wapGamesUrl = value;
        }
        if ((value = ((MIDlet) Midlet.midlet).getAppProperty("MIDlet-Version")) != null && value.length() > 0) {
            version = value;
        } else {
            version = "?.?.?";
        }
        if ((value = ((MIDlet) Midlet.midlet).getAppProperty("WAP-Games")) != null && value.length() > 0) {
            wapGamesUrl = value;
        }
        if ((value = ((MIDlet) Midlet.midlet).getAppProperty("Provider-Code")) != null && value.length() > 0) {
            try {
                // A Provider-Code that does not parse as an integer throws inside the try and
                // leaves RatingClient.clientVersion unchanged.
                RatingClient.clientVersion = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        }
        // Sets the fallback font and the sound object on Network. Later code switches back to
        // defaultFont whenever a font file fails to load.
        Network.defaultFont = new FallbackFont();
        Network.sound = new SmsSender();
    }

    /**
     * 开始新游戏，进入房间
     */
    private void startGame() {
        // Enters the room state first and then sets gameStarted, so createMainMenu rebuilds the
        // menu with a Continue item instead of New game. Menu music is stopped, when music is on,
        // before the room resumes.
        enterState(STATE_ROOM);
        gameStarted = true;
        createMainMenu(); // 创建主菜单
        if (Config.musicOn) {
            Network.sound.stop(); // 停止播放
        }
        roomScreen.resume(); // 恢复房间屏幕
    }

    public final void onShow() {
        // Each time the screen is shown, the startup sequence begins again from the first logo
        // state.
        enterState(STATE_LOGO);
    }

    public final void update() {
        // Input is refreshed before any state reads the held, pressed or touch flags this tick.
        InputState.update();
        // 系统时间被回拨超过1.5小时
        if (!RatingClient.isMedalSet(7)) {
            // Example: the previous tick recorded 10,000,000 and Network.currentTime is now
            // 4,000,000, a difference of -6,000,000, below the -5,400,000 limit. The cat's last
            // visit is then reset to now and message 253 is added. Medal bit 7 is set, so the test
            // is skipped on later ticks.
            if (lastUpdateTime != -1L && Network.currentTime - lastUpdateTime < -5400000L) {
                roomScreen.cat.lastVisit = Network.currentTime; // 更新最后访问时间
                RatingClient.setMedalBit(7, true);
                roomScreen.addMessage(253);
            }
        }
        lastUpdateTime = System.currentTimeMillis(); // 更新时间
        
        // While the loading screen is loaded but not finished, it receives the whole tick and no
        // state below runs. paint draws it on top for the same interval.
        if (Network.loadingScreen != null) {
            if (Network.loadingScreen.loaded && !Network.loadingScreen.finished) {
                Network.loadingScreen.tick(); // 更新加载屏幕
                if (Network.loadingScreen.repaintRequested()) {
                    requestRepaint();
                }
                return;
            }
        }
        // 初始化Logo显示
        if (state == STATE_LOGO) {
            // On the logo screen the secondary key exits the application and any other key skips
            // straight to STATE_LOADING.
            if (InputState.secondaryHeld) {
                InputState.consume();
                Midlet.exit();
            } else if (InputState.anyHeld) {
                InputState.consume();
                setState(STATE_LOADING);
            }
            // With no logo on screen, the queue is cleared and the next "logo<n>.png" is loaded
            // synchronously with start(false). If the loaded resource is an Image it becomes the
            // centred sprite; if not, the logo sequence ends and loading begins.
            if (logoSprite == null) {
                Network.reset();
                // 队列加载LOGO
                Network.add("logo" + logoIndex + ".png");
                Network.start(false);
                // 查找并显示LOGO
                if (Network.loadResource("logo" + logoIndex + ".png") instanceof Image) {
                    logoSprite = new Sprite("logo" + logoIndex + ".png", 1, 1);
                    // Shift binds looser than minus, so this is (screenWidth - frameWidth) / 2; on
                    // a 240-wide screen a 100-wide logo gets x = 70.
                    logoSprite.x = Config.screenWidth - logoSprite.frameWidth(0) >> 1;
                    logoSprite.y = Config.screenHeight - logoSprite.frameHeight(0) >> 1;
                    logoStartTime = Network.currentTime;
                    logoIndex++;
                    requestRepaint();
                    return;
                } else {
                    // 没有LOGO
                    setState(STATE_LOADING);
                    return;
                }
            }
            
            // 显示LOGO 2.5秒
            if (Network.currentTime - logoStartTime > 2500L) {
                // After 2500 ms the queue is cleared and the sprite dropped, so on the next tick
                // the null check above loads the following logo number.
                Network.reset();
                Network.start(false);
                logoSprite = null;
                System.gc();
                return;
            }
        } else if (state == STATE_LOADING) {
            // All of this state's work runs in a single tick. The room, help screen, loading
            // screen and rating client are created first because the save data below is read into
            // them.
            roomScreen = new RoomScreen(0, 0, Config.screenWidth, Config.screenHeight, spriteType, this);
            roomScreen.loadAssets();
            helpScreen = new HelpScreen(x, y, width, height, spriteType);
            Network.loadingScreen = new LoadingScreen(x, y, width, height, this, helpScreen, spriteType);
            Network.rating = new RatingClient(this);
            Network.rating.startLoading();
            try {
                // A missing or unreadable rating record is ignored and loading continues.
                Network.rating.loadRecord(false);
            } catch (Exception e) {
            }
            RecordStore rs = null;
            ByteArrayInputStream is = null;
            DataInputStream dis = null;
            try {
                // Opening without creating throws RecordStoreNotFoundException on the first run.
                // That case is caught silently and leaves every setting at its default.
                rs = RecordStore.openRecordStore("game", false);

                // Record 1 holds the whole save. It is decrypted with Config.cryptKey and must be
                // read in the order saveGame writes it: SaveCodec data, loading-screen messages,
                // format byte, then the settings block.
                byte[] rec = rs.getRecord(1);
                is = new ByteArrayInputStream(rec);
                dis = new DataInputStream(new DecryptStream(is, Config.cryptKey));
                
                SaveCodec.read(dis);
                Network.loadingScreen.readMessages(dis);
                
                byte ver = dis.readByte();
                // saveGame writes format 2, and the byte is also passed to roomScreen.readState. A
                // negative byte skips the whole settings block.
                if (ver >= 0) {
                    long sinceLastVisit = dis.readLong();
                    Config.languageIndex = dis.readByte();
                    gameStarted = dis.readBoolean();
                    Config.soundOn = dis.readBoolean();
                    Config.musicOn = dis.readBoolean();
                    Config.flashOn = dis.readBoolean();
                    Config.vibrateOnChange = dis.readBoolean();
                    Config.startWithMenu = dis.readBoolean();
                    score = dis.readInt();
                    roomScreen.readState(dis, ver);
                    // 系统时间被回拨超过1.5小时
                    if (!RatingClient.isMedalSet(7)) {
                        // Here the clock test compares against the time stored in the save.
                        // Example: a save written at time T, loaded at T - 6,000,000, gives a
                        // difference below -5,400,000 and triggers the same reset as in the
                        // per-tick check.
                        if (Network.currentTime - sinceLastVisit < -5400000L) {
                            roomScreen.cat.lastVisit = Network.currentTime; 
                            RatingClient.setMedalBit(7, true);
                            roomScreen.addMessage(253);
                        }
                    }
                }
            } catch (RecordStoreNotFoundException e) {
            } catch (Exception e) {
                // Any other read failure is printed. Fields read before the failure keep their new
                // values and the rest keep their defaults.
                e.printStackTrace();
                System.out.println("Can't load game setting from RMS ... " + e.getMessage());
            } finally {
                // Each close is in its own try, so a failure closing one resource does not skip
                // the others or the gc call.
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception e) {
                }

                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                }

                System.gc();
            }
            // Writes the data straight back. On a first run this creates the store and record 1
            // through saveGame, and it also stores the current time for the next rollback check.
            saveGame();
            // A languageIndex of -1 together with more than one language brings up the flag
            // picker. In that case only the "en" and "num" font files are loaded, because the
            // language font is not known yet.
            if (Config.languageIndex == -1 && Config.languages.length > 1) {
                FontSet font = new FontSet((byte) 3);
                try {
                    font.load("en.fnt");
                    font.load("num.fnt");
                    Network.font = font;
                } catch (Exception e) {
                    Network.font = Network.defaultFont;
                }
                Network.reset();
                // Queues one "flag_<language>.png" per language and loads them with start(true)
                // before the sprites are made from them.
                flagTexts = new Label[Config.languages.length];
                for (int i = 0; i < flagTexts.length; i++) {
                    flagTexts[i] = new Label(Config.languages[i], Network.font);
                    Network.add("flag_" + Config.languages[i] + ".png");
                }
                Network.start(true);
                flagSprites = new Sprite[Config.languages.length];
                for (int i = 0; i < flagTexts.length; i++) {
                    flagSprites[i] = new Sprite("flag_" + Config.languages[i] + ".png", 1, 1);
                    if (flagWidth == 0) {
                        flagWidth = flagSprites[i].frameWidth(0);
                        flagHeight = flagSprites[i].frameHeight(0);
                    }
                    flagTexts[i].setWidth(flagWidth);
                }
                // Rows = ceil(count / 3); for 5 languages, 5 / 3 = 1 plus 1 for the remainder
                // gives 2 rows.
                int rows = flagTexts.length / 3;
                if (flagTexts.length % 3 != 0) {
                    rows++;
                }
                // The screen width left after three flags is split into four gaps (both edges and
                // two between). Example: screen 240, flag 60 gives (240 - 180) / 4 = 15.
                int space = (Config.screenWidth - flagWidth * 3) / 4;
                int topSpace = flagTexts[0].height() >> 1;
                // The whole block (flag plus label per row, plus half a label height between rows)
                // is centred vertically. Example: 2 rows, flag 40, label 12: 2 * 52 + 6 = 110, so
                // on a 320-high screen rowY = 105.
                int rowY = (Config.screenHeight - (rows * (flagHeight + flagTexts[0].height()) + (rows - 1) * topSpace)) >> 1;
                for (int i = 0; i < rows; i++) {
                    int count;
                    // Full rows hold 3 flags and the last row holds the remainder; with 5
                    // languages the rows hold 3 and 2.
                    if (flagTexts.length - i * 3 > 3) {
                        count = 3;
                    } else {
                        count = flagTexts.length - i * 3;
                    }
                    // Each row is centred on its own, so a short last row sits in the middle.
                    // Example: 2 flags of 60 with space 15 on 240 gives (240 - 135) / 2 = 52.
                    int colX = (Config.screenWidth - (flagWidth * count + (count - 1) * space)) >> 1;
                    for (int j = 0; j < count; j++) {
                        int index = i * 3 + j;
                        flagSprites[index].x = colX + j * flagWidth + j * space;
                        // The row step is flag height + label height + half a label height, the
                        // same spacing used for rowY above.
                        flagSprites[index].y = rowY + i * (flagHeight + flagTexts[0].height() + (flagTexts[0].height() >> 1));
                    }
                }
                setState(STATE_FLAG_PICK);
                return;
            } else {
                // A single language is chosen without asking. The language font is loaded after
                // the two shared font files, and any failure falls back to the default font.
                if (Config.languages.length == 1) {
                    Config.languageIndex = 0;
                }
                try {
                    FontSet font = new FontSet((byte) 3);
                    font.load("en.fnt");
                    font.load("num.fnt");
                    font.load(Config.languages[Config.languageIndex] + ".fnt");
                    Network.font = font;
                } catch (Exception e) {
                    Network.font = Network.defaultFont;
                }
                setState(STATE_SPLASH);
                return;
            }
        } else if (state == STATE_FLAG_PICK) {
            
            // On a touch with touchMode 2 inside a flag's rectangle, touchMode is cleared.
            // Touching the flag that is already selected sets anyHeld, so the confirm block below
            // runs in this same tick; touching another flag only selects it.
            if (Config.touchEnabled && InputState.touchMode == 2) {
                for (int i = 0; i < flagSprites.length; i++) {
                    if (InputState.touchX >= flagSprites[i].x && InputState.touchX <= flagSprites[i].x + flagWidth && InputState.touchY >= flagSprites[i].y && InputState.touchY <= flagSprites[i].y + flagHeight) {
                        InputState.touchMode = 0;
                        if (selectedFlag == i) {
                            InputState.anyHeld = true;
                        } else {
                            selectedFlag = (byte) i;
                            requestRepaint();
                        }
                    }
                }
            }
            
            // Left and right wrap around; with 5 flags, right from index 4 goes to 0 and left from
            // 0 goes to 4.
            if (InputState.rightHeld) {
                InputState.consume();
                selectedFlag++;
                if (selectedFlag >= flagTexts.length) {
                    selectedFlag = 0;
                }
                requestRepaint();
            }
            if (InputState.leftHeld) {
                InputState.consume();
                selectedFlag--;
                if (selectedFlag < 0) {
                    selectedFlag = (byte) (flagTexts.length - 1);
                }
                requestRepaint();
            }
            // Up moves one row only from the second row or lower and does not wrap.
            if (InputState.upHeld) {
                InputState.consume();
                if (selectedFlag >= 3) { selectedFlag -= 3; }
                requestRepaint();
            }
            if (InputState.downHeld) {
                InputState.consume();
                // rows counts the flags up to the end of the current row. Down moves only if more
                // flags follow and is clamped to the last flag. Example: 5 flags, index 2: 3 < 5,
                // so index 5 becomes 4.
                int rows = selectedFlag / 3 + 1;
                if (rows * 3 < flagTexts.length) {
                    selectedFlag += 3;
                    if (selectedFlag >= flagTexts.length) {
                        selectedFlag = (byte) (flagTexts.length - 1);
                    }
                    requestRepaint();
                }
            }
            // The choice is saved at once so it survives a restart. The language font is added to
            // the FontSet already holding the "en" and "num" files.
            if (InputState.anyHeld) {
                InputState.consume();
                Config.languageIndex = selectedFlag;
                saveGame();
                if (Network.font instanceof FontSet) {
                    try {
                        ((FontSet) Network.font).load(Config.languages[Config.languageIndex] + ".fnt");
                    } catch (Exception e) {
                        Network.font = Network.defaultFont;
                    }
                }
                setState(STATE_SPLASH);
                return;
            }
        } else if (state == STATE_SPLASH) {
            // 启动加载画面
            if (InputState.secondaryHeld) {
                InputState.consume();
                Midlet.exit();
            }
            // On the first tick in this state both splash images are loaded synchronously and
            // drawn. The next tick records the start time and moves on, so the splash shows for at
            // least one frame.
            if (entering) {
                Network.reset(); // 清除缓存
                Network.add("splash_bg.png"); // 队列加载启动背景
                Network.add("splash_logo.png"); // 队列加载启动Logo
                Network.start(true); // 加载队列中的图片
                
                if (Network.loadResource("splash_bg.png") instanceof Image && Network.loadResource("splash_logo.png") instanceof Image) {
                    splashBackground = new Sprite("splash_bg.png", 1, 1);
                    splashLogo = new Sprite("splash_logo.png", 1, 1);
                }
                requestRepaint(); // 请求重绘
                return;
            }
            // loadMillis holds a start time for now; STATE_BUILD_UI subtracts it from the clock to
            // get the elapsed loading time.
            Network.loadMillis = System.currentTimeMillis(); // 记录加载时间
            setState(STATE_SPLASH_LOAD); // 切换到加载状态
            return;
        } else if (state == STATE_SPLASH_LOAD) {
            // 启动加载画面
            if (InputState.secondaryHeld) {
                InputState.consume();
                Midlet.exit();
            } 
            // The queue is cleared and then refilled with the cat, the pet when petSlot is 0 or
            // more, and the room image (lite or normal). The splash images are queued again
            // because the reset clears them.
            if (entering) {
                Network.reset();
                Network.add(roomScreen.cat.getResourcePath());
                if (roomScreen.cat.petSlot >= 0) {
                    Network.add(roomScreen.pet.getResourcePath());
                }
                Network.add(Config.lite ? Hint.roomLiteImage : Hint.roomImage);
                Network.add("splash_bg.png");
                Network.add("splash_logo.png");
            }
            // poll is called every tick instead of a blocking start, so the progress bar can be
            // redrawn between steps. The state moves on only at exactly 100.
            loadProgress = Network.poll(true);
            if (loadProgress == 100) {
                setState(STATE_LANGUAGE);
            }
            requestRepaint();
            return;
        } else if (state == STATE_LANGUAGE) {
            // 初始化语言
            if (InputState.secondaryHeld) {
                InputState.consume();
                Midlet.exit();
            }
            try {
                // A language that fails to load stops the game with a RuntimeException naming that
                // language.
                Network.loadLanguage();
            } catch (IOException err) {
                throw new RuntimeException("Can't init language: " + Config.languages[Config.languageIndex]);
            }
            setState(STATE_BUILD_UI);
            return;
        } else if (state == STATE_BUILD_UI) {
            // Two slots are made, but only the slot at spriteType is filled here; drawBackground
            // and drawSoftKeys read it later.
            Network.sprites = new Sprite[2];
            Network.sprites[spriteType] = new Sprite("ingame_gui.bin");
            // The panel width is the screen width less 16 on each side, capped at 200. When
            // capped, h briefly holds the left offset that centres it. Example width 320: w = 288,
            // capped to 200, h = 60. Width 200: w = 168, h stays 16.
            int w = 16, h = 16;
            w = width - (w << 1);
            if (w > (200)) { // 只需要这么宽
                w = 200;
                h = width - w >> 1; // 为对称调整X
            }
            // Height is worked out the same way: screen height less the cursor and 16 above and
            // below, capped at 280 and then centred. Example height 640, cursor 20: 588 is capped
            // to 280, and y = (640 - 20 - 280) / 2 = 170.
            int x = this.x + h;
            int y = 16;
            h = height - Cursor.getHeight(spriteType) - (y << 1);
            if (h > (280)) { // 只需要这么高
                h = 280;
                y = height - Cursor.getHeight(spriteType) - h >> 1; // 为对称调整Y
            }
            // Both offsets above are relative to the widget, so its origin is added here.
            y += this.y;
            // The rating screens, the room and the loading screen are set up here, and the loading
            // screen uses the same centred rectangle as the menus.
            Network.rating.buildScreens();
            roomScreen.initGame();
            Network.loadingScreen.setPosition(x, y, w, h);
            // 创建主菜单
            createMainMenu();
            // 构建选项菜单
            optionsMenu = new FormScreen(this, Network.font, Hint.optionsTitle, x, y, w, h, spriteType);
            // Back from options sends ACTION_SAVE_AND_MENU, so leaving options also writes the
            // save.
            optionsMenu.setRight(Hint.back, ACTION_SAVE_AND_MENU);
            // 声音和语言
            if (Config.volumeLevels) {
                // 添加了专用音量控制
                if (Config.soundOn) {
                    // With volume levels the list reads Off, 1 to 5, and the stored choice is
                    // shown only when sound is on. Labels are turned into strings here, while the
                    // plain on/off list below passes string ids.
                    soundOption = ChoiceList.create(
                        optionsMenu, new Label(Hint.soundLabel, Network.font).toString(), 
                        new String[] { new Label(Hint.offLabel, Network.font).toString(), "1", "2", "3", "4", "5" }, 
                        Config.soundChoice, ACTION_SOUND_OPTION
                    );
                } else {
                    soundOption = ChoiceList.create(
                        optionsMenu, new Label(Hint.soundLabel, Network.font).toString(), 
                        new String[] { new Label(Hint.offLabel, Network.font).toString(), "1", "2", "3", "4", "5" }, 
                        0, ACTION_SOUND_OPTION
                    );
                }
            } else {
                // 简单的开/关控制
                soundOption = ChoiceList.create(
                    optionsMenu, Hint.soundLabel, 
                    new int[] { Hint.offLabel, Hint.onLabel }, 
                    Config.soundOn ? 1 : 0, ACTION_SOUND_OPTION
                );
            }
            // 添加音乐
            musicOption = ChoiceList.create(
                optionsMenu, Hint.musicLabel, 
                new int[] { Hint.onLabel, Hint.offLabel }, 
                Config.musicOn ? 0 : 1, ACTION_MUSIC_OPTION
            );
            // 添加闪光
            flashOption = ChoiceList.create(
                optionsMenu, Hint.flashLabel, 
                new int[] { Hint.onLabel, Hint.offLabel }, 
                Config.flashOn ? 0 : 1, ACTION_FLASH_OPTION
            );
            // 添加语言选择
            languageOption = ChoiceList.create(
                optionsMenu, new Label(Hint.languageLabel, Network.font).toString(), 
                Config.languages, 
                Config.languageIndex, ACTION_LANGUAGE_OPTION
            );
            // 添加从菜单开始标志
            startMenuOption = ChoiceList.create(
                optionsMenu, Network.stringBase + 270, 
                new int[] { Network.stringBase + 271, Network.stringBase + 272 }, 
                Config.startWithMenu ? 0 : 1, ACTION_START_MENU_OPTION
            );
            // 添加新游戏项
            Layout.place(optionsMenu, Network.stringBase + 61, ACTION_NEW_GAME);
            // 设置关怀菜单
            careMenu = new ListPanel(this, Network.font, x, y, w, h, spriteType);
            // Each care item opens its own screen, and each of those screens' back key returns
            // here through ACTION_CARE.
            careMenu.addItem(Network.stringBase + 62, ACTION_FEED); // 喂食
            careMenu.addItem(Network.stringBase + 63, ACTION_WASH); // 洗澡
            careMenu.addItem(Network.stringBase + 65, ACTION_PLAY); // 玩耍
            careMenu.setRight(Hint.back, ACTION_SAVE_AND_MENU);
            // 构建喂食屏幕
            feedScreen = new FormScreen(this, Network.font, Hint.careTitle, x, y, w, h, spriteType);
            feedScreen.setRight(Hint.back, ACTION_CARE);
            
            // Each care screen gets a text box using RatingClient.medalSprite.
            TextBox.attach(feedScreen, 39, RatingClient.medalSprite, 0);
            // 构建洗澡屏幕
            washScreen = new FormScreen(this, Network.font, Hint.careTitle, x, y, w, h, spriteType);
            washScreen.setRight(Hint.back, ACTION_CARE);
            TextBox.attach(washScreen, Network.stringBase + 64, RatingClient.medalSprite, 0);
            // 构建玩耍屏幕
            playScreen = new FormScreen(this, Network.font, Hint.careTitle, x, y, w, h, spriteType);
            playScreen.setRight(Hint.back, ACTION_CARE);
            TextBox.attach(playScreen, Network.stringBase + 66, RatingClient.medalSprite, 0);
            // 构建商店
            shopScreen = new FormScreen(this, Network.font, Hint.shopTitle, x, y, w, h, spriteType);
            shopScreen.setRight(Hint.back, ACTION_EXTRAS);
            // Shop, sleep and about return to the extras menu through ACTION_EXTRAS.
            TextBox.attach(shopScreen, Hint.shopItem, 0);
            // 构建睡眠
            sleepScreen = new FormScreen(this, Network.font, Hint.sleepTitle, x, y, w, h, spriteType);
            // The sleep screen also has a bonuses item, which onAction turns into an attempt to
            // open a page.
            sleepScreen.addItem(Hint.bonusesLabel, ACTION_BONUSES);
            sleepScreen.setRight(Hint.back, ACTION_EXTRAS);
            TextBox.attach(sleepScreen, Hint.sleepText, 0);
            // 构建关于屏幕
            aboutScreen = new FormScreen(this, Network.font, Hint.aboutTitle, x, y, w, h, spriteType);
            aboutScreen.setRight(Hint.back, ACTION_EXTRAS);
            Label label = new Label(Hint.aboutText, Network.font);
            // The about text is the version, then " ^", then the localized about text; '^' also
            // joins the lines of the error text in handleError.
            label.setText(version + " ^" + label);
            // The wrap width comes from Network.intValues at index Hint.versionWidth.
            label.setWidth(Network.intValues[Hint.versionWidth]);
            TextBox.attach(aboutScreen, label.toString(), 0);
            // Extras fills the whole widget and its back key also saves.
            extrasMenu = new ListPanel(this, Network.font, this.x, this.y, width, height, spriteType);
            extrasMenu.setRight(Hint.back, ACTION_SAVE_AND_MENU);
            extrasMenu.addItem(Hint.shopTitle, ACTION_SHOP);
            extrasMenu.addItem(Hint.sleepTitle, ACTION_SLEEP);
            extrasMenu.addItem(Hint.helpLabel, ACTION_HELP);
            extrasMenu.addItem(Hint.aboutTitle, ACTION_ABOUT);
            // loadMillis changes from a start time into a duration; a start of 1000 and a clock of
            // 4500 give 3500.
            Network.loadMillis = System.currentTimeMillis() - Network.loadMillis;
            setState(STATE_PROGRESS);
            return;
        } else if (state == STATE_PROGRESS) {
            // 显示启动加载画面
            if (entering) {
                // The prompt label is made once on entry, and paint draws it just above the
                // progress bar.
                pressKeyText = new Label(Hint.pressKeyText, Network.font);
                pressKeyText.setWidth(Config.screenWidth);
            }
            // Any key or touch asks whether to turn sound on. Without the start-with-menu setting,
            // and with a game already started, play goes straight to the room; otherwise the main
            // menu opens. The popup's answer later returns through onAction.
            if (InputState.anyKeyPressed || InputState.touchMode == 2) {
                InputState.touchMode = 0;
                InputState.consume();
                // 询问是否开启声音
                mainMenu.showPopup((byte) 0, Hint.soundQuestion, Hint.yesText, ACTION_SOUND_ON, Hint.noText, ACTION_SOUND_OFF);
                if (!Config.startWithMenu && gameStarted) {
                    onAction(null, ACTION_CONTINUE);
                } else {
                    setState(MAIN_MENU);
                }
                // The room assets are loaded again with a blocking start, and the splash sprites
                // are let go.
                Network.reset();
                Network.add(roomScreen.cat.getResourcePath());
                if (roomScreen.cat.petSlot >= 0) {
                    Network.add(roomScreen.pet.getResourcePath());
                }
                Network.add(Config.lite ? Hint.roomLiteImage : Hint.roomImage);
                Network.start(true);
                splashBackground = null;
                splashLogo = null;
            }
            requestRepaint();
            return;
        } else if (state == MAIN_MENU) {
            if (entering) { // 第一次进屏幕 
                // Entering the menu starts track 17 unless SmsSender reports itself busy.
                if (!SmsSender.isBusy()) {
                    Network.sound.play(17, -1);
                }
            }
            // The menu and screen states below update their panel and return early only when a
            // redraw is needed.
            mainMenu.update();
            if (mainMenu.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_RATING) {
            // Rating and help run until they report finished and then go back to previousState,
            // the state they were opened from.
            Network.rating.tick();
            if (Network.rating.repaintRequested()) {
                requestRepaint();
            }
            if (Network.rating.finished) {
                setState(previousState);
                return;
            }
        } else if (state == STATE_OPTIONS) {
            if (entering) {
                // Entering options copies Config back into every list. In volume mode, sound on
                // with choice 0 is raised to 1 so the list cannot show Off while sound is on.
                if (Config.volumeLevels) {
                    if (Config.soundOn) {
                        if (Config.soundChoice == 0) {
                            Config.soundChoice = 1;
                        }
                        soundOption.select(Config.soundChoice);
                    } else {
                        soundOption.select(0);
                    }
                } else {
                    soundOption.select(Config.soundOn ? 1 : 0);
                }
                musicOption.select(Config.musicOn ? 0 : 1);
                flashOption.select(Config.flashOn ? 0 : 1);
                languageOption.select(Config.languageIndex);
                startMenuOption.select(Config.startWithMenu ? 0 : 1);
            }
            optionsMenu.update();
            if (optionsMenu.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_EXTRAS) {
            extrasMenu.update();
            if (extrasMenu.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_SLEEP) {
            sleepScreen.update();
            if (sleepScreen.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_HELP) {
            // The help screen is set up again by ACTION_HELP each time before this state is
            // entered.
            helpScreen.tick();
            if (helpScreen.repaintRequested()) {
                requestRepaint();
            }
            if (helpScreen.finished) {
                setState(previousState);
                return;
            }
        } else if (state == STATE_CARE) {
            careMenu.update();
            if (careMenu.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_FEED) {
            feedScreen.update();
            if (feedScreen.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_WASH) {
            washScreen.update();
            if (washScreen.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_PLAY) {
            playScreen.update();
            if (playScreen.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_SHOP) {
            shopScreen.update();
            if (shopScreen.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_ABOUT) {
            aboutScreen.update();
            if (aboutScreen.repaintRequested()) {
                requestRepaint();
                return;
            }
        } else if (state == STATE_ROOM) {
            // When the room reports finished, play returns to the main menu.
            roomScreen.tick();
            if (roomScreen.repaintRequested()) {
                requestRepaint();
            }
            if (roomScreen.finished) {
                setState(MAIN_MENU);
                return;
            }
        } else if (state == STATE_ERROR) {
            // The error screen redraws every tick. Only a fresh press of the 0 key
            // (Canvas.KEY_NUM0) ends the application.
            errorScreen.update();
            requestRepaint();
            // 按 [0] 退出
            if (InputState.anyKeyPressed && InputState.lastKey == Canvas.KEY_NUM0) {
                Midlet.exit();
            }
        }
    }

    /**
     * 创建主菜单
     */
    private void createMainMenu() {
        // The menu is built anew each time, which is why startGame calls this after setting
        // gameStarted. Quit is both the right soft key and the last item.
        mainMenu = new ListPanel(this, Network.font, x, y, width, height, spriteType);
        mainMenu.setRight(Hint.quitLabel, ACTION_QUIT);
        if (gameStarted) {
            mainMenu.addItem(Hint.continueLabel, ACTION_CONTINUE);
        } else {
            mainMenu.addItem(Network.stringBase + 61, ACTION_NEW_GAME);
        }
        mainMenu.addItem(Hint.messagesLabel, ACTION_LOADING_SCREEN);
        mainMenu.addItem(Hint.ratingLabel, ACTION_RATING);
        mainMenu.addItem(Hint.optionsTitle, ACTION_OPTIONS);
        mainMenu.addItem(Hint.careTitle, ACTION_CARE);
        // The WAP games item is added only for a non-null address that is not "0" once trimmed.
        if (wapGamesUrl != null && !wapGamesUrl.trim().equals("0")) {
            mainMenu.addItem(Hint.wapGamesLabel, ACTION_WAP_GAMES);
        }
        mainMenu.addItem(Hint.extrasLabel, ACTION_EXTRAS);
        mainMenu.addItem(Hint.quitLabel, ACTION_QUIT);
    }

    protected final void onAction(Object source, int action) {
        // Quit asks first. Yes exits; No goes through ACTION_SAVE_AND_MENU, which also saves.
        if (action == ACTION_QUIT) {
            mainMenu.showPopup((byte) 0, Hint.exitQuestion, Hint.yesText, ACTION_EXIT_APP, Hint.noText, ACTION_SAVE_AND_MENU);
            return;
        }
        if (action == ACTION_CONTINUE) {
            // Continue does not check gameStarted. It stops menu music when music is on, then
            // shows the room.
            enterState(STATE_ROOM);
            if (Config.musicOn) {
                Network.sound.stop();
            }
            roomScreen.onShow();
            return;
        }
        if (action == ACTION_NEW_GAME) {
            // With no game started, New game starts at once. Otherwise a confirmation appears on
            // the current panel; in any other state the action does nothing.
            if (!gameStarted) {
                startGame();
                return;
            }
            // 已有存档时先确认
            if (state == MAIN_MENU) {
                mainMenu.showPopup((byte) 0, Hint.newGameQuestion, Hint.yesText, ACTION_START_GAME, Hint.noText, ACTION_SAVE_AND_MENU);
                return;
            }
            if (state == STATE_OPTIONS) {
                // From options, No returns to options through ACTION_OPTIONS instead of the main
                // menu.
                optionsMenu.showPopup((byte) 0, Hint.newGameQuestion, Hint.yesText, ACTION_START_GAME, Hint.noText, ACTION_OPTIONS);
                return;
            }
        } else {
            if (action == ACTION_LOADING_SCREEN) {
                // Once the loading screen is loaded and not finished, update hands it every tick
                // until it finishes.
                Network.loadingScreen.initGame();
                return;
            }
            if (action == ACTION_RATING) {
                // The first opening of rating starts its loading, and later openings show its
                // menu. ratingFirstShow is cleared so loading is not repeated.
                if (Network.ratingFirstShow) {
                    Network.rating.startLoading();
                    Network.ratingFirstShow = false;
                } else {
                    Network.rating.showMenu();
                }
                setState(STATE_RATING);
                return;
            }
            if (action == ACTION_OPTIONS) {
                setState(STATE_OPTIONS);
                return;
            }
            if (action == ACTION_CARE) {
                setState(STATE_CARE);
                return;
            }
            if (action == ACTION_FEED) {
                setState(STATE_FEED);
                return;
            }
            if (action == ACTION_WASH) {
                setState(STATE_WASH);
                return;
            }
            if (action == ACTION_PLAY) {
                setState(STATE_PLAY);
                return;
            }
            if (action == ACTION_WAP_GAMES) {
                setState(MAIN_MENU);
                // The menu is entered first so it is the screen shown if the page cannot be
                // opened. When openUrl returns true the application exits.
                if (Midlet.openUrl(wapGamesUrl)) {
                    Midlet.exit();
                    return;
                }
                requestRepaint();
                return;
            }
            if (action == ACTION_EXTRAS) {
                setState(STATE_EXTRAS);
                return;
            }
            if (action == ACTION_SAVE_AND_MENU) {
                // Used as the back action of several panels, so returning to the menu writes the
                // save each time.
                setState(MAIN_MENU);
                saveGame();
                return;
            }
            if (action == ACTION_SOUND_OPTION) {
                if (Config.volumeLevels) {
                    // In volume mode the selected index becomes soundChoice and sound is on for
                    // any index above 0. The volume is the choice times 20, so choice 3 gives 60.
                    Config.soundOn = (Config.soundChoice = soundOption.selectedIndex) > 0;
                    SmsSender.setVolume(Config.soundChoice * 20);
                } else {
                    // The plain list reads Off, On, so index 1 means on.
                    Config.soundOn = soundOption.selectedIndex == 1;
                }
                // Sound files are loaded the first time sound is turned on, while SmsSender is not
                // yet initialized.
                if (Config.soundOn && !SmsSender.initialized) {
                    Network.sound.load(Hint.soundFiles, Config.soundFormat, Config.soundCount, Config.soundPrefetch, Config.soundCache);
                    return;
                }
            } else if (action == ACTION_MUSIC_OPTION) {
                // The music list reads On, Off, so index 0 sets musicOn. Turning music on loads
                // sounds if needed, stops any sound playing when sound is on, and starts track 17.
                if (Config.musicOn = musicOption.selectedIndex == 0) {
                    if (!SmsSender.initialized) {
                        Network.sound.load(Hint.soundFiles, Config.soundFormat, Config.soundCount, Config.soundPrefetch, Config.soundCache);
                    }
                    if (Config.soundOn) {
                        Network.sound.stop();
                    }
                    if (Config.musicOn) {
                        Network.sound.play(17, -1);
                        return;
                    }
                } else if (Network.sound != null) {
                    // Turning music off stops playback if the sound object exists.
                    Network.sound.stop();
                    return;
                }
            } else if (action == ACTION_FLASH_OPTION) {
                // Turning flash on lights the backlight for 500 ms at once.
                if (Config.flashOn = flashOption.selectedIndex == 0) {
                    Midlet.flashBacklight(500);
                    return;
                }
            } else {
                if (action == ACTION_LANGUAGE_OPTION) {
                    // Only the index is stored here; nothing in this branch reloads fonts or
                    // strings.
                    Config.languageIndex = (byte) languageOption.selectedIndex;
                    return;
                }
                if (action == ACTION_START_MENU_OPTION) {
                    // Index 0 means start with the menu. When vibrateOnChange is set, the change
                    // is felt as a 500 ms vibration.
                    Config.startWithMenu = startMenuOption.selectedIndex == 0;
                    if (Config.vibrateOnChange) {
                        Midlet.vibrate(500);
                        return;
                    }
                } else {
                    if (action == ACTION_SHOP) {
                        setState(STATE_SHOP);
                        return;
                    }
                    if (action == ACTION_SLEEP) {
                        setState(STATE_SLEEP);
                        return;
                    }
                    if (action == ACTION_BONUSES) {
                        setState(STATE_EXTRAS);
                        // As with WAP games, the extras menu is entered first and the application
                        // exits if openUrl returns true.
                        if (Midlet.openUrl("http://wap.games-portal.example/bonuses/")) {
                            Midlet.exit();
                            return;
                        }
                        requestRepaint();
                        return;
                    }
                    if (action == ACTION_HELP) {
                        // The help screen is set up again each time before its state starts.
                        helpScreen.initGame();
                        setState(STATE_HELP);
                        return;
                    }
                    if (action == ACTION_ABOUT) {
                        setState(STATE_ABOUT);
                        return;
                    }
                    if (action == ACTION_EXIT_APP) {
                        Midlet.exit();
                        return;
                    }
                    if (action == ACTION_START_GAME) {
                        startGame();
                        return;
                    }
                    if (action == ACTION_SOUND_ON) {
                        // Yes to the sound question turns sound and music on with volume choice 2,
                        // updates both lists, loads the sounds, starts track 17, and puts the main
                        // menu back to its list before entering it.
                        Config.soundOn = true;
                        Config.musicOn = true;
                        Config.soundChoice = 2;
                        if (Config.volumeLevels) {
                            soundOption.select(Config.soundChoice);
                        } else {
                            soundOption.select(1);
                        }
                        musicOption.select(1);
                        Network.sound.load(Hint.soundFiles, Config.soundFormat, Config.soundCount, Config.soundPrefetch, Config.soundCache);
                        Network.sound.play(17, -1);
                        mainMenu.showList();
                        setState(MAIN_MENU);
                        return;
                    }
                    if (action == ACTION_SOUND_OFF) {
                        // No turns both sound and music off and enters the main menu.
                        Config.soundOn = false;
                        Config.musicOn = false;
                        setState(MAIN_MENU);
                    }
                }
            }
        }
    }

    /**
     * 保存游戏到RMS
     */
    public final void saveGame() {
        // The rating record is saved first, and its failures are ignored.
        try {
            Network.rating.saveRecord(false);
        } catch (Exception e) {
        }
        // Fields are written in the same order the STATE_LOADING code reads them. Any change to
        // the layout must change both places together, along with the format byte.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(new EncryptStream(os, Config.cryptKey));
        RecordStore rs = null;
        try {
            SaveCodec.write(dos);
            Network.loadingScreen.writeMessages(dos);
            // The reader uses this byte: a negative value skips the settings block, and the value
            // is passed to roomScreen.readState.
            dos.writeByte(2); // 存档格式版本
            // The saved time lets the next load notice a clock moved backwards.
            dos.writeLong(Network.currentTime);
            dos.writeByte(Config.languageIndex);
            dos.writeBoolean(gameStarted);
            dos.writeBoolean(Config.soundOn);
            dos.writeBoolean(Config.musicOn);
            dos.writeBoolean(Config.flashOn);
            dos.writeBoolean(Config.vibrateOnChange);
            dos.writeBoolean(Config.startWithMenu);
            dos.writeInt(score);
            roomScreen.writeState(dos);
            // The whole save is encrypted through EncryptStream into memory first, then stored in
            // one record.
            byte[] data = os.toByteArray();
            rs = RecordStore.openRecordStore("game", true);
            try {
                // setRecord fails when record 1 does not exist yet. addRecord then creates it, and
                // in a fresh store the first record id is 1.
                rs.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
                try {
                    rs.addRecord(data, 0, data.length);
                } catch (Exception e1) {
                    throw new RuntimeException("Can't save game setting to RMS.");
                }
            }
        } catch (Exception e) {
            // Any other failure while writing or opening the store becomes a RuntimeException with
            // the same message.
            throw new RuntimeException("Can't save game setting to RMS.");
        } finally {
            // The store and both streams are closed in separate tries before gc, whether or not
            // the save worked.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
            try {
                dos.close();
            } catch (Exception e) {
            }
            try {
                os.close();
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    public static void stopSounds() {
        // Playback is stopped only after SmsSender has been initialized by a load.
        if (SmsSender.initialized) {
            Network.sound.stop();
        }
    }

    public final void showNotify() {
        // When the application is shown again, menu music resumes in every state except the room.
        if (state != STATE_ROOM && Config.musicOn) {
            Network.sound.play(17, -1);
        }
        requestRepaint();
    }

    public final void shutdown() {
        // The save comes before Network.destroy.
        saveGame();
        Network.destroy();
    }

    protected final void paint(Graphics graphics) {
        // Drawing follows the same state codes as update. The loading-screen overlay and the
        // bottom margin are painted last, on top of every state.
        if (state == STATE_LOGO) {
            if (logoSprite != null) {
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                logoSprite.draw(graphics);
            }
        } else if (state == STATE_FLAG_PICK) {
            // The flag picker clears the screen and draws each flag with its label under it.
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            for (int i = 0; i < flagSprites.length; i++) {
                flagSprites[i].draw(graphics);
                flagTexts[i].draw(graphics, flagSprites[i].x, flagSprites[i].y + flagHeight, 0, 0, 0);
                if (selectedFlag == i) {
                    // 选中旗帜的四角边框
                    graphics.setColor(16775493);
                    // The selection mark is eight 3-pixel bars making L-shaped corners 5 pixels
                    // outside the flag. Each arm is a third of the flag size, so a 60x40 flag gets
                    // arms 20 wide and 13 tall.
                    int cornerWidth = flagWidth / 3;
                    int cornerHeight = flagHeight / 3;
                    graphics.fillRect(flagSprites[i].x - 5, flagSprites[i].y - 5, cornerWidth, 3);
                    graphics.fillRect(flagSprites[i].x - 5, flagSprites[i].y - 5, 3, cornerHeight);
                    graphics.fillRect(flagSprites[i].x + flagWidth - cornerWidth + 5, flagSprites[i].y - 5, cornerWidth, 3);
                    graphics.fillRect(flagSprites[i].x + flagWidth + 2, flagSprites[i].y - 5, 3, cornerHeight);
                    graphics.fillRect(flagSprites[i].x - 5, flagSprites[i].y + flagHeight + 2, cornerWidth, 3);
                    graphics.fillRect(flagSprites[i].x - 5, flagSprites[i].y + flagHeight - cornerHeight + 5, 3, cornerHeight);
                    graphics.fillRect(flagSprites[i].x + flagWidth - cornerWidth + 5, flagSprites[i].y + flagHeight + 2, cornerWidth, 3);
                    graphics.fillRect(flagSprites[i].x + flagWidth + 2, flagSprites[i].y + flagHeight - cornerHeight + 5, 3, cornerHeight);
                }
            }
        } else if (state == STATE_SPLASH) {
            drawSplash(graphics);
        } else if (state != STATE_SPLASH_LOAD && state != STATE_LANGUAGE && state != STATE_BUILD_UI) {
            if (state == STATE_PROGRESS) {
                drawSplash(graphics);
                graphics.setColor(15227656);
                // A 5-pixel bar along the bottom edge, its length in proportion to loadProgress.
                graphics.fillRect(0, Config.screenHeight - 5, Config.screenWidth * loadProgress / 100, 5);
                // The prompt sits just above the bar.
                pressKeyText.draw(graphics, 0, Config.screenHeight - 5 - pressKeyText.height(), 0);
            } else if (state == MAIN_MENU) {
                mainMenu.render(graphics);
            } else if (state == STATE_RATING) {
                drawBackground(graphics);
                Network.rating.render(graphics);
            } else if (state == STATE_OPTIONS) {
                drawBackground(graphics);
                optionsMenu.render(graphics);
            } else if (state == STATE_EXTRAS) {
                extrasMenu.render(graphics);
            } else if (state == STATE_CARE) {
                drawBackground(graphics);
                careMenu.render(graphics);
            } else if (state == STATE_FEED) {
                drawBackground(graphics);
                feedScreen.render(graphics);
            } else if (state == STATE_WASH) {
                drawBackground(graphics);
                washScreen.render(graphics);
            } else if (state == STATE_PLAY) {
                drawBackground(graphics);
                playScreen.render(graphics);
            } else if (state == STATE_SLEEP) {
                drawBackground(graphics);
                sleepScreen.render(graphics);
            } else if (state == STATE_SHOP) {
                drawBackground(graphics);
                shopScreen.render(graphics);
            } else if (state == STATE_ABOUT) {
                drawBackground(graphics);
                aboutScreen.render(graphics);
            } else if (state == STATE_HELP) {
                drawBackground(graphics);
                helpScreen.render(graphics);
            } else if (state == STATE_ROOM) {
                roomScreen.render(graphics);
            } else if (state == STATE_ERROR) {
                drawBackground(graphics);
                errorScreen.render(graphics);
            }
        } else {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            drawSplash(graphics);
            graphics.setColor(15227656);
            graphics.fillRect(0, Config.screenHeight - 5, Config.screenWidth * loadProgress / 100, 5);
        }
        // The same test as in update, so the overlay is drawn exactly while the loading screen has
        // control.
        if (Network.loadingScreen != null && Network.loadingScreen.loaded && !Network.loadingScreen.finished) {
            Network.loadingScreen.paint(graphics);
        }
        // The strip below Config.screenHeight is filled with colour 0 when a bottom margin is set.
        if (Config.bottomMargin > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, Config.screenHeight, Config.screenWidth, Config.bottomMargin);
        }
    }

    /**
     * 绘制滚动的启动背景、LOGO和角色
     */
    private void drawSplash(Graphics graphics) {
        // Nothing is drawn unless both splash sprites exist.
        if (splashBackground != null && splashLogo != null) {
            int bgWidth = splashBackground.frameWidth(0);
            // The background moves left by one tile width each second. Example: tile width 120 and
            // time % 1000 = 250 give an offset of -30.
            int offset = -(int) (Network.currentTime % 1000L * bgWidth / 1000L);
            int count;
            // count = ceil((screenWidth + tileWidth) / tileWidth), which covers the screen even
            // after the offset. For 240 and 120 that is exactly 3 tiles, placed at -30, 90 and
            // 210.
            if ((count = (Config.screenWidth + bgWidth) / bgWidth) * bgWidth < Config.screenWidth + bgWidth) {
                count++;
            }
            for (int i = 0; i < count; i++) {
                splashBackground.x = offset + i * bgWidth;
                splashBackground.draw(graphics);
            }
            int logoWidth = splashLogo.frameWidth(0);
            int logoHeight = splashLogo.frameHeight(0);
            // The logo is centred, and the cat and pet are drawn at its y.
            splashLogo.x = Config.screenWidth - logoWidth >> 1;
            splashLogo.y = Config.screenHeight - logoHeight >> 1;
            splashLogo.draw(graphics);
            // The cat and pet are drawn only when their sprites have a loaded source. The cat
            // stands at a third of the width when the pet is shown, otherwise at the centre; the
            // pet stands at three quarters.
            boolean hasPlayer = roomScreen.cat.sprite != null && roomScreen.cat.sprite.source != null;
            boolean hasPet = roomScreen.pet != null && roomScreen.pet.sprite != null && roomScreen.pet.sprite.source != null;
            if (hasPlayer) {
                // The animation is set only when it is not already the current one, so the call is
                // not made again every frame.
                if (roomScreen.cat.sprite.animation != 9) {
                    roomScreen.cat.sprite.setAnimation(9, true);
                }
                if (hasPet) {
                    roomScreen.cat.sprite.x = Config.screenWidth / 3;
                } else {
                    roomScreen.cat.sprite.x = Config.screenWidth / 2;
                }
                roomScreen.cat.sprite.y = splashLogo.y;
                roomScreen.cat.sprite.draw(graphics);
            }
            if (hasPet) {
                if (roomScreen.pet.sprite.animation != 5) {
                    roomScreen.pet.sprite.setAnimation(5, true);
                }
                roomScreen.pet.sprite.x = Config.screenWidth * 3 / 4;
                roomScreen.pet.sprite.y = splashLogo.y;
                roomScreen.pet.sprite.draw(graphics);
            }
        }
    }

    /**
     * 绘制菜单背景
     */
    private void drawBackground(Graphics graphics) {
        // Frame 10 of the GUI sprite set is tiled along the top edge. width / tileWidth + 1 tiles
        // covers any remainder; 240 / 50 + 1 = 5 tiles reach 250.
        Network.sprites[spriteType].frame = 10;
        Network.sprites[spriteType].transform = 0;
        Network.sprites[spriteType].x = x;
        Network.sprites[spriteType].y = y;
        int tileWidth = Network.sprites[spriteType].frameWidth(10);
        int count = width / tileWidth + 1;
        for (int i = 0; i < count; i++) {
            Network.sprites[spriteType].x = x + tileWidth * i;
            Network.sprites[spriteType].draw(graphics);
        }
        // Below the tiles, the rest of the widget is filled with the colour from
        // Hint.backgroundColors for this sprite type.
        graphics.setColor(Hint.backgroundColors[spriteType]);
        int tileHeight = Network.sprites[spriteType].frameHeight(10);
        graphics.fillRect(x, y + tileHeight, width, height - tileHeight);
    }

    /**
     * 显示错误屏幕
     */
    public final void handleError(Exception e) {
        e.printStackTrace();
        // The error screen is built only for the first error; later errors are only printed. The
        // state and entering flag are set directly instead of through setState, and the default
        // font is used.
        if (state != STATE_ERROR) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Game mode: " + state + '^');
            buffer.append("Exception: " + e.toString() + '^');
            buffer.append("Press [0] to exit");
            errorScreen = new FormScreen(this, Network.defaultFont, 0, 0, 0, Config.screenWidth, Config.screenHeight, spriteType);
            errorScreen.add(new TextItem(errorScreen, new Label(buffer.toString(), errorScreen.font), 10, 1));
            state = STATE_ERROR;
            entering = true;
        }
    }

    public final String getVersion() {
        return version;
    }

    public final int getScore() {
        return score;
    }

    /**
     * 根据角色状态计算分数，并记录最高分
     */
    public final int calculateScore() {
        byte rest;
        // Rest starts at 125 and falls by 50 per Cat.FULL of fatigue plus strain, clamped to
        // 0..100. With fatigue plus strain equal to FULL it is 75.
        if ((rest = (byte) (125 - (roomScreen.cat.stats.values[Cat.FATIGUE] + roomScreen.cat.stats.values[Cat.STRAIN]) * 50 / Cat.FULL)) < 0) {
            rest = 0;
        } else if (rest > 100) {
            rest = 100;
        }
        byte satiety;
        // Satiety as a percentage of Cat.FULL, clamped; half of FULL gives 50.
        if ((satiety = (byte) (roomScreen.cat.stats.values[Cat.SATIETY] * 100 / Cat.FULL)) < 0) {
            satiety = 0;
        } else if (satiety > 100) {
            satiety = 100;
        }
        byte moodHealth;
        // Mood scaled by health as a percentage of FULL, clamped. At full health this is the raw
        // mood value.
        if ((moodHealth = (byte) (roomScreen.cat.stats.values[Cat.MOOD] * (roomScreen.cat.stats.values[Cat.HEALTH] * 100 / Cat.FULL) / 100)) < 0) {
            moodHealth = 0;
        } else if (moodHealth > 100) {
            moodHealth = 100;
        }
        byte cleanliness;
        // Cleanliness starts at 100 and falls by 50 per FULL of dirt plus fur; dirt plus fur equal
        // to FULL gives 50.
        if ((cleanliness = (byte) (100 - (roomScreen.cat.stats.values[Cat.DIRT] + roomScreen.cat.stats.values[Cat.FUR]) * 50 / Cat.FULL)) < 0) {
            cleanliness = 0;
        } else if (cleanliness > 100) {
            cleanliness = 100;
        }
        // The weighted sum (mood-health counts twice, up to 500 in all) is multiplied by 1 plus
        // whole days since startTime (86,400,000 ms each), and achievement points / 5 are added
        // twice. Example: 75 + 50 + 160 + 50 = 335, after 2.5 days times 3 = 1005.
        long total = (rest + satiety + (moodHealth << 1) + cleanliness) * (1L + (Network.currentTime - roomScreen.cat.startTime) / 86400000L)
                + Achievements.points() / 5 + Achievements.points() / 5;
        // score keeps the highest total, while the return value is the current total.
        if (score < total) {
            score = (int) total;
        }
        return (int) total;
    }

    public static void fillPanel(Graphics graphics, int margin) {
        graphics.setColor(170);
        // The panel is centred, 8 pixels in from each side and margin pixels in from the top and
        // bottom; it is filled with colour 170.
        int width = Config.screenWidth - 16;
        int height = Config.screenHeight - (margin << 1);
        graphics.fillRect(Config.screenWidth - width >> 1, Config.screenHeight - height >> 1, width, height);
    }

    /**
     * 绘制左右软键文字，并处理触摸点击
     */
    public static void drawSoftKeys(Graphics graphics, int left, int right) {
        // The bar height is frame 21 of sprite set 0, and the labels sit vertically centred in it,
        // inset by Metrics.margins[0].
        int barHeight = Network.sprites[0].frameHeight(21);
        int top = Config.screenHeight - barHeight;
        // A negative string id means that side has no label and no touch action.
        if (left >= 0) {
            Label label = new Label(left, Network.font);
            label.draw(graphics, Metrics.margins[0], top + (barHeight - label.height() >> 1), 1);
        }
        if (right >= 0) {
            Label label = new Label(right, Network.font);
            label.draw(graphics, Config.screenWidth - label.width(0) - Metrics.margins[0], top + (barHeight - label.height() >> 1), 1);
        }
        // A tap below the bar's top edge is used up here. The left half presses Config.leftSoftKey
        // and the right half presses Config.menuKey, each only when that side has a label.
        if (Config.touchEnabled && InputState.touchMode == 2 && InputState.touchY > top) {
            InputState.touchMode = 0;
            if (InputState.touchX < Config.screenWidth >> 1) {
                if (left >= 0) {
                    InputState.onKey(Config.leftSoftKey, true);
                    return;
                }
            } else if (right >= 0) {
                InputState.onKey(Config.menuKey, true);
            }
        }
    }
}
