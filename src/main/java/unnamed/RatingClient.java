/*
 * Runs the online rating screen of the game: profile registration, avatar choice, sending the
 * player's score and showing ranking tables fetched over HTTP. update() and paint() are called
 * repeatedly and drive a small state machine over list and form panels. onAction() receives button
 * ids from those panels and either switches state or calls sendCommand(), which serialises a
 * request and starts a worker thread that runs run(). The worker posts the response and
 * parseResponse() stores it in the shared static fields. On a later update() the stored resultCode
 * and resultState are read, a popup or screen is shown, and the command is cleared. The player's
 * profile and avatar image persist in two record stores, written by saveRecord() and read back by
 * loadRecord().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * Runnable only so that sendCommand() can run this object's run() on a new thread; that thread and
 * the UI thread exchange results through the static fields below.
 */
public final class RatingClient extends Widget
								implements Runnable
{

	/**
	 * Values 0..7 are screen states for setState(), 10..91 are operation codes written into each
	 * request and matched again when the response is parsed, and KB_* are action ids from the main
	 * menu. resultState values 10, 20 and 40 handled in update() are numerically equal to
	 * CMD_RESTART, CMD_SEND_RESULT and CMD_SET_AVATAR.
	 */
	private static final byte STATE_LOADING_MENU = 0
					, STATE_MENU = 1
					, STATE_EDITPROFILE = 2
					, STATE_EDITAVATAR = 3
					, STATE_RESULTS = 4
					, STATE_CONFIRM = 5
					, STATE_TOP_LISTS = 6
					, STATE_LOADING = 7	

					// коды, отсылаемые серверу
					, CMD_RESTART = 10
					, CMD_REGISTER = 11
					, CMD_SEND_RESULT = 20
					, CMD_SET_AVATAR = 40
					, CMD_TOP_ALL = 80
					, CMD_TOP_WEEK = 81
					, CMD_TOP_MONTH = 82
					, CMD_TOP_MOSTACTIVE = 83
					, CMD_TOP_GAME_WEEK = 84
					, CMD_TOP_GAME_MONTH = 85
					, CMD_MORE_ALL = 90
					, CMD_MORE_GAME = 91
					
					, KB_BACK = 0
					, KB_REGISTER = 1
					, KB_AVATAR = 2;
					
	/**
	 * This field and the two below are written, unchanged, near the end of every request by
	 * sendCommand().
	 */
	public static int clientId = 0;
	public static int sessionTimeout = 100;
	public static int clientVersion = 1;
	// номер первой записи таблицы (изначально 0)
	private static int firstSlot = 0;
	// количество записей таблицы
	private static int slotCount = 0;
	
	// соединение
	private static HttpConnection httpConnection = null;
	// поток текущего запроса; брошенный (отменённый) поток ничего не меняет
	private static Thread worker = null;
	// результат операции с соединением
	private static int pendingCommand = 0, resultCode = 0, resultState = 0;
	// буферы для HTTP
	private static byte[] requestBody = null, responseBody = null;
	/**
	 * Set before the worker starts and cleared by the worker itself or by closeConnection(); while
	 * it is true, update() does not consume results and does not open the confirm dialog.
	 */
	private static boolean requestInFlight = false;
	/**
	 * Start time of the current request in milliseconds; 0 means the two-minute timeout in
	 * update() is not armed.
	 */
	private static long requestStartTime = 0;
	private static boolean busyFlag = false;
	// состояние меню
	private static int nextState = STATE_MENU;
	// панели
	private static ListPanel listMenu = null;
	/**
	 * All panels are static and are rebuilt by buildScreens(), initMenu() and loadRecord(true);
	 * sendToCurrent() and run() choose among them by the current state.
	 */
	private static FormScreen formScreen = null;
	private static NameInput nameField = null
					, passwordField = null
					, ageField = null;
	private static ChoiceList genderChoice = null;
	private static FormScreen avatarScreen = null;
	private static ListPanel ratingList = null;
	private static FormScreen resultScreen = null;
	private static FormScreen confirmScreen = null;
	private static Label nameLabel = null;
	// выбранный кадр аватара
	private static int selectedIndex = 0;
	// положение и размеры экрана
	private int screenX = 0, screenY = 0, screenWidth = 0, screenHeight = 0;
	/**
	 * Supplies the score saved in the profile and the version string sent with each request.
	 */
	private GameScreen appController = null;
	
	// массивы данных о пользователях
	// 0-ий игрок является сохранённым в RMS текущим игроком
	public static String[] names = new String[11];
	/**
	 * Arrays of length 11 hold the own player at index 0 and up to ten ranking rows at 1..10;
	 * arrays of length 1 hold only the own player, so they must only be indexed with 0.
	 */
	private static String[] passwords = new String[1];
	private static short[] ages = new short[11];
	private static boolean[] male = new boolean[1];
	public static int[] userIds = new int[11];
	private static int[] avatarIndexes = new int[11];
	private static int[] totals = new int[11];
	private static int[] votes = new int[11];
	private static int[] medalMask = new int[11];
	private static boolean[] msgOff = new boolean[1];
	private static boolean[] hasVoted = new boolean[1];
	// номер текущего игрока
	private static int currentIndex = 0;
	/**
	 * Sent with each request; parseResponse() replaces it when the response carries an avatar
	 * image, and it is stored in the profile record.
	 */
	private static int avatarVersion = 0;
	// байты картинки аватара
	private static byte[] avatarBytes = null;
	private static Sprite avatarSprite = null;

	// медали
	public static Sprite medalSprite = null;
	// параметры аватара
	private static int avatarCols = 0, avatarRows = 0, avatarFrames = 0;

	// промежуточные переменные
	private static String promptUrl = "", promptText = "";
	/**
	 * promptNeeded starts true and nothing here sets it back, so the confirm dialog opens at most
	 * once per run; promptAccepted is saved in the profile, so a prompt the user accepted is not
	 * shown again until the server sends a different text or address.
	 */
	private static boolean promptNeeded = true // нужно ли показать запрос подтверждения
					, dialogOpen = false
					, promptAccepted = false; // запрос уже подтверждён
					
	/**
	 * Last value returned by Network.poll() in STATE_LOADING_MENU, drawn by paint() as a progress
	 * bar.
	 */
	private int loadProgress = 0;

	/**
	 * The loop runs once, for index 0 only. It leaves the player unregistered (userIds[0] == 0)
	 * and copies the current score. msgOff[0] evaluates to false, since currentIndex != 0 is
	 * false, and it is set to false again after the loop.
	 */
	public RatingClient(GameScreen appController)
	{
		super(0, 0, Config.screenWidth, Config.screenHeight, (byte)0);
		this.appController = appController;		
		avatarVersion = 0;
		avatarBytes = null; //no data
		avatarSprite = null; //no sprite prepared at load
		promptUrl = new String();
		promptText = new String();
		// инициализация массивов для 0-ого пользователя
		for(int i = 0; i <= 0; i++)
		{
			currentIndex = 0;
			names[currentIndex] = ""; // no name
			passwords[currentIndex] = ""; // no password
			ages[currentIndex] = -1; // no age
			male[currentIndex] = true;
			userIds[currentIndex] = 0;
			avatarIndexes[currentIndex] = 0; // no avatar
			totals[currentIndex] = appController.getScore();
			votes[currentIndex] = 0; // no votes
			medalMask[currentIndex] = 0; // no medals
			msgOff[currentIndex] = currentIndex != 0;
			hasVoted[currentIndex] = false;
		}
		msgOff[0] = false;
		currentIndex = 0;
	}

	/**
	 * Must run before loadRecord(true) or any screen is shown, because those use
	 * screenX/screenY/screenWidth/screenHeight computed here. The content box is 32 pixels smaller
	 * than the widget, capped at 200x280 and then centred. For example, a width of 320 gives 288,
	 * which is capped to 200 and offset by (320 - 200) >> 1 = 60. The shift binds after the
	 * subtraction, so the offset is half the spare space.
	 */
	public final void buildScreens()
	{
		Network.sprites = new Sprite[2];
		Network.sprites[spriteType] = new Sprite("ingame_gui.bin");
		int offset = 16;
		screenWidth = width - 32;
		if(screenWidth > 200) // для широких экранов контент вполне достаточно и не надо растягивать его на всю длину
		{
			screenWidth = 200;
			offset = width - screenWidth >> 1; 
		}
		screenX = x + offset;
		offset = 16;
		screenHeight = height - Cursor.getHeight(spriteType) - 32;
		if(screenHeight > 280) // для высоких экранов контент не растягиваем на всю высоту
		{
			screenHeight = 280;
			offset = height - Cursor.getHeight(spriteType) - screenHeight >> 1; 
		}
		screenY = y + offset;
		initMenu();
		ratingList = new ListPanel(this, Network.font, x, y, width, height, spriteType);
		ratingList.setRight(Hint.back, 6);
		ratingList.addItem(96, 7);
		ratingList.addItem(97, 8);
		ratingList.addItem(98, 9);
		formScreen = new FormScreen(this, Network.font, 66, screenX, screenY, screenWidth, screenHeight, spriteType);
		formScreen.setRight(Hint.back, 6);
		nameField = NameInput.create(formScreen, 77, 77, -1, 100, 8, (byte)1);
		nameField.setText(names[0]);
		passwordField = NameInput.create(formScreen, 78, 78, -1, 100, 8, (byte)1);
		ageField = NameInput.create(formScreen, 94, 94, -1, 100, 2, (byte)3);
        // Ages of 0 or below, including the -1 used for "no age", leave the field empty.
        if(ages[0] > 0)
        	ageField.setText("" + ages[0]);
        genderChoice = ChoiceList.create(formScreen, 95, new int[]{92, 93}, 0, -1);
        genderChoice.setSpacing(20);
        genderChoice.select(male[0] ? 0 : 1);
     	Layout.place(formScreen, 66, 15);
		System.gc();
        medalSprite = new Sprite("medals.png", 4, 2);
	}
	
	/**
	 * Rebuilt after registration so that the register item appears only while userIds[0] is 0. The
	 * ids passed to addItem come back to onAction() as its action argument.
	 */
	private void initMenu()
	{
		listMenu = new ListPanel(this, Network.font, x, y, width, height, spriteType);
        listMenu.setRight(Hint.back, KB_BACK);
        nameLabel = new Label(names[0], Network.font);
        nameLabel.setWidth(width);
        if(userIds[0] == 0)
        	listMenu.addItem(66, KB_REGISTER);
        listMenu.addItem(67, KB_AVATAR);
        listMenu.addItem(68, 3);
        listMenu.addItem(71, 4);
        listMenu.addItem(72, 5);
	}
	
	/**
	 * Clearing finished re-opens the widget after KB_BACK set it; STATE_LOADING_MENU then loads
	 * the medal image before showing the menu.
	 */
	public final void startLoading()
	{
		finished = false;
		super.setState(STATE_LOADING_MENU);
	}
	
	public final void showMenu()
	{
		finished = false;
		super.setState(STATE_MENU);
	}

	public final void startProfileLoading()
	{
		super.setState(STATE_LOADING);
	}
	
    /**
     * Three stages run in order: a one-time confirm dialog, then processing of a finished request,
     * then the update of the current screen. No response is processed while a dialog is open, so a
     * result that arrives behind the dialog waits for the next frame after it closes.
     */
    public final void update()
	{
    	// пока открыт диалог подтверждения, ответы сервера не обрабатываем
        if(!dialogOpen)
        {
			// сервер прислал текст и адрес - спросим пользователя, но не если запрос уже в обработке
			if(promptNeeded && !promptAccepted && !requestInFlight && resultCode == 0 && !promptUrl.equals("") && !promptText.equals(""))
			{
				// nextState remembers the screen under the dialog, so that action 10 or 11 can
				// return to it.
				InputState.releaseLastKey();
				nextState = state;
				confirmScreen = new FormScreen(this, Network.font, Hint.okButton, screenX, screenY, screenWidth, screenHeight, spriteType);
				confirmScreen.setLeft(Hint.openButton, 10);
				confirmScreen.setRight(Hint.okButton, 11);
				TextBox.attach(confirmScreen, new StringBuffer().append(promptText).append(" ").append(promptUrl).toString(), 0);
				setState(STATE_CONFIRM);
				promptNeeded = false;
				dialogOpen = true;
				return;
			}

			// проверим, не идёт ли запрос
			if(requestInFlight) 
			{
				// если больше 2 минут ничего - то сдаёмся - типа ошибка
				if(requestStartTime != 0 && System.currentTimeMillis() - requestStartTime > 120000)
				{
					// After 120000 ms (two minutes) the request is treated as failed. Code 130 is
					// set before closeConnection(), which only writes 120 when resultCode is still
					// 0, so the timeout keeps 130 and gets the generic error popup with the help
					// button.
					requestStartTime = 0;
					resultCode = 130;
					closeConnection();
				}
			}
			else 
			{
				if(pendingCommand != 0)
				{
					// Any non-zero resultCode is an error. 110 comes from run(), 120 from
					// closeConnection() (user cancel), 130 from the timeout and 140 from a parse
					// failure. Code 120 gets its own message, as does 150, and every other code
					// offers the help action 13.
					if(resultCode != 0) // показываем диалог ошибки
					{
						if(resultCode == 120)
							sendToCurrent((byte)0, 79, Hint.okButton, 12, -1, -1);
						else if(resultCode == 150)
							sendToCurrent((byte)0, 89, Hint.okButton, 12, -1, -1);
						else 
							sendToCurrent((byte)0, 74, Hint.okButton, 12, Hint.helpButton, 13);
						// A failed registration must not leave a stale id, because a non-zero
						// userIds[0] unlocks the avatar, result and ranking actions.
						if(pendingCommand == CMD_RESTART || pendingCommand == CMD_REGISTER)
						{
							userIds[0] = 0;
							nameLabel.setText(new String());
						}
						nextState = STATE_MENU;
					}
					else 
					{
						// resultState is the first int of the response body, read by
						// parseResponse(). 0 completes the pending command normally, the other
						// listed values pick a message and next state, and unlisted values only
						// clear the command.
						switch(resultState) 
						{
						case 0:
							if(pendingCommand == CMD_TOP_ALL
							|| pendingCommand == CMD_TOP_GAME_WEEK
							|| pendingCommand == CMD_TOP_GAME_MONTH
							|| pendingCommand == CMD_TOP_WEEK
							|| pendingCommand == CMD_TOP_MONTH
							|| pendingCommand == CMD_TOP_MOSTACTIVE)
							{
								setState(STATE_RESULTS);
								if(avatarSprite == null)
									loadRecord(true);
								resultScreen = new FormScreen(this, Network.font, 71, screenX, screenY, screenWidth, screenHeight, spriteType);
								resultScreen.setRight(Hint.back, 4);
								RankingTable.medals = medalSprite;
								RankingTable.avatars = avatarSprite;
								// Rows fill indexes 1..slotCount, and firstSlot + i is the rank
								// shown. For example, a server start of 4 becomes firstSlot 5, so
								// rows 5, 6 and so on are labelled.
								for(int i = 0; i < slotCount; i++)
									RankingTable.addRow(resultScreen, firstSlot + i, names[i+1], avatarIndexes[i+1], votes[i+1], totals[i+1]);
							}
							else if(pendingCommand == CMD_MORE_ALL
									|| pendingCommand == CMD_MORE_GAME)
							{
								setState(STATE_RESULTS);
								if(avatarSprite == null)
									loadRecord(true);
								resultScreen = new FormScreen(this, Network.font, 72, screenX, screenY, screenWidth, screenHeight, spriteType);
								resultScreen.setRight(Hint.back, 6);
								RankingTable.medals = medalSprite;
								RankingTable.avatars = avatarSprite;
								for(int i = 0; i < slotCount; i++)
									RankingTable.addRow(resultScreen, firstSlot + i, names[i+1], avatarIndexes[i+1], votes[i+1], totals[i+1]);
							}
							else 
								setState(STATE_MENU);
							break;
						// After a popup closes with action 12, the next state is the avatar editor
						// with frame 1 preselected if an avatar image is stored, and otherwise the
						// menu. With no user id nextState is left unchanged.
						case 10:
							sendToCurrent((byte)0, 81, Hint.okButton, 12, -1, -1);
							if(avatarSprite == null)
								loadRecord(true);
							if(userIds[0] != 0)
							{
								initMenu();
								if(avatarSprite != null)
								{
									nextState = STATE_EDITAVATAR;
									selectedIndex = 1;
									break;
								}
								nextState = STATE_MENU;
							}
							break;
						case 20:
							initMenu();
							sendToCurrent((byte)0, 82, Hint.okButton, 12, -1, -1);
							nextState = STATE_MENU;
							break;
						case 40:
							sendToCurrent((byte)0, 83, Hint.okButton, 12, -1, -1);
							nextState = STATE_EDITPROFILE;
							userIds[0] = 0;
							nameLabel.setText(new String());
							break;
						// нужно повторить запрос
						case 110:
						// The request is sent again with the same command. The return skips the
						// clearing below, but sendCommand() has already set pendingCommand and
						// requestInFlight again, so the retry is picked up when it completes.
						case 120:
							InputState.releaseLastKey();
							sendCommand(pendingCommand);
							return;
						case 210:
							sendToCurrent((byte)0, 84, Hint.okButton, 12, -1, -1);
							nextState = STATE_MENU;
							break;
						}
					}
					// очистим старый ключ
					pendingCommand = 0;
					// Clearing these marks the result as consumed, so the popup or screen is not
					// shown again on the next frame.
					resultState = 0;
					resultCode = 0;
				}
			}
        }
		
		// обновление текущего экрана
		switch(state)
		{
		// On the entering frame only the medal image is queued; polling starts on the next frame
		// and switches to the menu once progress reaches 100.
		case STATE_LOADING_MENU:
			if(entering)
			{
				Network.reset();
				Network.add(Hint.medalsImage);
				return;
			}
			// The stored value is also what paint() shows in this state.
			loadProgress = Network.poll(true);
			if(loadProgress >= 100)
			{
				setState(STATE_MENU);
				return;
			}
			break;
		case STATE_MENU:
			if(entering && userIds[0] != 0)
				selectedIndex = avatarIndexes[0];
			listMenu.update();
			if(listMenu.repaintRequested())
				requestRepaint();
			break;

		case STATE_EDITPROFILE:
			if(entering)
				formScreen.reset();
			formScreen.update();
			if(formScreen.repaintRequested())
				requestRepaint();
			break;

		case STATE_EDITAVATAR:
			avatarScreen.update();
			if(avatarScreen.repaintRequested())
				requestRepaint();
			break;
			
		case STATE_RESULTS:
			resultScreen.update();
			if(resultScreen.repaintRequested())
				requestRepaint();
			break;

		case STATE_CONFIRM:
			confirmScreen.update();
			if(confirmScreen.repaintRequested())
				requestRepaint();
			break;

		case STATE_TOP_LISTS:
			ratingList.update();
			if(ratingList.repaintRequested())
				requestRepaint();
			break;

		case STATE_LOADING:
			if(entering)
			{
				Network.reset();
				Network.add(Hint.medalsImage);
				return;
			}
			if(Network.poll(true) >= 100)
			{
				setState(STATE_EDITPROFILE);
				return;
			}
			break;
        }
	}
    
    // показ сообщения на текущем экране
 	private void sendToCurrent(byte type, int titleLabelIndex, int yesLabelIndex, int yesId, int noLabelIndex, int noId)
 	{
 		// The popup goes to whichever panel is current; in loading states no panel matches, so the
 		// message is dropped.
 		if(state == STATE_MENU)
 			listMenu.showPopup(type, titleLabelIndex, yesLabelIndex, yesId, noLabelIndex, noId);
 		else if(state == STATE_EDITPROFILE)
 			formScreen.showPopup(type, titleLabelIndex, yesLabelIndex, yesId, noLabelIndex, noId);
 		else if(state == STATE_EDITAVATAR)
 			avatarScreen.showPopup(type, titleLabelIndex, yesLabelIndex, yesId, noLabelIndex, noId);
 		else if(state == STATE_RESULTS)
 			resultScreen.showPopup(type, titleLabelIndex, yesLabelIndex, yesId, noLabelIndex, noId);
 		else if(state == STATE_CONFIRM)
 			confirmScreen.showPopup(type, titleLabelIndex, yesLabelIndex, yesId, noLabelIndex, noId);
 		else if(state == STATE_TOP_LISTS)
 			ratingList.showPopup(type, titleLabelIndex, yesLabelIndex, yesId, noLabelIndex, noId);
 	}
 	
    // реакция на действие. Собственно переключаем состояние
	protected final void onAction(Object source, int action)
	{
		// выход
		if(action == KB_BACK)
		{
			// KB_BACK only raises finished; the owner of this widget is expected to react to it.
			finished = true;
			return;
		}
		if(action == KB_REGISTER)
		{
			setState(STATE_EDITPROFILE);
			return;
		}
		if(action == KB_AVATAR)
		{
			if(userIds[0] == 0)
			{
				setState(STATE_EDITPROFILE);
				return;
			}

			if(avatarSprite == null)
				loadRecord(true);
			if(avatarSprite != null)
			{
				selectedIndex = avatarIndexes[0];
				setState(STATE_EDITAVATAR);
			}
			return;
		}
		
		// Ids 3..9 come from the menu and ranking-list items built in buildScreens() and
		// initMenu(). Sending results or asking for more rows needs a user id, so an unregistered
		// player is sent to the profile form instead.
		if(action == 3)
		{
			if(userIds[0] != 0)
			{
				// The profile is saved first, which recomputes totals[0] from the game score that
				// sendCommand() then sends.
				saveRecord(false);
				sendCommand(CMD_SEND_RESULT);
				nextState = STATE_MENU;
				return;
			}
			setState(STATE_EDITPROFILE);
			return;
		}
		if(action == 4)
		{
			setState(STATE_TOP_LISTS);
			return;
		}
		if(action == 5)
		{
			if(userIds[0] != 0)
			{
				sendCommand(CMD_MORE_ALL);
				nextState = STATE_MENU;
				return;
			}
			setState(STATE_EDITPROFILE);
			return;
		}
		// возврат в главное меню
		if(action == 6)
		{
			setState(STATE_MENU);
			return;
		}
		if(action == 7)
		{
			sendCommand(CMD_TOP_MONTH);
			return;
		}
		if(action == 8)
		{
			sendCommand(CMD_TOP_MOSTACTIVE);
			return;
		}
		if(action == 9)
		{
			sendCommand(CMD_TOP_ALL);
			return;
		}
		if(action == 10) // пользователь нажал кнопку согласен в меню подтверждения
		{
			// The acceptance is persisted before the address is opened. If the platform opens it,
			// the application exits; otherwise the previous screen returns.
			dialogOpen = false;
			promptAccepted = true;
			saveRecord(false);
			if(Midlet.openUrl(promptUrl))
			{
				Midlet.exit();
				return;
			}
			setState(nextState);
			return;
		}
		if(action == 11)
		{
			dialogOpen = false;
			setState(nextState);
			return;
		}
		if(action == 12)
		{
			setState(nextState);
			dialogOpen = false;
			return;
		}
		// предлагаем пользователю попробовать в браузере зайти
		if(action == 13)
		{
			// Offered in the generic error popup. As with action 10, the application exits only if
			// the address could be opened.
			if(Midlet.openUrl("http://wap.portal.example/gprsjava/"))
			{
				Midlet.exit();
				return;
			}
			return;
		}
		if(action == 14)
		{
			// Cancel button of the progress popup shown by sendCommand(). It abandons the worker,
			// and the result becomes 120 unless an error code is already set.
			closeConnection();
			return;
		}
		// проверка и отправка данных профиля
		if(action == 15)
		{
			// проверим длину полей
            if(nameField.text.toString().length() >= 3 && nameField.text.toString().length() <= 8
            && passwordField.text.toString().length() >= 3 && passwordField.text.toString().length() <= 8
            && ageField.text.toString().length() > 0 && ageField.text.toString().length() <= 2)
            {
            	// set data after customization
            	userIds[0] = 0;
            	// Accepted only when name and password are 3..8 characters and age is 1..2
            	// characters. An age that does not parse, such as "7a", is stored as -1 and
            	// registration still goes ahead.
            	names[0] = nameField.text.toString();
            	passwords[0] = passwordField.text.toString();
    			try
    			{
    				ages[0] = Short.parseShort(ageField.text.toString());
    			}
    			catch(Exception e)
    			{
    				ages[0] = -1;
    			}
            	male[0] = genderChoice.selectedIndex == 0;
    			// отправляем профиль
            	sendCommand(CMD_REGISTER);
            	return;
            }
            // данные не ок - сообщение
            formScreen.showPopup((byte)0, 87, Hint.okButton, -1, -1, -1);
            return;
		}
		
		// выбран аватар
		if(action == 16)
		{
			// List items are numbered from 0 while avatar frames are used from 1, so item 0
			// selects frame 1. The choice is stored before CMD_SET_AVATAR serialises
			// avatarIndexes[0].
			selectedIndex = ((ListItem)source).index + 1;
			nextState = STATE_MENU;
			avatarIndexes[0] = selectedIndex;
			sendCommand(CMD_SET_AVATAR);
			return;
		}
	}
	

	public final void paint(Graphics gfx)
	{
        switch(state)
        {
        case STATE_LOADING_MENU:
        	GameScreen.roomScreen.paintHud(gfx, loadProgress);
			break;
        case STATE_MENU:
        	listMenu.render(gfx);
			// The avatar is loaded lazily on the first painted frame after registration. If no
			// avatar record exists, the load fails silently and is retried on every paint.
			if(userIds[0] != 0 && avatarSprite == null)
				loadRecord(true);
			if(userIds[0] != 0 && avatarSprite != null)
			{
				avatarSprite.frame = selectedIndex;
				avatarSprite.x = x + (width - avatarSprite.frameWidth(selectedIndex) >> 1);
				avatarSprite.y = y;
				avatarSprite.draw(gfx);
				nameLabel.draw(gfx, x, y + avatarSprite.frameHeight(selectedIndex), 0);
				// Two passes over the low 8 bits of the medal mask: the first counts the medals so
				// the row can be centred, and the second draws them. Each slot is one frame width
				// plus 3 pixels. For example, mask 5 (bits 0 and 2) with 16-pixel frames gives 2 *
				// 19 = 38, so medalX = x + (width - 38) >> 1.
				int bit = 0, medalY = 0;
				for(int i = 8; --i >= 0; )
					if((1 & medalMask[currentIndex] >> i) == 1)
						bit++;
				// Centring uses the width of whatever frame medalSprite last had, so it assumes
				// all medal frames are equally wide.
				int medalX = x + (width - bit * (medalSprite.frameWidth(medalSprite.frame) + 3) >> 1);
				bit = 0;
				medalY = y + avatarSprite.frameHeight(selectedIndex) + nameLabel.height();
				medalSprite.y = medalY;
				for(int i = 0; i < 8; i++)
				{
					if((1 & medalMask[currentIndex] >> i) == 1)
					{
						medalSprite.frame = i;
						medalSprite.x = medalX + bit * (medalSprite.frameWidth(medalSprite.frame) + 3);
						medalSprite.draw(gfx);
						bit++;
					}
				}
			}
        	break;
        case STATE_EDITPROFILE:
        	formScreen.render(gfx);
        	break;
        case STATE_EDITAVATAR:
        	avatarScreen.render(gfx);
        	break;
        case STATE_RESULTS:
        	resultScreen.render(gfx);
        	break;
        case STATE_CONFIRM:
        	confirmScreen.render(gfx);
        	break;
        case STATE_TOP_LISTS:
        	ratingList.render(gfx);
        	break;
        }
	}

	// обработка имеющейся команды
	public final void run()
	{
		// собственно никаких операций не производим, а только бросок HTTP запроса
		requestInFlight = true;
		// Runs on the worker thread. Results are only written to the shared static fields, and
		// update() reads them once requestInFlight is false.
		requestStartTime = System.currentTimeMillis();
		resultCode = 0;
		resultState = 0;
		DataInputStream in = null;
		DataOutputStream out = null;
		HttpConnection connection = null;
		resultCode = 0;
		try
		{
			// The connection is also published in httpConnection, so closeConnection() can close
			// it from the UI thread and unblock this thread.
			httpConnection = connection = (HttpConnection)Connector.open("http://ratings.example:8080/ratings");
			connection.setRequestMethod("POST");
			out = new DataOutputStream(connection.openOutputStream());
			// Wire format: the request body length as an int, the body built by sendCommand(),
			// then the bytes of "\0". The reply starts with an int result code; if that is 0, a
			// length and that many body bytes follow.
			out.writeInt(requestBody.length);
			out.write(requestBody);
			out.write("\0".getBytes());
			out.flush();
			// код отклика
			if(connection.getResponseCode() != 200)
			{
				resultCode = 110;
			}
			else {
				in = connection.openDataInputStream();
				resultCode = in.readInt();
			}
			
			if(resultCode == 0)
			{
				// Reached only when the status was 200 and the first int was 0, so in is open
				// here. The body is read byte by byte into responseBody.
				int length = in.readInt();
				responseBody = null; //release old response (if any)
				System.gc(); //free memory
				responseBody = new byte[length]; //get new response
				for(int j = 0; j < length; j++) //read new response
					responseBody[j] = (byte)in.read();
				parseResponse();
			}
		}
		catch(Exception e)
		{
			// An abandoned thread (worker no longer this thread) leaves resultCode alone, because
			// closeConnection() has already set it.
			if(resultCode == 0 && worker == Thread.currentThread())
				resultCode = 110;
		}
		finally
		{
			try
			{
				if(in != null)in.close();
				out.close();
			}
			catch(Exception e) { }
			try
			{
				if(connection != null)
					connection.close();
			}
			catch(Exception e)
			{
				if(resultCode == 0)
					resultCode = 110;
			}
		}
		// проявим изменения
		if(state == STATE_MENU)
			listMenu.reset();
		else if(state == STATE_EDITPROFILE)
			formScreen.reset();
		else if(state == STATE_EDITAVATAR)
			avatarScreen.reset();
		else if(state == STATE_RESULTS)
			resultScreen.reset();
		else if(state == STATE_CONFIRM)
			confirmScreen.reset();
		else if(state == STATE_TOP_LISTS)
			ratingList.reset();
		// Only the current worker may clear the flag; for an abandoned thread, closeConnection()
		// already cleared it.
		if(worker == Thread.currentThread())
			requestInFlight = false;
	}
	
	// посылка команды - это просто запрос thread-a
	private void sendCommand(int command)
	{
		// A progress popup of type 1 whose cancel button sends action 14. The body is an int 24,
		// the command code, command-specific fields, then a common trailer.
		sendToCurrent((byte)1, 73, -1, -1, Hint.cancelButton, 14);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try
		{
			// Profile fields are taken from currentIndex, and the passwords/male arrays have one
			// slot, so this is only valid while currentIndex is 0.
			out.writeInt(24);
			out.writeInt(command); // код операции
			switch(command)
			{
			case CMD_REGISTER: // регистрация профиля
				out.writeUTF(names[currentIndex]);
				out.writeUTF(passwords[currentIndex]);
				out.writeShort(ages[currentIndex]);
				out.writeBoolean(male[currentIndex]);
				userIds[currentIndex] = 0;
				break;
			case CMD_SET_AVATAR:
				out.writeInt(userIds[currentIndex]);
				out.writeInt(avatarIndexes[currentIndex]);
				break;
			case CMD_TOP_ALL:
			case CMD_TOP_GAME_WEEK:
			case CMD_TOP_GAME_MONTH:
			case CMD_TOP_WEEK:
			case CMD_TOP_MONTH:
			case CMD_TOP_MOSTACTIVE:
			case CMD_MORE_ALL:
			case CMD_MORE_GAME:
				out.writeInt(userIds[currentIndex]);
				// Every ranking request carries the own user id and the int 10, matching the ten
				// ranking slots that parseResponse() keeps.
				out.writeInt(10);
				break;
			case CMD_SEND_RESULT: // отправка результатов
				out.writeInt(userIds[currentIndex]);
				out.writeInt(totals[currentIndex]);
				out.writeInt(votes[currentIndex]);
				out.writeInt(medalMask[currentIndex]);
				break;
			}
			// Trailer common to all commands. Commands without a case (CMD_RESTART) send only the
			// code and this trailer.
			out.writeInt(clientId);
			out.writeInt(sessionTimeout);
			out.writeInt(clientVersion);
			out.writeUTF(appController.getVersion());
			out.writeInt(avatarVersion);
			out.writeInt(0);
			out.write("\0".getBytes()); // символ конца
			requestBody = null; // release old request (if any)
			System.gc(); // maximize memory area
			requestBody = buffer.toByteArray(); // get new request
			try
			{
				out.close();
			}
			catch(Exception e) { }
			try
			{
				buffer.close();
			}
			catch(Exception e) { }
		}
		catch(Exception e) { }
		// Set even if building the body threw, so a request always starts. requestInFlight is
		// raised here rather than only in run(), so update() cannot read the previous result
		// before the thread begins.
		pendingCommand = command;
		requestInFlight = true;
		(worker = new Thread(this)).start();
	}
	
	// разбор результата обработки
	private void parseResponse()
	{
		// Field order must match the server reply: resultState, the command-specific part, then
		// three optional blocks, each behind a boolean (avatar index, avatar image, prompt text
		// and address).
		if(responseBody == null)
			return;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(responseBody);
			DataInputStream in = new DataInputStream(bais);
			resultState = in.readInt();
			switch(pendingCommand)
			{
			case CMD_REGISTER:
			case CMD_RESTART:
				userIds[currentIndex] = in.readInt();
				break;
			case CMD_SEND_RESULT: // результаты отправлены
				hasVoted[currentIndex] = true;
				break;
			case CMD_TOP_ALL:
			case CMD_TOP_GAME_WEEK:
			case CMD_TOP_GAME_MONTH:
			case CMD_TOP_WEEK:
			case CMD_TOP_MONTH:
			case CMD_TOP_MOSTACTIVE:
			case CMD_MORE_ALL:
			case CMD_MORE_GAME:
				// The server's first position is shifted by one to give the rank shown for row 1.
				firstSlot = in.readInt();
				firstSlot++;
				int i, j;
				slotCount = in.readInt();
				// Capped at 10 because indexes 1..10 are the only ranking slots in the shared
				// arrays. For example, a count of 12 fills rows 1..10.
				if(slotCount > 10)
					slotCount = 10;
				for(j = 1, i = slotCount + 1; j < i; j++)
				{
					userIds[j] = in.readInt();
					avatarIndexes[j] = in.readInt();
					names[j] = in.readUTF();
					totals[j] = in.readInt();
					votes[j] = in.readInt();
					medalMask[j] = in.readInt();
				}
				break;
			}
			// нет ли в полученных данных номера аватара
			boolean hasAvatarIndex = in.readBoolean();
			// Lets the server correct the stored avatar frame of the own player.
			if(hasAvatarIndex)
				avatarIndexes[currentIndex] = in.readInt();
			// нет ли в полученных данных аватара
			boolean hasAvatar = in.readBoolean();
			if(hasAvatar)
			{
				// A new image replaces the stored one. saveRecord(true) writes it to the avatar
				// store, saves the profile too and then drops the bytes, so the sprite is built
				// from the store by loadRecord(true).
				avatarVersion = in.readInt();
				avatarCols = in.readInt();
				avatarRows = in.readInt();
				avatarFrames = in.readInt();
				int length = in.readInt();
				avatarBytes = null; // free old bytes
				System.gc(); //maximize memory 
				avatarBytes = new byte[length];
				for(int k = 0; k < length; k++)
					avatarBytes[k] = (byte)in.read();
				saveRecord(true);
			}
			// нет ли в полученных данных текста и адреса для запроса подтверждения
			boolean hasPrompt = in.readBoolean();
			if(hasPrompt)
			{
				String newUrl = in.readUTF();
				String newText = in.readUTF();
				// An unchanged text and address keep promptAccepted, so an accepted prompt is not
				// asked again; any change re-arms it.
				if(!newUrl.equals(promptUrl) || !newText.equals(promptText))
				{
					promptUrl = newUrl;
					promptText = newText;
					promptAccepted = false;
				}
			}
		}
		catch(Exception e)
		{
			// A malformed body becomes error 140 unless 150 is already set. Fields read before the
			// failure keep their new values.
			if(resultCode != 150)
				resultCode = 140;
		}
	}

	private static void closeConnection()
	{
		// Abandons the worker before closing, so its catch and final flag reset are skipped. A
		// code already set, such as 130 from the timeout, is kept; otherwise the result is 120.
		worker = null;
		try
		{
			if(httpConnection != null)
				httpConnection.close();
			httpConnection = null;
		}
		catch(Exception e)
		{
			resultCode = 110;
		}
		if(resultCode == 0)
			resultCode = 120;
		requestInFlight = false;
	}
	
	// загрузка аватара или параметров пользователя из RMS
	public final void loadRecord(boolean isAvatar)
	{
		RecordStore rs = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try
		{
			// Both stores keep their data in record 1 and are opened without creating them. A
			// missing store or record throws, and the exception is swallowed, leaving the fields
			// unchanged; callers detect this by avatarSprite staying null.
			byte[] record = (rs = RecordStore.openRecordStore(isAvatar ? "avatars" : "profiles", false)).getRecord(1);
			// читаем запись как поток
			byteArrayInputStream = new ByteArrayInputStream(record);
			dataInputStream = new DataInputStream(byteArrayInputStream);
			if(isAvatar)
			{
				// кол-во кадров аватара по горизонтали и вертикали
				avatarCols = dataInputStream.readInt();
				avatarRows = dataInputStream.readInt();
				avatarFrames = dataInputStream.readInt();
				int length = dataInputStream.readInt();
				avatarBytes = null; // освобождаем старое пространство (если что есть)
				System.gc(); // освобождаем память
				avatarBytes = new byte[length]; // получаем картинку аватара
				for(int k = 0; k < length; k++)
					avatarBytes[k] = (byte)dataInputStream.read();
				// загружаем аватар как картинку
				Image image = Image.createImage(avatarBytes, 0, length);
				// Frame size is the image size divided by the column and row counts. For example,
				// a 200x100 image with 5 columns and 2 rows gives 40x50 frames.
				avatarSprite = new Sprite(image, image.getWidth() / avatarCols, image.getHeight() / avatarRows);
				// создаем экран выбора аватара
				(avatarScreen = new FormScreen(this, Network.font, 75, screenX, screenY, screenWidth, screenHeight, spriteType)).setRight(Hint.back, 6);
				avatarScreen.add(new ListItem(avatarScreen, avatarSprite, 5, 4, 16));
				// байты картинки больше не нужны
				avatarBytes = null;
				System.gc();
			}
			else {
				// id текущего игрока
				currentIndex = dataInputStream.readInt();
				// The read order must match saveRecord(false) exactly: currentIndex,
				// avatarVersion, prompt address, prompt text, the prompt flag, then the player-0
				// fields.
				avatarVersion = dataInputStream.readInt();
				promptUrl = dataInputStream.readUTF();
				promptText = dataInputStream.readUTF();
				// подтверждён ли запрос
				promptAccepted = dataInputStream.readBoolean();
				// данные 0-ого игрока
				for(int j = 0; j <= 0; j++)
				{
					names[j] = dataInputStream.readUTF();
					passwords[j] = dataInputStream.readUTF();
					ages[j] = dataInputStream.readShort();
					male[j] = dataInputStream.readBoolean();
					userIds[j] = dataInputStream.readInt();
					avatarIndexes[j] = dataInputStream.readInt();
					totals[j] = dataInputStream.readInt();
					votes[j] = dataInputStream.readInt();
					medalMask[j] = dataInputStream.readInt();
					msgOff[j] = dataInputStream.readBoolean();
					hasVoted[j] = dataInputStream.readBoolean();
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{	
			try
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception e) { }
			try
			{
				if(dataInputStream != null)
					dataInputStream.close();
			}
			catch(Exception e) { }
			try
			{
				if(byteArrayInputStream != null)
					byteArrayInputStream.close();
			}
			catch(Exception e) { }
			System.gc();
		}
	}

	// сохранение аватара или параметров пользователя в RMS
	public final void saveRecord(boolean isAvatar)
	{
		// Record layouts are the same ones loadRecord() reads. Errors are swallowed, so a failed
		// save leaves the previous record in place.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		RecordStore rs = null;
		try
		{
			// формируем тело записи
			if(isAvatar)
			{
				// кол-во кадров аватара по горизонтали и вертикали
				dataOutputStream.writeInt(avatarCols);
				dataOutputStream.writeInt(avatarRows);
				dataOutputStream.writeInt(avatarFrames);
				// и сам массив с изображением
				dataOutputStream.writeInt(avatarBytes.length);
				dataOutputStream.write(avatarBytes);
			}
			else
			{
				// id текущего игрока
				dataOutputStream.writeInt(currentIndex);
				dataOutputStream.writeInt(avatarVersion);
				dataOutputStream.writeUTF(promptUrl);
				dataOutputStream.writeUTF(promptText);
				// подтверждён ли запрос (флаг)
				dataOutputStream.writeBoolean(promptAccepted);
				// данные 0-ого игрока
				for(int j = 0; j <= 0; j++)
				{
					// The score is recomputed from the game at every profile save, so totals[0] in
					// memory also changes.
					totals[j] = appController.calculateScore();
					dataOutputStream.writeUTF(names[j]);
					dataOutputStream.writeUTF(passwords[j]);
					dataOutputStream.writeShort(ages[j]);
					dataOutputStream.writeBoolean(male[j]);
					dataOutputStream.writeInt(userIds[j]);
					dataOutputStream.writeInt(avatarIndexes[j]);
					dataOutputStream.writeInt(totals[j]);
					dataOutputStream.writeInt(votes[j]);
					dataOutputStream.writeInt(medalMask[j]);
					dataOutputStream.writeBoolean(msgOff[j]);
					dataOutputStream.writeBoolean(hasVoted[j]);
				}
			}
			// получаем тело записи
			byte[] data = byteArrayOutputStream.toByteArray();
			// сохранение тела записи
			rs = RecordStore.openRecordStore(isAvatar ? "avatars" : "profiles", true);
			try 
			{
				// Overwriting record 1 fails while the store is empty, so the record is added
				// instead; in a new record store the first added record gets id 1, which
				// loadRecord() reads.
				rs.setRecord(1, data, 0, data.length);
			}
			catch(Exception e) 
			{ //create new one if setting was impossible
				try
				{
					rs.addRecord(data, 0, data.length);
				}
				catch(Exception e2) { }
			}
		}
		catch(Exception e) { }
		finally 
		{ //final closure
			try	
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception e) { }
			try
			{
				dataOutputStream.close();
			}
			catch(Exception e) { }
			try
			{
				byteArrayOutputStream.close();
			}
			catch(Exception e) { }
			System.gc();
		}
		// если это аватар - тогда сохранить данные по пользователю
		if(isAvatar)
		{
			// Saving the avatar also saves the profile, which holds avatarVersion, so the two
			// stores stay consistent. avatarBytes is then dropped, so a second avatar save would
			// need the bytes set again.
			saveRecord(false);
			avatarBytes = null;
			System.gc();
		}
	}

	// дополнительные методы
	public static boolean isMedalSet(int medal)
	{
		// Any bit 0..31 of the own player's mask can be tested, but paint() only draws bits 0..7;
		// out-of-range numbers report false.
		if(medal < 0 || medal > 31)
			return false;
		if ((1 & (medalMask[currentIndex] >> medal)) == 1)
			return true;
		return false;
	}

	/**
	 * Changes only the mask in memory; it reaches storage at the next saveRecord(false) and the
	 * server at the next CMD_SEND_RESULT. Out-of-range numbers are ignored.
	 */
	public static void setMedalBit(int medal, boolean on)
	{
		if(medal < 0 || medal > 31)
			return;
		if(on)
			medalMask[currentIndex] |= 1 << medal;
		else
			medalMask[currentIndex] &= ~(1 << medal);
	}

}
