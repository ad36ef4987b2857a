package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

/**
 * 游戏主屏幕类，负责管理游戏的主界面和流程。
 */
public final class GameScreen extends Entity {
    // 状态常量
    private static byte stateCounter = 0;
    private static final byte STATE_LOGO = stateCounter++;           // 启动LOGO状态
    private static final byte STATE_LOADING = stateCounter++;       // 加载状态
    private static final byte STATE_FLAG_PICK = stateCounter++;     // 选择语言旗帜状态
    private static final byte STATE_SPLASH = stateCounter++;        // 启动画面状态
    private static final byte STATE_SPLASH_LOAD = stateCounter++;   // 启动画面加载状态
    private static final byte STATE_LANGUAGE = stateCounter++;      // 语言加载状态
    private static final byte STATE_BUILD_UI = stateCounter++;      // 构建用户界面状态
    private static final byte STATE_PROGRESS = stateCounter++;      // 显示进度状态
    static final byte MAIN_MENU = stateCounter++;                   // 主菜单状态
    private static final byte STATE_GAME_MENU = stateCounter++;     // 游戏菜单状态
    private static final byte STATE_STATS = stateCounter++;         // 统计状态
    private static final byte STATE_HELP = stateCounter++;          // 帮助状态
    private static final byte STATE_SLEEP = stateCounter++;         // 睡眠状态
    private static final byte STATE_CARE = stateCounter++;          // 照顾状态
    private static final byte STATE_FEED = stateCounter++;          // 喂食状态
    private static final byte STATE_WASH = stateCounter++;          // 洗澡状态
    private static final byte STATE_PLAY = stateCounter++;          // 玩耍状态
    private static final byte STATE_SHOP = stateCounter++;          // 商店状态
    private static final byte STATE_TOYS = stateCounter++;          // 游戏状态
    private static final byte STATE_ROOM = stateCounter++;          // 房间状态
    private static final byte STATE_ERROR = stateCounter++;         // 错误状态
    private static final byte STATE_RATING = stateCounter++;        // 评分状态

    // 动作常量
    private static byte actionCounter = 0;
    private static final byte ACTION_SOUND_ON = actionCounter++;    // 开启声音
    private static final byte ACTION_SOUND_OFF = actionCounter++;   // 关闭声音
    private static final byte ACTION_CONTINUE = actionCounter++;    // 继续游戏
    private static final byte ACTION_NEW_GAME = actionCounter++;    // 新游戏
    private static final byte ACTION_LOADING_SCREEN = actionCounter++; // 打开加载屏幕
    private static final byte ACTION_RATING = actionCounter++;      // 评分操作
    private static final byte ACTION_GAME_MENU = actionCounter++;   // 游戏菜单操作
    private static final byte ACTION_CARE = actionCounter++;        // 照顾操作
    private static final byte ACTION_FEED = actionCounter++;        // 喂食操作
    private static final byte ACTION_WASH = actionCounter++;        // 洗澡操作
    private static final byte ACTION_PLAY = actionCounter++;        // 玩耍操作
    private static final byte ACTION_WAP_GAMES = actionCounter++;   // WAP游戏操作
    private static final byte ACTION_STATS = actionCounter++;       // 统计操作
    private static final byte ACTION_QUIT = actionCounter++;        // 退出游戏
    private static final byte ACTION_SAVE_AND_MENU = actionCounter++; // 保存并返回菜单
    private static final byte ACTION_SOUND_OPTION = actionCounter++; // 声音选项
    private static final byte ACTION_VIBRATION_OPTION = actionCounter++; // 振动选项
    private static final byte ACTION_FLASH_OPTION = actionCounter++; // 闪光选项
    private static final byte ACTION_LAST_SAVE_OPTION = actionCounter++; // 上次保存选项
    private static final byte ACTION_LANGUAGE_OPTION = actionCounter++; // 语言选项
    private static final byte ACTION_SHOP = actionCounter++;        // 商店操作
    private static final byte ACTION_SLEEP = actionCounter++;       // 睡眠操作
    private static final byte ACTION_BONUSES = actionCounter++;     // 奖励操作
    private static final byte ACTION_HELP = actionCounter++;        // 帮助操作
    private static final byte ACTION_TOYS = actionCounter++;        // 游戏操作
    private static final byte ACTION_EXIT_APP = actionCounter++;    // 退出应用程序
    private static final byte ACTION_START_GAME = actionCounter++;  // 开始游戏

    // UI组件
    private ListPanel mainMenu = null;      // 主菜单面板
    private ListPanel statsMenu = null;     // 统计菜单面板
    private Screen2 gameMenu = null;        // 游戏菜单屏幕
    private ChoiceList soundOption = null;  // 声音选项
    private ChoiceList vibrationOption = null; // 振动选项
    private ChoiceList flashOption = null;  // 闪光选项
    private ChoiceList languageOption = null; // 语言选项
    private ChoiceList lastSaveOption = null; // 上次保存选项
    private ListPanel careMenu = null;      // 照顾菜单面板
    private Screen2 feedScreen = null;      // 喂食屏幕
    private Screen2 washScreen = null;      // 洗澡屏幕
    private Screen2 playScreen = null;       // 玩耍屏幕
    private Screen2 sleepScreen = null;     // 睡眠屏幕
    private Screen2 shopScreen = null;      // 商店屏幕
    private Screen2 toysScreen = null;       // 游戏屏幕
    private Screen2 errorScreen = null;      // 错误屏幕

    // 游戏相关
    private String waPGamesUrl = null;        // WAP游戏URL
    private String version = null;            // 游戏版本

    // 启动画面精灵
    private Sprite splashBackground = null;   // 启动背景图片
    private Sprite splashLogo = null;          // 启动LOGO图片
    
    // LOGO相关
    private Sprite logoSprite = null;         // 当前显示的LOGO精灵
    private int logoIndex = 0;                // 当前LOGO索引
    private long logoStartTime = 0;           // LOGO开始显示时间
    private int loadProgress = 0;             // 加载进度
    private Label loadingText = null;         // 加载文本标签
    
    // 语言选择
    private static boolean gameStarted = false;
    private Label[] flagTexts = null; // 国旗标签数组
    private Sprite[] flagSprites = null; // 国旗精灵数组
    private byte selectedFlag = 0; // 当前选中的国旗索引
    private int flagWidth = 0, flagHeight = 0; // 国旗尺寸
    
    // 帮助屏幕
    private HelpScreen helpScreen = null; // 帮助屏幕

    public static RoomScreen roomScreen = null;
    public static byte viewMode = 2; // 视图模式
    
    private int score = 0; // 分数
    private long lastUpdateTime = -1L; // 上次更新时间

    /**
     * 构造函数
     */
    public GameScreen(int x, int y, int width, int height) {
        super(0, 0, width, height, (byte) 0);
    }

    /**
     * 初始化游戏
     */
    public final void initGame() {
        x = 0;
        y = 0;
        screenWidth = Config.screenWidth;
        screenHeight = Config.screenHeight;

        // 加载基本信息
        IniFile ini = IniFile.load("sms.ini", ':');
        String value;
        if ((value = ini.get("WAP-Games")) != null && value.length() > 0) {
            waPGamesUrl = value;
        }
        if ((value = ((MIDlet) Midlet.midlet).getAppProperty("MIDlet-Version")) != null && value.length() > 0) {
            version = value;
        } else {
            version = "?.?.?";
        }
        if ((value = ((MIDlet) Midlet.midlet).getAppProperty("WAP-Games")) != null && value.length() > 0) {
            waPGamesUrl = value;
        }
        if ((value = ((MIDlet) Midlet.midlet).getAppProperty("Provider-Code")) != null && value.length() > 0) {
            try {
                RatingClient.clientVersion = Integer.parseInt(value);
            } catch (Exception ex) {
            }
        }
        Game.defaultFont = new FallbackFont();
        Game.sms = new SmsSender();
    }

    /**
     * 开始新游戏，进入房间
     */
    private void startGame() {
        forceState(STATE_ROOM);
        gameStarted = true;
        createMainMenu(); // 创建主菜单
        if (Config.vibrationOn) {
            Game.sms.cancel(); // 停止播放
        }
        roomScreen.resume(); // 恢复房间屏幕
    }

    public final void onShow() {
        forceState(STATE_LOGO);
    }

    public final void update() {
        InputState.update();
        // 系统时间被回拨超过1.5小时
        if (!RatingClient.isMedalSet(7)) {
            if (lastUpdateTime != -1L && Game.now - lastUpdateTime < -5400000L) {
                roomScreen.player.lastVisit = Game.now; // 更新最后访问时间
                RatingClient.setMedalBit(7, true);
                roomScreen.triggerEvent(253);
            }
        }
        lastUpdateTime = System.currentTimeMillis(); // 更新时间
        
        if (Game.loadingScreen != null) {
            if (Game.loadingScreen.loaded && !Game.loadingScreen.finished) {
                Game.loadingScreen.tick(); // 更新加载屏幕
                if (Game.loadingScreen.isDone()) {
                    updateSound();
                }
                return;
            }
        }
        // 初始化Logo显示
        if (state == STATE_LOGO) {
            if (InputState.pointerEvent) {
                InputState.resetKeys();
                Midlet.exit();
            } else if (InputState.anyHeld) {
                InputState.resetKeys();
                setState(STATE_LOADING);
            }
            if (logoSprite == null) {
                Game.clearCache();
                // 队列加载LOGO
                Game.queueImage("logo" + logoIndex + ".png");
                Game.loadQueued(false);
                // 查找并显示LOGO
                if (Game.findImage("logo" + logoIndex + ".png") != null) {
                    logoSprite = new Sprite("logo" + logoIndex + ".png", 1, 1);
                    logoSprite.x = Config.screenWidth - logoSprite.getWidth(0) >> 1;
                    logoSprite.y = Config.screenHeight - logoSprite.getHeight(0) >> 1;
                    logoStartTime = Game.now;
                    logoIndex++;
                    updateSound();
                    return;
                } else {
                    // 没有LOGO
                    setState(STATE_LOADING);
                    return;
                }
            }
            
            // 显示LOGO 2.5秒
            if (Game.now - logoStartTime > 2500L) {
                Game.clearCache();
                Game.loadQueued(false);
                logoSprite = null;
                System.gc();
                return;
            }
        } else if (state == STATE_LOADING) {
            roomScreen = new RoomScreen(0, 0, Config.screenWidth, Config.screenHeight, skin, this);
            roomScreen.loadAssets();
            helpScreen = new HelpScreen(x, y, screenWidth, screenHeight, skin);
            Game.loadingScreen = new LoadingScreen(x, y, screenWidth, screenHeight, this, helpScreen, skin);
            Game.rating = new RatingClient(this);
            Game.rating.resume();
            try {
                Game.rating.loadRecord(false);
            } catch (Exception e) {
            }
            RecordStore rs = null;
            ByteArrayInputStream is = null;
            DataInputStream dis = null;
            try {
                rs = RecordStore.openRecordStore("game", false);

                int i = 1;
                byte[] rec = rs.getRecord(i);
                is = new ByteArrayInputStream(rec);
                dis = new DataInputStream(new DecryptStream(is, Config.cryptKey));
                
                SaveCodec.read(dis);
                Game.loadingScreen.readMessages(dis);
                
                DataInputStream in = dis;
                GameScreen instance = this;
                byte ver = in.readByte();
                if (ver >= 0) {
                    long sinceLastVisit = in.readLong();
                    Config.selectedRoom = in.readByte();
                    gameStarted = in.readBoolean();
                    Config.soundOn = in.readBoolean();
                    Config.vibrationOn = in.readBoolean();
                    Config.flashOn = in.readBoolean();
                    Config.vibrateOnChange = in.readBoolean();
                    Config.autoSave = in.readBoolean();
                    instance.score = in.readInt();
                    roomScreen.readState(in, ver);
                    // 系统时间被回拨超过1.5小时
                    if (!RatingClient.isMedalSet(7)) {
                        if (Game.now - sinceLastVisit < -5400000L) {
                            roomScreen.player.lastVisit = Game.now; 
                            RatingClient.setMedalBit(7, true);
                            roomScreen.triggerEvent(253);
                        }
                    }
                }
            } catch (RecordStoreNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Can't load game setting from RMS ... " + e.getMessage());
            } finally {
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
            saveGame();
            if (Config.selectedRoom == -1 && Config.languages.length > 1) {
                FontSet font = new FontSet((byte) 3);
                try {
                    font.load("en.fnt");
                    font.load("num.fnt");
                    Game.font = font;
                } catch (Exception e) {
                    Game.font = Game.defaultFont;
                }
                Game.clearCache();
                flagTexts = new Label[Config.languages.length];
                for (int i = 0; i < flagTexts.length; i++) {
                    flagTexts[i] = new Label(Config.languages[i], Game.font);
                    Game.queueImage("flag_" + Config.languages[i] + ".png");
                }
                Game.loadQueued(true);
                flagSprites = new Sprite[Config.languages.length];
                for (int i = 0; i < flagTexts.length; i++) {
                    flagSprites[i] = new Sprite("flag_" + Config.languages[i] + ".png", 1, 1);
                    if (flagWidth == 0) {
                        flagWidth = flagSprites[i].getWidth(0);
                        flagHeight = flagSprites[i].getHeight(0);
                    }
                    flagTexts[i].setWidth(flagWidth);
                }
                int rows = flagTexts.length / 3;
                if (flagTexts.length % 3 != 0) {
                    rows++;
                }
                int space = (Config.screenWidth - flagWidth * 3) / 4;
                int topSpace = flagTexts[0].getHeight() >> 1;
                int rowY = (Config.screenHeight - (rows * (flagHeight + flagTexts[0].getHeight()) + (rows - 1) * topSpace)) >> 1;
                for (int i = 0; i < rows; i++) {
                    int count;
                    if (flagTexts.length - i * 3 > 3) {
                        count = 3;
                    } else {
                        count = flagTexts.length - i * 3;
                    }
                    int colX = (Config.screenWidth - (flagWidth * count + (count - 1) * space)) >> 1;
                    for (int j = 0; j < count; j++) {
                        int index = i * 3 + j;
                        flagSprites[index].x = colX + j * flagWidth + j * space;
                        flagSprites[index].y = rowY + i * (flagHeight + flagTexts[0].getHeight() + (flagTexts[0].getHeight() >> 1));
                    }
                }
                setState(STATE_FLAG_PICK);
                return;
            } else {
                if (Config.languages.length == 1) {
                    Config.selectedRoom = 0;
                }
                try {
                    FontSet font = new FontSet((byte) 3);
                    font.load("en.fnt");
                    font.load("num.fnt");
                    font.load(Config.languages[Config.selectedRoom] + ".fnt");
                    Game.font = font;
                } catch (Exception e) {
                    Game.font = Game.defaultFont;
                }
                setState(STATE_SPLASH);
                return;
            }
        } else if (state == STATE_FLAG_PICK) {
            
            if (Config.touchEnabled && InputState.touchMode == 2) {
                for (int i = 0; i < flagSprites.length; i++) {
                    if (InputState.touchX >= flagSprites[i].x && InputState.touchX <= flagSprites[i].x + flagWidth && InputState.touchY >= flagSprites[i].y && InputState.touchY <= flagSprites[i].y + flagHeight) {
                        InputState.touchMode = 0;
                        if (selectedFlag == i) {
                            InputState.anyHeld = true;
                        } else {
                            selectedFlag = (byte) i;
                            updateSound();
                        }
                    }
                }
            }
            
            if (InputState.rightHeld) {
                InputState.resetKeys();
                selectedFlag++;
                if (selectedFlag >= flagTexts.length) {
                    selectedFlag = 0;
                }
                updateSound();
            }
            if (InputState.leftHeld) {
                InputState.resetKeys();
                selectedFlag--;
                if (selectedFlag < 0) {
                    selectedFlag = (byte) (flagTexts.length - 1);
                }
                updateSound();
            }
            if (InputState.upHeld) {
                InputState.resetKeys();
                if (selectedFlag >= 3) { selectedFlag -= 3; }
                updateSound();
            }
            if (InputState.downHeld) {
                InputState.resetKeys();
                int rows = selectedFlag / 3 + (selectedFlag % 3 != 0 ? 1 : 0);
                if (rows * 3 < flagTexts.length) {
                    selectedFlag += 3;
                    if (selectedFlag >= flagTexts.length) {
                        selectedFlag = (byte) (flagTexts.length - 1);
                    }
                    updateSound();
                }
            }
            if (InputState.anyHeld) {
                InputState.resetKeys();
                Config.selectedRoom = selectedFlag;
                saveGame();
                if (Game.font instanceof FontSet) {
                    try {
                        ((FontSet) Game.font).load(Config.languages[Config.selectedRoom] + ".fnt");
                    } catch (Exception e) {
                        Game.font = Game.defaultFont;
                    }
                }
                setState(STATE_SPLASH);
                return;
            }
        } else if (state == STATE_SPLASH) {
            // 启动加载画面
            if (InputState.pointerEvent) {
                InputState.resetKeys();
                Midlet.exit();
            }
            if (entering) {
                Game.clearCache(); // 清除缓存
                Game.queueImage("splash_bg.png"); // 队列加载启动背景
                Game.queueImage("splash_logo.png"); // 队列加载启动Logo
                Game.loadQueued(true); // 加载队列中的图片
                
                if (Game.findImage("splash_bg.png") != null && Game.findImage("splash_logo.png") != null) {
                    splashBackground = new Sprite("splash_bg.png", 1, 1);
                    splashLogo = new Sprite("splash_logo.png", 1, 1);
                }
                updateSound(); // 更新声音
                return;
            }
            Game.loadMillis = System.currentTimeMillis(); // 记录加载时间
            setState(STATE_SPLASH_LOAD); // 切换到加载状态
            return;
        } else if (state == STATE_SPLASH_LOAD) {
            // 启动加载画面
            if (InputState.pointerEvent) {
                InputState.resetKeys();
                Midlet.exit();
            } 
            if (entering) {
                Game.clearCache();
                Game.queueImage(roomScreen.player.getSpriteName());
                if (roomScreen.player.petType >= 0) {
                    Game.queueImage(roomScreen.pet.getSpriteName());
                }
                Game.queueImage(Config.altGraphics ? Hint.soundOnText : Hint.soundOffText);
                Game.queueImage("splash_bg.png");
                Game.queueImage("splash_logo.png");
            }
            loadProgress = Game.loadProgress(true);
            if (loadProgress == 100) {
                setState(STATE_LANGUAGE);
            }
            updateSound();
            return;
        } else if (state == STATE_LANGUAGE) {
            // 初始化语言
            if (InputState.pointerEvent) {
                InputState.resetKeys();
                Midlet.exit();
            }
            try {
                Game.loadLanguage();
            } catch (IOException err) {
                throw new RuntimeException("Can't init language: " + Config.languages[Config.selectedRoom]);
            }
            setState(STATE_BUILD_UI);
            return;
        } else if (state == STATE_BUILD_UI) {
            Game.sprites = new Sprite[2];
            Game.sprites[skin] = new Sprite("ingame_gui.bin");
            int w = 16, h = 16;
            w = screenWidth - (w << 1);
            if (w > (200)) { // 只需要这么宽
                w = 200;
                h = screenWidth - w >> 1; // 为对称调整X
            }
            int x = this.x + h;
            int y = 16;
            h = screenHeight - Cursor.getHeight(skin) - (y << 1);
            if (h > (280)) { // 只需要这么高
                h = 280;
                y = screenHeight - Cursor.getHeight(skin) - h >> 1; // 为对称调整Y
            }
            y += this.y;
            Game.rating.initGame();
            roomScreen.initGame();
            Game.loadingScreen.setPosition(x, y, w, h);
            // 创建主菜单
            createMainMenu();
            // 构建游戏菜单
            gameMenu = new Screen2(this, Game.font, Hint.gameMenuTitle, x, y, w, h, skin);
            gameMenu.setLeftAction(Hint.back, ACTION_SAVE_AND_MENU);
            // 声音和语言
            if (Config.multiLang) {
                // 添加了专用音量控制
                if (Config.soundOn) {
                    soundOption = ChoiceList.create(
                        gameMenu, new Label(Hint.soundLabel, Game.font).toString(), 
                        new String[] { new Label(Hint.soundOnLabel, Game.font).toString(), "1", "2", "3", "4", "5" }, 
                        Config.soundChoice, ACTION_SOUND_OPTION
                    );
                } else {
                    soundOption = ChoiceList.create(
                        gameMenu, new Label(Hint.soundLabel, Game.font).toString(), 
                        new String[] { new Label(Hint.soundOnLabel, Game.font).toString(), "1", "2", "3", "4", "5" }, 
                        0, ACTION_SOUND_OPTION
                    );
                }
            } else {
                // 简单的开/关控制
                soundOption = ChoiceList.create(
                    gameMenu, Hint.soundLabel, 
                    new int[] { Hint.soundOnLabel, Hint.soundOffLabel }, 
                    Config.soundOn ? 1 : 0, ACTION_SOUND_OPTION
                );
            }
            // 添加振动
            vibrationOption = ChoiceList.create(
                gameMenu, Hint.vibrationLabel, 
                new int[] { Hint.soundOffLabel, Hint.soundOnLabel }, 
                Config.vibrationOn ? 0 : 1, ACTION_VIBRATION_OPTION
            );
            // 添加闪光
            flashOption = ChoiceList.create(
                gameMenu, Hint.flashLabel, 
                new int[] { Hint.soundOffLabel, Hint.soundOnLabel }, 
                Config.flashOn ? 0 : 1, ACTION_FLASH_OPTION
            );
            // 添加语言选择
            languageOption = ChoiceList.create(
                gameMenu, new Label(Hint.languageLabel, Game.font).toString(), 
                Config.languages, 
                Config.selectedRoom, ACTION_LANGUAGE_OPTION
            );
            // 添加自动保存标志
            lastSaveOption = ChoiceList.create(
                gameMenu, Game.textBase + 270, 
                new int[] { Game.textBase + 271, Game.textBase + 272 }, 
                Config.autoSave ? 0 : 1, ACTION_LAST_SAVE_OPTION
            );
            // 添加新游戏项
            Layout.add(gameMenu, Game.textBase + 61, ACTION_NEW_GAME);
            // 设置关怀菜单
            careMenu = new ListPanel(this, Game.font, x, y, w, h, skin);
            careMenu.add(Game.textBase + 62, ACTION_FEED); // 喂食
            careMenu.add(Game.textBase + 63, ACTION_WASH); // 洗澡
            careMenu.add(Game.textBase + 65, ACTION_PLAY); // 玩耍
            careMenu.setLeftAction(Hint.back, ACTION_SAVE_AND_MENU);
            // 构建喂食屏幕
            feedScreen = new Screen2(this, Game.font, Hint.feedTitle, x, y, w, h, skin);
            feedScreen.setLeftAction(Hint.back, ACTION_CARE);
            
            TextBox.attach(feedScreen, 39, RatingClient.medalSprite, 0);
            // 构建洗澡屏幕
            washScreen = new Screen2(this, Game.font, Hint.feedTitle, x, y, w, h, skin);
            washScreen.setLeftAction(Hint.back, ACTION_CARE);
            TextBox.attach(washScreen, Game.textBase + 64, RatingClient.medalSprite, 0);
            // 构建玩耍屏幕
            playScreen = new Screen2(this, Game.font, Hint.feedTitle, x, y, w, h, skin);
            playScreen.setLeftAction(Hint.back, ACTION_CARE);
            TextBox.attach(playScreen, Game.textBase + 66, RatingClient.medalSprite, 0);
            // 构建商店
            shopScreen = new Screen2(this, Game.font, Hint.shopTitle, x, y, w, h, skin);
            shopScreen.setLeftAction(Hint.back, ACTION_STATS);
            TextBox.attach(shopScreen, Hint.shopItem, 0);
            // 构建睡眠
            sleepScreen = new Screen2(this, Game.font, Hint.sleepTitle, x, y, w, h, skin);
            sleepScreen.addItem(Hint.bonusesLabel, ACTION_BONUSES);
            sleepScreen.setLeftAction(Hint.back, ACTION_STATS);
            TextBox.attach(sleepScreen, Hint.sleepText, 0);
            // 构建游戏列表
            toysScreen = new Screen2(this, Game.font, Hint.toysTitle, x, y, w, h, skin);
            toysScreen.setLeftAction(Hint.back, ACTION_STATS);
            Label label = new Label(Hint.versionLabel, Game.font);
            label.setText(version + " ^");
            label.setWidth(Game.intValues[Hint.versionWidth]);
            TextBox.attach(toysScreen, label.toString(), 0);
            statsMenu = new ListPanel(this, Game.font, this.x, this.y, screenWidth, screenHeight, skin);
            statsMenu.setLeftAction(Hint.back, ACTION_SAVE_AND_MENU);
            statsMenu.add(Hint.shopTitle, ACTION_SHOP);
            statsMenu.add(Hint.sleepTitle, ACTION_SLEEP);
            statsMenu.add(Hint.helpLabel, ACTION_HELP);
            statsMenu.add(Hint.toysTitle, ACTION_TOYS);
            Game.loadMillis = System.currentTimeMillis() - Game.loadMillis;
            setState(STATE_PROGRESS);
            return;
        } else if (state == STATE_PROGRESS) {
            // 显示启动加载画面
            if (entering) {
                loadingText = new Label(Hint.loadingText, Game.font);
                loadingText.setWidth(Config.screenWidth);
            }
            if (InputState.anyKeyPressed || InputState.touchMode == 2) {
                InputState.touchMode = 0;
                InputState.resetKeys();
                // 询问是否开启声音
                mainMenu.dispatch((byte) 0, Hint.menuTitle, Hint.menuOk, ACTION_SOUND_ON, Hint.menuBack, ACTION_SOUND_OFF);
                if (!Config.autoSave && gameStarted) {
                    onAction(null, ACTION_CONTINUE);
                } else {
                    setState(MAIN_MENU);
                }
                Game.clearCache();
                Game.queueImage(roomScreen.player.getSpriteName());
                if (roomScreen.player.petType >= 0) {
                    Game.queueImage(roomScreen.pet.getSpriteName());
                }
                Game.queueImage(Config.altGraphics ? Hint.soundOnText : Hint.soundOffText);
                Game.loadQueued(true);
                splashBackground = null;
                splashLogo = null;
            }
            updateSound();
            return;
        } else if (state == MAIN_MENU) {
            if (entering) { // 第一次进屏幕 
                if (!SmsSender.isBusy()) {
                    Game.sms.sendCode(17, -1);
                }
            }
            mainMenu.update();
            if (mainMenu.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_RATING) {
            Game.rating.tick();
            if (Game.rating.isDone()) {
                updateSound();
            }
            if (Game.rating.finished) {
                setState(previousState);
                return;
            }
        } else if (state == STATE_GAME_MENU) {
            if (entering) {
                if (Config.multiLang) {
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
                vibrationOption.select(Config.vibrationOn ? 0 : 1);
                flashOption.select(Config.flashOn ? 0 : 1);
                languageOption.select(Config.selectedRoom);
                lastSaveOption.select(Config.autoSave ? 0 : 1);
            }
            gameMenu.update();
            if (gameMenu.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_STATS) {
            statsMenu.update();
            if (statsMenu.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_SLEEP) {
            sleepScreen.update();
            if (sleepScreen.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_HELP) {
            helpScreen.tick();
            if (helpScreen.isDone()) {
                updateSound();
            }
            if (helpScreen.finished) {
                setState(previousState);
                return;
            }
        } else if (state == STATE_CARE) {
            careMenu.update();
            if (careMenu.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_FEED) {
            feedScreen.update();
            if (feedScreen.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_WASH) {
            washScreen.update();
            if (washScreen.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_PLAY) {
            playScreen.update();
            if (playScreen.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_SHOP) {
            shopScreen.update();
            if (shopScreen.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_TOYS) {
            toysScreen.update();
            if (toysScreen.isDone()) {
                updateSound();
                return;
            }
        } else if (state == STATE_ROOM) {
            roomScreen.tick();
            if (roomScreen.isDone()) {
                updateSound();
            }
            if (roomScreen.finished) {
                setState(MAIN_MENU);
                return;
            }
        } else if (state == STATE_ERROR) {
            errorScreen.update();
            updateSound();
            // 按 [0] 退出
            if (InputState.anyKeyPressed && InputState.lastKey == 48) {
                Midlet.exit();
            }
        }
    }

    /**
     * 创建主菜单
     */
    private void createMainMenu() {
        mainMenu = new ListPanel(this, Game.font, x, y, screenWidth, screenHeight, skin);
        mainMenu.setLeftAction(Hint.quitLabel, ACTION_QUIT);
        if (gameStarted) {
            mainMenu.add(Hint.continueLabel, ACTION_CONTINUE);
        } else {
            mainMenu.add(Game.textBase + 61, ACTION_NEW_GAME);
        }
        mainMenu.add(Hint.loadingScreenLabel, ACTION_LOADING_SCREEN);
        mainMenu.add(Hint.ratingLabel, ACTION_RATING);
        mainMenu.add(Hint.gameMenuTitle, ACTION_GAME_MENU);
        mainMenu.add(Hint.feedTitle, ACTION_CARE);
        if (waPGamesUrl != null && !waPGamesUrl.trim().equals("0")) {
            mainMenu.add(Hint.wapGamesLabel, ACTION_WAP_GAMES);
        }
        mainMenu.add(Hint.statsLabel, ACTION_STATS);
        mainMenu.add(Hint.quitLabel, ACTION_QUIT);
    }

    protected final void onAction(Object source, int action) {
        if (action == ACTION_QUIT) {
            mainMenu.dispatch((byte) 0, Hint.exitQuestion, Hint.menuOk, ACTION_EXIT_APP, Hint.menuBack, ACTION_SAVE_AND_MENU);
            return;
        }
        if (action == ACTION_CONTINUE) {
            forceState(STATE_ROOM);
            if (Config.vibrationOn) {
                Game.sms.cancel();
            }
            roomScreen.continueGame();
            return;
        }
        if (action == ACTION_NEW_GAME) {
            if (!gameStarted) {
                startGame();
                return;
            }
            // 已有存档时先确认
            if (state == MAIN_MENU) {
                mainMenu.dispatch((byte) 0, Hint.newGameQuestion, Hint.menuOk, ACTION_START_GAME, Hint.menuBack, ACTION_SAVE_AND_MENU);
                return;
            }
            if (state == STATE_GAME_MENU) {
                gameMenu.dispatch((byte) 0, Hint.newGameQuestion, Hint.menuOk, ACTION_START_GAME, Hint.menuBack, ACTION_GAME_MENU);
                return;
            }
        } else {
            if (action == ACTION_LOADING_SCREEN) {
                Game.loadingScreen.initGame();
                return;
            }
            if (action == ACTION_RATING) {
                if (Game.ratingFirstShow) {
                    Game.rating.resume();
                    Game.ratingFirstShow = false;
                } else {
                    Game.rating.restart();
                }
                setState(STATE_RATING);
                return;
            }
            if (action == ACTION_GAME_MENU) {
                setState(STATE_GAME_MENU);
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
                if (Midlet.openUrl(waPGamesUrl)) {
                    Midlet.exit();
                    return;
                }
                updateSound();
                return;
            }
            if (action == ACTION_STATS) {
                setState(STATE_STATS);
                return;
            }
            if (action == ACTION_SAVE_AND_MENU) {
                setState(MAIN_MENU);
                saveGame();
                return;
            }
            if (action == ACTION_SOUND_OPTION) {
                if (Config.multiLang) {
                    Config.soundOn = (Config.soundChoice = soundOption.selectedIndex) > 0;
                    SmsSender.setVolume(Config.soundChoice * 20);
                } else {
                    Config.soundOn = soundOption.selectedIndex == 1;
                }
                if (Config.soundOn && !SmsSender.initialized) {
                    Game.sms.load(Hint.soundFiles, Config.soundFormat, Config.soundCount, Config.soundPrefetch, Config.soundCache);
                    return;
                }
            } else if (action == ACTION_VIBRATION_OPTION) {
                if (Config.vibrationOn = vibrationOption.selectedIndex == 0) {
                    if (!SmsSender.initialized) {
                        Game.sms.load(Hint.soundFiles, Config.soundFormat, Config.soundCount, Config.soundPrefetch, Config.soundCache);
                    }
                    if (Config.soundOn) {
                        Game.sms.cancel();
                    }
                    if (Config.vibrationOn) {
                        Game.sms.sendCode(17, -1);
                        return;
                    }
                } else if (Game.sms != null) {
                    Game.sms.cancel();
                    return;
                }
            } else if (action == ACTION_FLASH_OPTION) {
                if (Config.flashOn = flashOption.selectedIndex == 0) {
                    Midlet.flashBacklight(500);
                    return;
                }
            } else {
                if (action == ACTION_LANGUAGE_OPTION) {
                    Config.selectedRoom = (byte) languageOption.selectedIndex;
                    return;
                }
                if (action == ACTION_LAST_SAVE_OPTION) {
                    Config.autoSave = lastSaveOption.selectedIndex == 0;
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
                        setState(STATE_STATS);
                        if (Midlet.openUrl("http://wap.games-portal.example/bonuses/")) {
                            Midlet.exit();
                            return;
                        }
                        updateSound();
                        return;
                    }
                    if (action == ACTION_HELP) {
                        helpScreen.initGame();
                        setState(STATE_HELP);
                        return;
                    }
                    if (action == ACTION_TOYS) {
                        setState(STATE_TOYS);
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
                        Config.soundOn = true;
                        Config.vibrationOn = true;
                        Config.soundChoice = 2;
                        if (Config.multiLang) {
                            soundOption.select(Config.soundChoice);
                        } else {
                            soundOption.select(1);
                        }
                        vibrationOption.select(1);
                        Game.sms.load(Hint.soundFiles, Config.soundFormat, Config.soundCount, Config.soundPrefetch, Config.soundCache);
                        Game.sms.sendCode(17, -1);
                        mainMenu.dismiss();
                        setState(MAIN_MENU);
                        return;
                    }
                    if (action == ACTION_SOUND_OFF) {
                        Config.soundOn = false;
                        Config.vibrationOn = false;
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
        try {
            Game.rating.saveRecord(false);
        } catch (Exception e) {
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(new EncryptStream(os, Config.cryptKey));
        RecordStore rs = null;
        try {
            SaveCodec.write(dos);
            Game.loadingScreen.writeMessages(dos);
            dos.writeByte(2); // 存档格式版本
            dos.writeLong(Game.now);
            dos.writeByte(Config.selectedRoom);
            dos.writeBoolean(gameStarted);
            dos.writeBoolean(Config.soundOn);
            dos.writeBoolean(Config.vibrationOn);
            dos.writeBoolean(Config.flashOn);
            dos.writeBoolean(Config.vibrateOnChange);
            dos.writeBoolean(Config.autoSave);
            dos.writeInt(score);
            roomScreen.writeState(dos);
            byte[] data = os.toByteArray();
            rs = RecordStore.openRecordStore("game", true);
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
                try {
                    rs.addRecord(data, 0, data.length);
                } catch (Exception e1) {
                    throw new RuntimeException("Can't save game setting to RMS.");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Can't save game setting to RMS.");
        } finally {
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
        if (SmsSender.initialized) {
            Game.sms.cancel();
        }
    }

    public final void showNotify() {
        if (state != STATE_ROOM && Config.vibrationOn) {
            Game.sms.sendCode(17, -1);
        }
        updateSound();
    }

    public final void shutdown() {
        saveGame();
        Game.destroy();
    }

    protected final void paint(Graphics graphics) {
        if (state == STATE_LOGO) {
            if (logoSprite != null) {
                graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                logoSprite.draw(graphics);
            }
        } else if (state == STATE_FLAG_PICK) {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            for (int i = 0; i < flagSprites.length; i++) {
                flagSprites[i].draw(graphics);
                flagTexts[i].draw(graphics, flagSprites[i].x, flagSprites[i].y + flagHeight, 0, 0, 0);
                if (selectedFlag == i) {
                    // 选中旗帜的四角边框
                    graphics.setColor(16775493);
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
                graphics.fillRect(0, Config.screenHeight - 5, Config.screenWidth * loadProgress / 100, 5);
                loadingText.draw(graphics, 0, Config.screenHeight - 5 - loadingText.getHeight(), 0);
            } else if (state == MAIN_MENU) {
                mainMenu.render(graphics);
            } else if (state == STATE_RATING) {
                drawBackground(graphics);
                Game.rating.render(graphics);
            } else if (state == STATE_GAME_MENU) {
                drawBackground(graphics);
                gameMenu.render(graphics);
            } else if (state == STATE_STATS) {
                statsMenu.render(graphics);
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
            } else if (state == STATE_TOYS) {
                drawBackground(graphics);
                toysScreen.render(graphics);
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
        if (Game.loadingScreen != null && Game.loadingScreen.loaded && !Game.loadingScreen.finished) {
            Game.loadingScreen.paint(graphics);
        }
        if (Config.bottomMargin > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, Config.screenHeight, Config.screenWidth, Config.bottomMargin);
        }
    }

    /**
     * 绘制滚动的启动背景、LOGO和角色
     */
    private void drawSplash(Graphics graphics) {
        if (splashBackground != null && splashLogo != null) {
            int bgWidth = splashBackground.getWidth(0);
            int offset = -(int) (Game.now % 1000L * bgWidth / 1000L);
            int count;
            if ((count = (Config.screenWidth + bgWidth) / bgWidth) * bgWidth < Config.screenWidth + bgWidth) {
                count++;
            }
            for (int i = 0; i < count; i++) {
                splashBackground.x = offset + i * bgWidth;
                splashBackground.draw(graphics);
            }
            int logoWidth = splashLogo.getWidth(0);
            int logoHeight = splashLogo.getHeight(0);
            splashLogo.x = Config.screenWidth - logoWidth >> 1;
            splashLogo.y = Config.screenHeight - logoHeight >> 1;
            splashLogo.draw(graphics);
            boolean hasPlayer = roomScreen.player.sprite != null && roomScreen.player.sprite.image != null;
            boolean hasPet = roomScreen.pet != null && roomScreen.pet.sprite != null && roomScreen.pet.sprite.image != null;
            if (hasPlayer) {
                if (roomScreen.player.sprite.animation != 9) {
                    roomScreen.player.sprite.setAnimation(9, true);
                }
                if (hasPet) {
                    roomScreen.player.sprite.x = Config.screenWidth / 3;
                } else {
                    roomScreen.player.sprite.x = Config.screenWidth / 2;
                }
                roomScreen.player.sprite.y = splashLogo.y;
                roomScreen.player.sprite.draw(graphics);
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
        Game.sprites[skin].frame = 10;
        Game.sprites[skin].frameOffset = 0;
        Game.sprites[skin].x = x;
        Game.sprites[skin].y = y;
        int tileWidth = Game.sprites[skin].getWidth(10);
        int count = screenWidth / tileWidth + 1;
        for (int i = 0; i < count; i++) {
            Game.sprites[skin].x = x + tileWidth * i;
            Game.sprites[skin].draw(graphics);
        }
        graphics.setColor(Hint.backgroundColors[skin]);
        int tileHeight = Game.sprites[skin].getHeight(10);
        graphics.fillRect(x, y + tileHeight, screenWidth, screenHeight - tileHeight);
    }

    /**
     * 显示错误屏幕
     */
    public final void onError(Exception e) {
        e.printStackTrace();
        if (state != STATE_ERROR) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Game mode: " + state + '^');
            buffer.append("Exception: " + e.toString() + '^');
            buffer.append("Press [0] to exit");
            errorScreen = new Screen2(this, Game.defaultFont, 0, 0, 0, Config.screenWidth, Config.screenHeight, skin);
            errorScreen.append(new TextItem(errorScreen, new Label(buffer.toString(), errorScreen.font), 10, 1));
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
        byte first;
        if ((first = (byte) (125 - (roomScreen.player.stats.values[0] + roomScreen.player.stats.values[1]) * 50 / 1000000)) < 0) {
            first = 0;
        } else if (first > 100) {
            first = 100;
        }
        byte second;
        if ((second = (byte) (roomScreen.player.stats.values[12] * 100 / 1000000)) < 0) {
            second = 0;
        } else if (second > 100) {
            second = 100;
        }
        byte third;
        if ((third = (byte) (roomScreen.player.stats.values[7] * (roomScreen.player.stats.values[13] * 100 / 1000000) / 100)) < 0) {
            third = 0;
        } else if (third > 100) {
            third = 100;
        }
        byte fourth;
        if ((fourth = (byte) (100 - (roomScreen.player.stats.values[5] + roomScreen.player.stats.values[14]) * 50 / 1000000)) < 0) {
            fourth = 0;
        } else if (fourth > 100) {
            fourth = 100;
        }
        long total = (first + second + (third << 1) + fourth) * (1L + (Game.now - roomScreen.player.birthTime) / 86400000L)
                + Achievements.points() / 5 + Achievements.points() / 5;
        if (score < total) {
            score = (int) total;
        }
        return (int) total;
    }

    public static void fillPanel(Graphics graphics, int margin) {
        graphics.setColor(170);
        int width = Config.screenWidth - 16;
        int height = Config.screenHeight - (margin << 1);
        graphics.fillRect(Config.screenWidth - width >> 1, Config.screenHeight - height >> 1, width, height);
    }

    /**
     * 绘制左右软键文字，并处理触摸点击
     */
    public static void drawSoftKeys(Graphics graphics, int left, int right) {
        int barHeight = Game.sprites[0].getHeight(21);
        int top = Config.screenHeight - barHeight;
        if (left >= 0) {
            Label label = Game.getText(left);
            label.draw(graphics, Metrics.margins[0], top + (barHeight - label.getHeight() >> 1), 1);
        }
        if (right >= 0) {
            Label label = Game.getText(right);
            label.draw(graphics, Config.screenWidth - label.getWidth(0) - Metrics.margins[0], top + (barHeight - label.getHeight() >> 1), 1);
        }
        if (Config.touchEnabled && InputState.touchMode == 2 && InputState.touchY > top) {
            InputState.touchMode = 0;
            if (InputState.touchX < Config.screenWidth >> 1) {
                if (left >= 0) {
                    InputState.press(Config.leftSoftKey, true);
                    return;
                }
            } else if (right >= 0) {
                InputState.press(Config.rightSoftKey, true);
            }
        }
    }
}
