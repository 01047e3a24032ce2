import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Controls screen flow, menus and the main loop.
 */
public abstract class GameCore extends GameBase {

    /** Static singleton reference. */
    public static GameCore instance = null;

    public boolean paused = false;

    public static final int[] soundLabels = new int[]{
        7,
        6
    };

    public static int state = 0;

    public static int mode = 0;

    public static MazeGame session;

    public static int screenWidth;

    public static int screenHeight;

    public static int lastKey;

    /** Blocks key input while set. */
    public static boolean keyBusy = false;

    public static boolean hasSavedProfile;

    public static int languageCount = -1;

    public static int languageIndex = -1;

    private boolean languageReady;

    public static String[] languageKeys;

    /** Displays messages */
    public static String[] menuStrings;

    public static String moreGamesUrl;

    public static String visitUrl;

    public static boolean demoMode;

    public static String[] demoMessages;

    public static String[] demoUrls;

    public static boolean mrcEnabled = false;

    private int codeValue;

    private int codeDigits;

    public boolean cheatActive = false;

    public boolean codeEntry;

    public static Form currentScreen;

    // screens
    public static Form mainMenu;

    public static Form pauseMenu;

    public static Form aboutScreen;

    public static Form scoreScreen;

    public boolean transitionReady;

    public boolean transitionPending;

    public static int subState;

    public static int startTick;

    public static Sprite[] menuSprites;

    public static Sprite[] bonusSprites;

    public static Sprite[] textImages;

    public static byte[] textFlags;

    public long frameStartTime = 0;

    public long frameTime = 0;

    /** Stored high scores. */
    public static int[] highScores = new int[] { 1000, 1000, 1000, 1000, 1000 };

    public GameCore() {
        instance = this;

        Platform.now();

        menuSprites = new Sprite[5];
        bonusSprites = new Sprite[3];
    }

    /**
     * Requests a pause: stops the music and pauses a running session.
     */
    public final void pauseGame() {
        transitionPending = true;
        MusicManager.stop();

        if (session != null) {
            MazeGame.pauseGame();
        }
    }

    /**
     * Confirms a pending transition and clears the last key.
     */
    public final void confirmTransition() {
        transitionReady = true;
        lastKey = 0;
    }

    /**
     * Handles a key press according to the current state and mode.
     */
    public final void handleKey(final int key) {
        // States 3 (loading) and 6 ignore every key, including key 13, so nothing can interrupt a
        // session while it is being prepared.
        if (state == 3) {
            return;

        } else if (state == 6) {
            return;

        } else if (key == 13) {
            if (mode == 1 || mode == 0) {
                Platform.stopGame();
                return;

            } else if (currentScreen != null) {
                // Forms carrying flag 0x1000, such as the sound prompt built by createSoundPrompt, stop
                // the game when this key is pressed.
                if ((currentScreen.flags & 0x1000) != 0) {
                    Platform.stopGame();
                    return;

                } else if (currentScreen == mainMenu) {
                    setCurrentScreen(createExitConfirm());
                    return;

                } else if (currentScreen == pauseMenu) {
                    // On the pause screen, key 13 goes back to the running session instead of
                    // stopping it.
                    resumeFromPause();
                    return;
                }
            }
        }

        // While update is in a blocking step, keys are dropped and any stored key is cleared so it
        // is not handled after the step ends.
        if (keyBusy) {
            lastKey = 0;
            return;
        }

        // A startTick of 0 means no key has been handled yet, so only the first key reaches here
        // and sets the clock and the font.
        if (startTick == 0) {
            // first interaction starts the clock
            startTick = (int)Platform.now();
            FontTable.setFont(32);
        }

        // In code entry, each key 109 or 110 shifts in one 4-bit digit of 0 or 1, and key 117 ends
        // entry. The cheat toggles only when exactly three digits were entered and all were 0.
        if (codeEntry) {
            if (key == 117) {
                if (codeValue == 0 && codeDigits == 3) {
                    cheatActive = !cheatActive;
                }
                codeEntry = false;

            } else {
                // At most four digits are accepted. Any other key, or a fifth digit, cancels entry
                // without toggling.
                if (codeDigits != 4 && key >= 109 && key <= 110) {
                    // Example: digits 1 then 0 give (1 << 4) | 0 = 0x10.
                    codeValue = (codeValue << 4) | (key - 109);
                    ++codeDigits;

                } else {
                    // bad key
                    codeEntry = false;
                }
            }

        } else if (key == 106 && (cheatActive || currentScreen == aboutScreen)) {
            return;

        } else if (mode == 3) {
            // During play, keys go straight to the session. In all other modes they are stored in
            // lastKey for update to take later.
            session.handleKey(key);

        } else {
            lastKey = key;
        }
    }

    /**
     * Processes state to render one animation frame.
     */
    public final void update() {
        frameStartTime = System.currentTimeMillis();
        switch (state) {
        case 0:
            keyBusy = true;

            // mode is set to 1 just before this test, so the mode == 5 branch never runs here.
            state = 1;
            mode = 1;

            if (mode == 5) {
                Platform.requestRepaint();
            }

            keyBusy = false;
            break;

        case 1:
            keyBusy = true;

            // Each frame runs one start-up step, chosen by subState. advanceStartup(false) at the end
            // of this case moves on to the next step. Steps 4 and 10 do nothing but advance.
            switch (subState) {
            case 1:
                languageReady = loadLanguages();
                break;

            case 2: /* check mrc valid */
                // If the subscription check fails, the game stops and this frame ends before
                // subState advances.
                if (!checkMrcValid()) {
                    Platform.stopGame();
                    return;
                }
                break;

            case 3:
                loadSprites();
                break;

            case 5:
                openMenu();
                break;

            case 6:
                reloadLanguage();
                break;

            case 7:
                loadMenuImages();
                break;

            case 8:
                // Busy-waits in 200 ms sleeps while mode is 5. mode is never set to 5 in this
                // class, so this loop relies on other code to change mode.
                while (mode == 5) {
                    Platform.sleep(200);
                }
                mainMenu = createMenus();

                break;

            case 9:
                // A saved profile plus more than one available language opens the language menu.
                // Otherwise the start screen is shown.
                if (hasSavedProfile && languageReady) {
                    // go directly to Language screen next...
                    setCurrentScreen(createLanguageMenu());
                } else {
                    // go to menu next...
                    setCurrentScreen(createStartScreen());
                }

                break;

            case 11:
                // advanceStartup(true) always returns false, so this step returns early every frame
                // and subState stays at 11.
                if (!advanceStartup(true)) {
                    return;
                }
                break;

            case 12:
                endSplash();

                while (mode == 5) {
                    Platform.sleep(200);
                }

                // This is the end of start-up. The state moves to the menu, the stored key is
                // cleared and keys are accepted again. The missing break falls into default, then
                // advanceStartup still runs.
                state = 2;
                mode = 2;
                lastKey = 0;
                keyBusy = false;
            default:
                break;
            }

            advanceStartup(false);
            break;

        case 2: // showing menu or alert
            // A pause request waits until confirmTransition sets transitionReady, then opens the
            // paused screen (state 7, mode 6). Until then each frame returns before anything
            // is drawn.
            if (transitionPending) {
                if (transitionReady) {
                    lastKey = 0;
                    transitionPending = false;
                    transitionReady = false;

                    state = 7;
                    mode = 6;

                    refreshDisplay();

                    MusicManager.stop();
                    break;

                } else {
                    return;
                }
            }

            // The key is taken and cleared in one step so each press is handled only once.
            final int key = lastKey;
            lastKey = 0;

            if (session == null) {
                // With no session running, menu music is requested on every menu frame.
                MusicManager.play(1, true);
            }

            if (key != 0) {
                handleMenuKey(currentScreen, key);
                // A key can start a game or leave the menu. In that case this frame skips the
                // scroll and the refresh.
                if (state != 2) {
                    // transitioning away from menu...
                    break;
                }
            }

            // Forms with flag 0x4000 scroll up until y reaches minus contentHeight, then jump to
            // the main menu if they also have flag 0x10000. The step size is 0, so y never
            // moves here.
            if (currentScreen != null && (currentScreen.flags & 0x4000) != 0) {
                if (currentScreen.originY > -currentScreen.height) {
                    currentScreen.originY -= 0;

                } else if ((currentScreen.flags & 0x10000) != 0) {
                    setCurrentScreen(mainMenu);
                }
            }

            refreshDisplay();
            break;

        case 3: // loading
            switch (subState) {
            // Loading takes one idle frame (20), then calls loadImages every frame until it
            // returns true (21), then starts play (22).
            case 20:
                subState = 21;
                break;

            case 21:
                // loading
                if (session.loadImages()) {
                    // paused is only read here and is never set in this class. When it is true,
                    // the level is reset once the images are loaded.
                    if (paused) {
                        session.resetLevel();
                    }
                    subState = 22;
                }
                break;

            case 22:
                state = 4;
                mode = 3;
                break;

            default:
                // unexpected...
                break;
            }
            Platform.requestRepaint();
            break;

        case 4: // playing
            session.tick();

            boolean contentReady = false;

            // During play, a pause request stops the music at once but leaves play only after the
            // transition is confirmed.
            if (transitionPending) {
                MusicManager.stop();
                if (transitionReady) {
                    contentReady = true;
                    transitionPending = false;
                    transitionReady = false;
                } else {
                    return;
                }
            }

            final boolean leavePlay = MazeGame.paused;

            // Leaving play shows pauseMenu. It must already have been created by other code,
            // or this call throws.
            if (contentReady || leavePlay) {
                if (leavePlay) {
                    MazeGame.pauseGame();
                }
                state = 2;
                pauseMenu.layout();
                setCurrentScreen(pauseMenu);
            }
            break;

        case 5:
            switch (subState) {
            // Steps 30 to 35 are run one per frame. The session is dropped at 32 and memory is
            // collected before loadMenuImages, then 35 returns to the menu.
            case 30:
                subState++;
                break;

            case 31:
                subState++;
                break;

            case 32:
                session = null;
                Platform.sleep(150);
                Platform.collectGarbage();
                subState++;
                break;

            case 33:
                loadMenuImages();
                subState++;
                break;

            case 34:
                subState++;
                break;

            case 35:
                state = 2;
                mode = 2;
                MusicManager.play(1, true);
                break;
            default:
                // unexpected...
                break;
            }
            Platform.requestRepaint();
            break;

        case 6:
            Platform.requestRepaint();
            Platform.sleep(200);
            break;

        case 7: // paused
            // The paused screen waits while a transition is pending but not yet confirmed.
            if (transitionPending && !transitionReady) {
                return;
            }

            // Keys 15 and 13 close the paused screen and return to the menu. The key is not cleared
            // otherwise, so any other key is checked again on every frame.
            if (lastKey == 15 || lastKey == 13) {
                transitionPending = false;
                lastKey = 0;
                state = 2;
                mode = 2;
            }

            refreshDisplay();
            break;

        default:
            // unexpected...
            break;
        }

        //frameTime is in millisecond
        frameTime = System.currentTimeMillis() - frameStartTime;
        // Every frame takes at least 50 ms, the game time MazeGame.tick counts for one step.
        // Example: a 4 ms frame sleeps 46 ms.
        if(frameTime < 50){
        	try{
        		Thread.sleep(50 - frameTime);
        	}catch(InterruptedException ex){
        		ex.printStackTrace();
        	}
        }
    }

    /**
     * Display refresh
     */
    public static void refreshDisplay() {
        Platform.requestRepaint();
    }

    public void paintSplash(final Renderer g) {
    }

    public void endSplash() {
    }

    /**
     * Moves to the next loading step unless {@code initial} is set; always returns false.
     */
    public boolean advanceStartup(final boolean initial) {
        boolean outcome = false;
        // true keeps the current step, and false moves on by one. The result is always false.
        subState += (initial ? 0 : 1);
        Platform.requestRepaint();
        return outcome;
    }

    /**
     * Loads the menu data if it is available.
     */
    public static void openMenu() {
        // If the menu loader is not ready, nothing is opened and the step passes silently.
        if (!MenuLoader.isReady()) {
            return;
        }

        final DataReader in = Platform.openResource(MenuLoader.menuPath);
        MenuLoader.load(in);
        in.close();
    }

    /**
     * @return true if more than one language is available and none was chosen yet
     */
    public static boolean loadLanguages() {
        // Without a /lang resource there are no languages, and false is returned so no language
        // menu is offered.
        final DataReader in = Platform.openResource("/lang");
        if (in == null) {
            languageCount = 0;
            languageKeys = null;
            return false;
        }

        languageKeys = FontTable.readStrings(in);

        // check if lang file exist otherwise make it null
        languageCount = 0;
        String langKey, langPath;
        DataReader langfile;
        // The list is packed in place so that only keys with an /l18n__ file stay in the first
        // languageCount slots. Entries at or beyond languageCount can still hold earlier keys, so
        // createLanguageMenu lists only the first languageCount.
        for (int i = 0; i < languageKeys.length; ++i) {
            langPath = "/l18n__" + languageKeys[i];
            langfile = Platform.openResource(langPath);
            if (langfile == null) {
                languageKeys[i] = null;
            } else {
                languageKeys[languageCount] = languageKeys[i]; // keep existing language(s) only.
                langfile.close();
                ++languageCount;
            }
        }

        demoMessages = new String[languageCount];
        demoUrls = new String[languageCount];

        // The rest of /lang is read as key/value UTF pairs until a read fails. The demo properties
        // are read again on every pair.
        while (!in.ended) {
            langKey = in.readUtf();

            final int langLength = langKey.length();
            String buf = Platform.getAppProperty("DemoMode");
            if (buf != null && buf.length() > 0) {
                demoMode = buf.equals("ON");
            }

            buf = in.readUtf();

            for (int i = 0; i < languageCount; ++i) {
                demoUrls[i] = Platform.getAppProperty("DemoURL");
            }

            // Keys of the form demoMsg__ plus a 2-character language code set that language's demo
            // message. Example: demoMsg__en is 11 characters long, and its last two characters are
            // matched against each language key.
            if (langKey.startsWith("demoMsg__") && langLength == "demoMsg__".length() + 2) {
                for (int i = 0; i < languageCount; ++i) {
                    if (langKey.startsWith(languageKeys[i], langLength - 2)) {
                        demoMessages[i] = buf;
                    }
                }
            }
        }
        if (in != null) {
            in.close();
        }

        // A valid earlier choice is kept and no menu is needed. Otherwise the first language is
        // chosen, and the menu is offered only when there are at least two languages.
        if (languageIndex >= 0 && languageIndex < languageCount) {
            return false;
        } else {
            languageIndex = 0;
            return (languageCount > 1);
        }
    }

    /**
     * Load all sprites.
     */
    public static void loadSprites() {
        final int n = menuSprites.length;

        // Loads /l000.png to /l004.png. menuSprites[3] is used as the demo banner.
        for (int i = 0; i < n; ++i) {
            menuSprites[i] = Platform.loadImage(new StringBuffer().append("/l00").append(i).append(".png").toString());
        }
        bonusSprites[0] = Platform.loadImage("/bonus0.png");
        bonusSprites[1] = Platform.loadImage("/bonus1.png");
        bonusSprites[2] = Platform.loadImage("/bonus2.png");
    }

    public void loadMenuImages() {
    }

    /**
     * Starts a new game session.
     */
    public final void startNewGame() {
        setCurrentScreen(null);
        MusicManager.stop();
        session = new MazeGame();
        state = 3;
        mode = 4;
        // Starts the loading steps in update at 20.
        subState = 20;
        Platform.requestRepaint();
    }

    public static void returnToMenu() {
        MusicManager.stop();
        state = 5;
        mode = 4;
        subState = 30;
    }

    /**
     * Returns from the pause menu to the running session and adds the
     * paused time to the session.
     */
    public final void resumeFromPause() {
        // Clearing the screen first matters here: with mode already 3, setCurrentScreen would
        // switch back to mode 2.
        setCurrentScreen(null); // pause menu is not a form
        state = 4;
        mode = 3;
        MazeGame.paused = false;
        // The time spent paused is added to the session's total. This needs a live session and a
        // pauseStart value set when the pause began.
        session.pausedTime += System.currentTimeMillis() - MazeGame.pauseStart;
    }

    /**
     * Paints game screen and other UI elements.
     */
    public final void render() {
        final Renderer g = Platform.getRenderer();
        // Undoes any translation left by earlier painting, so every frame starts from the canvas
        // origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        switch (mode) {
        case 1:
            screenWidth = Platform.getCanvasWidth();
            screenHeight = Platform.getCanvasHeight();
            paintSplash(g);
            break;

        case 3: // modePlay
            session.paint();
            if (demoMode) {
                // The demo banner is centred at 38.2% of the canvas width. Example: a width of 240
                // gives x = 91.
                g.drawImage(menuSprites[3], Platform.getCanvasWidth() * 382 / 1000, 0, Graphics.HCENTER | Graphics.TOP);
            }
            break;

        case 4:
            paintLoading(g);
            break;

        case 2:
            paintScreen(currentScreen);
            if (demoMode && currentScreen != null) {
                // The clip is a fixed 240 by 320 area, whatever the actual screen size.
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuSprites[3], Platform.getCanvasWidth() * 382 / 1000, 0, Graphics.HCENTER | Graphics.TOP);
            }
            break;

        case 6:
            paintPaused();
            break;

        default:
            break;
        }

        // While the cheat is on, a green 'C' is drawn at the top left. During code entry it is
        // followed by 'j' and the entered digits.
        if (cheatActive) {
        	char[] str = FontTable.buffer;
            int n = 0;
            str[n++] = 'C';

            if (codeEntry) {
                str[n++] = 'j';
                // Reads the 4-bit digits from the first entered down to the last.
                int shift = 4 * codeDigits - 4;
                for (int i = 0; i < codeDigits; ++i) {
                    final int num = (codeValue >> shift) & 15;
                    str[n++] = (char) ('0' + num);
                    shift -= 4;
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x00ff00);

            g.drawText(0, str, 0, n,
                    0, 12, 0);
        }
    }//end of render method

    public final void setCurrentScreen(final Form form) {
        // Setting the same form again does nothing, so its layout and labels are not rebuilt.
        if (currentScreen == form) {
            return;
        }


        currentScreen = null;

        if (form != null) {
            currentScreen = form;

            // Showing a form during play switches to menu rendering.
            if (mode == 3) {
                mode = 2;
            }

            currentScreen.layout();
            currentScreen.updateLabels();
        }
    }

    public static Form createMenuForm() {
        final int fontH = FontTable.measureHeight(80, 25);
        Form form = new Form(screenWidth - 30, fontH);

        form.originX = screenWidth / 2;
        form.anchor = Graphics.HCENTER | Graphics.TOP;
        form.originY = 80;
        // scrollOffset is set to contentHeight, the same value resetScreenScroll uses.
        form.viewportHeight = form.height;

        form.flags = 32;
        form.menuHandler = instance;
        return form;
    }

    public static FormItem createMenuItem(int stringIndex, String[] strings) {
        FormItem menu = new FormItem(0, stringIndex);
        menu.kind = 3;
        menu.layout = 4;
        menu.options = strings;

        return menu;
    }

    public static FormItem createHighScoreItem(String[] scoresList) {
        FormItem menu = new FormItem(0, "high score");
        menu.kind = 3;
        menu.layout = 4;
        menu.options = scoresList;
        return menu;
    }

    public static FormItem createBackItem(final int menuString, final Form backTarget) {
        FormItem item = new FormItem(3, menuString);
        item.value = backTarget;
        return item;
    }

    public final Form createSoundPrompt(final Form returnTarget) {
        FormItem returnItem = createBackItem(8, returnTarget);
        returnItem.tag = 1;

        final Form input = createDialog(returnItem, returnTarget, menuStrings[30]);
        input.flags |= 0x1000;
        return input;
    }

    /**
     * Builds a centered message form and, if its items are shorter than the
     * content area, moves it down to center them vertically.
     */
    public final Form createMessageScreen(final String topText,
            final FormItem leftItem, final FormItem rightItem) {
        final int fontH = FontTable.measureHeight(90, 35);
        final Form input = new Form(screenWidth - 50, fontH);

        input.flags |= 0x10;
        input.originY = 90;
        input.anchor = Graphics.HCENTER | Graphics.TOP;
        input.originX = screenWidth >> 1;
        input.alignment = 1;
        input.addText(topText);

        int outcome = 0;
        FormItem item;
        // Adds up the padded item heights. When they are shorter than the content area, the form
        // is centred vertically. Example: 200 px of items on a 320 px screen gives y = 60.
        for (int i = 0; i < input.items.size(); ++i) {
            item = (FormItem) input.items.elementAt(i);
            if (item != null) {
                outcome += (item.gap + item.height());
            }
        }
        if (outcome < input.height) {
            input.originY = (screenHeight - outcome) >> 1;
        }
        input.leftItem = leftItem;
        input.rightItem = rightItem;

        input.layout();
        input.menuHandler = this;
        return input;
    }

    public final Form createDialog(final FormItem returnItem,
            final Form noTarget, final String str) {
        FormItem okCmd = null;
        if (noTarget != null) {
            okCmd = createBackItem(9, noTarget);
        }

        return createMessageScreen(str, returnItem, okCmd);
    }

    public final Form createConfirmDialog(final FormItem returnItem,
            final FormItem okItem, final String str) {
        final Form form = createMessageScreen(str, returnItem, okItem);
        form.originY = 95;
        return form;
    }

    public final Form createDialogWithBack(final FormItem returnItem,
            final Form backTarget, final String str) {
        FormItem okCmd = null;
        if (backTarget != null) {
            okCmd = createBackItem(4, backTarget);
        }

        final Form form = createMessageScreen(str, returnItem, okCmd);
        form.originY = 95;
        return form;
    }

    public static final int getSpriteWidth(final int index) {
        return menuSprites[index].getWidth();
    }

    public static final int getSpriteHeight(final int index) {
        return menuSprites[index].getHeight();
    }

    public static Form createTextScreen() {
        final int fontH = FontTable.measureHeight(105, 30);
        Form form = new Form(screenWidth - 40, fontH);
        form.flags = 264;
        form.anchor = Graphics.LEFT | Graphics.TOP;
        form.originX = 20;
        form.originY = 105;
        form.alignment = 1;

        return form;
    }

    public static Form createScoreScreen(final FormItem backFormItem) {
        final int fontH = FontTable.measureHeight(105, 30);
        // This also replaces the shared scoreScreen, so each call rebuilds it from the current
        // highScores.
        scoreScreen = new Form(screenWidth - 30, fontH);
        scoreScreen.rightItem = backFormItem;
        scoreScreen.anchor = Graphics.LEFT | Graphics.TOP;
        scoreScreen.originX = 20;
        scoreScreen.originY = 100;
        scoreScreen.flags = 520;

        // Set Scores
        for (int i = 0; i < highScores.length; i++) {
            scoreScreen.addText("|" + (i + 1) + ".               " + highScores[i]);
        }

        return scoreScreen;
    }

    public final Form createAboutScreen(final FormItem backFormItem) {
        aboutScreen = GameCore.createTextScreen();
        aboutScreen.flags |= 0x10000;

        aboutScreen.flags |= 0x200;
        aboutScreen.rightItem = backFormItem;
        aboutScreen.addText("RaceOfDeath|Version: 1.0.0|Game Developed by:|Northwind Studio Pvt.Ltd.|Visit us:|www.northwind-|studio.example");
        Platform.getVersion();
        return aboutScreen;
    }

    public final Form createLanguageMenu() {
        final int fontH = FontTable.measureHeight(80, 25);
        final Form form = new Form(screenWidth - 50, fontH);

        form.flags |= 0x820;
        form.anchor = Graphics.RIGHT | Graphics.TOP;
        form.originX = (screenWidth - (screenWidth / 8));
        form.originY = 80;
        int rows = 0;

        FormItem item;
        Sprite buf;
        // Each language shows its /lp__ image if one exists, and its key as text otherwise. The
        // tag stores the language index for the row.
        for (int i = 0; i < languageCount; ++i) {
            buf = Platform.loadImage("/lp__" + languageKeys[i]);
            if (buf != null) {
                rows = Math.max(rows, buf.getHeight());
                item = form.addItem(new FormItem(0, buf));
            } else {
                item = form.addItem(new FormItem(0, languageKeys[i]));
            }

            // map from Row # to language
            item.tag = (byte) i;
        }

        form.leftItem = new FormItem(3, 10);
        form.menuHandler = this;
        form.updateLabels();
        form.layout();
        return form;
    }

    /**
     * Paints while a session is being prepared; empty by default.
     * @param g
     */
    public void paintLoading(Renderer g) {

    } // end of paintLoading method

    /**
     * Paints the given form, resetting its scroll first if needed.
     *
     * @param form
     */
    public void paintScreen(final Form form) {
        if (form == null) {
            return;
        }

        // A negative scrollOffset is treated as not yet laid out, so it is reset before painting.
        if (form.viewportHeight < 0) {
            resetScreenScroll(form);
        }

        final Renderer g = Platform.getRenderer();
        g.setClip(0, 0, screenWidth, screenHeight);
        form.paint(g);
        // Undoes any translation the form left, for the overlays drawn after it.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    public static void resetScreenScroll(final Form form) {
        form.viewportHeight = form.height;
        form.layout();

    }

    /**
     * Paints the paused screen; empty by default.
     */
    public void paintPaused() {
    } // end of paintPaused()

    /**
     * Empty by default.
     *
     * @param right
     * @param left
     * @param up
     * @param down
     */
    public void paintArrows(final boolean right, final boolean left, final boolean up, final boolean down) {
    } // end of paintArrows

    /**
     * @param recId
     *
     */
    public final void loadDataRecord(final int recId) {
        final byte[] input = Platform.readRecord(recId);
        DataWriter in = null;

        // A missing record passes null, and readSetting then uses the default values.
        if (input != null) {
            in = new DataWriter();
            in.load(input, 0, input.length);
        }
        readSetting(recId, in);
    }

    /**
     * @param recId
     */
    public final void saveDataRecord(final int recId) {
        final DataWriter out = new DataWriter();
        final byte[] buf = new byte[1024];
        // Records are written into a fixed 1024-byte buffer. Only the bytes actually written,
        // out.length, are stored.
        out.load(buf, 0, buf.length);
        writeSetting(recId, out);
        Platform.writeRecord(recId, buf, out.length);
    }

    public static void readSetting(final int recId, final DataWriter in) {
        // Record 0 holds the board setting. Records 1 to 5 hold highScores[0] to [4], so a recId
        // over 5 goes out of bounds.
        if (recId == 0) {
            // Reading record 0 always sets the board setting to 10, whether the stored data is
            // there or not.
            BoardConfig.defaultSetting = 10;
        } else if (in != null) {
            highScores[recId - 1] = in.readInt();
        } else {
            highScores[recId - 1] = 1000;
        }
    }

    public static void writeSetting(final int recId, final DataWriter out) {
        if (recId == 0) {
            out.writeInt(BoardConfig.defaultSetting);
        } else {
            out.writeInt(highScores[recId - 1]);
        }

    }

    public final void reloadLanguage() {
        String str = "/l18n";
        if (languageKeys != null) {
            // With languages available, the file for the chosen language is loaded. Otherwise the
            // base /l18n file is used.
            str = "/l18n__" + languageKeys[languageIndex];
        }
        final DataReader in = Platform.openResource(str);
        if (in != null) {
            loadStrings(in);
            if (in != null) {
                in.close();
            }
        }
        if (currentScreen != null) {
            currentScreen.updateLabels();
        }
    }

    public final void loadStrings(final DataReader in) {
        // The file layout is a short value that is skipped, a count, the sprite table, another
        // short that is skipped, and then data for onStringsLoaded.
        in.readShort();
        final int maxNum = in.readUShort();
        if (textImages == null) {
            // The arrays are sized on the first load only. A later file with more entries than the
            // first would overrun them.
            textImages = new Sprite[maxNum];
            textFlags = new byte[maxNum];
        }
        for (int i = 0; i < maxNum; ++i) {
            textImages[i] = null;
            textFlags[i] = 0;
        }
        FontTable.readSprites(in, textImages, textFlags, maxNum);

        in.readShort();
        onStringsLoaded(in);
    }

    public void onStringsLoaded(final DataReader in) {
    } // end of onStringsLoaded()

    public static String[] mergeMessages(String[] oldStrs, final DataReader in) {
        final String[] newStrs = FontTable.readStrings(in);
        if (oldStrs == null) {
            oldStrs = newStrs;
        } else {
            // This string is built and then thrown away. New strings overwrite the old ones index
            // by index, so more new strings than old ones would overrun the array.
            new StringBuffer().append("illegal messages: old=").append(oldStrs.length).append(" new=").append(newStrs.length).toString();
            for (int i = 0; i < newStrs.length; ++i) {
                oldStrs[i] = newStrs[i];
            }
        }
        return oldStrs;
    }

    /**
     * Passes a key to the form; on forms with frames, keys 19/102 and
     * 20/104 step back and forward through the frames.
     *
     * @param currentScreen
     * @param key
     */
    public static void handleMenuKey(final Form currentScreen, final int key) {
        if (currentScreen == null) {
            return;
        }

        if (currentScreen.itemLists != null) {
            if (key != 20 && key != 19
                    && key != 102 && key != 104) {
                currentScreen.handleKey(key);

            } else {
                // Keys 19 and 102 step back one frame, and only while animating. At frame 0 the
                // animation stops.
                if (key != 20 && key != 104) {
                    if (currentScreen.scrollbarVisible) {
                        currentScreen.selectable = true;
                        --currentScreen.extraIndex;

                        if (currentScreen.extraIndex == 0) {
                            currentScreen.scrollbarVisible = false;
                        } else {
                            currentScreen.scrollbarVisible = true;
                        }
                    }
                } else if (currentScreen.selectable) {
                    currentScreen.scrollbarVisible = true;
                    ++currentScreen.extraIndex;

                    if (currentScreen.extraIndex == currentScreen.itemLists.length - 1) {
                        currentScreen.selectable = false;
                    } else {
                        currentScreen.selectable = true;
                    }
                }

                // The form's items are replaced by the chosen frame's item list.
                currentScreen.items = currentScreen.itemLists[currentScreen.extraIndex];
                currentScreen.layout();
            }

        } else {
            currentScreen.handleKey(key);
        }
    }

    public abstract void handleMenuSelect(final FormItem parentItem, final Form currentScreen);

    public void paintItem(final Form currentScreen, final FormItem parentItem, final int anchor) {
    }

    /**
     *
     * @param message
     */
    public static void openLink(String message) {
        // The message is the page to open: the demo's or the visit link's URL.
        Platform.openPromoPage(message);
    }

    public abstract Form createMenus();

    public abstract Form createExitConfirm();

    public abstract Form createStartScreen();

    /**
     * Toggle Music Manager's Enable Flag
     */
    public static void toggleSound() {
        MusicManager.enabled = !MusicManager.enabled;
        if (!MusicManager.enabled) {
            MusicManager.stop();
        }
    }

    /*Check carrier subscription on the server*/
    public static boolean checkMrcValid() {

        // The subscription check runs only when the EnableMRC property is "ON". Otherwise the game
        // always continues.
        mrcEnabled = "ON".equals(Platform.getAppProperty("EnableMRC")); // for mrc user
        if (mrcEnabled) {
            boolean ok = false;
            String status;

            try {
                StringBuffer mrc_url = new StringBuffer();
                mrc_url.append(Platform.getAppProperty("MRC-URL"));
                mrc_url.append("&subNo=");
                mrc_url.append(Platform.getAppProperty("CarrierDeviceId")); // for mrc user

                HttpConnection hc = (HttpConnection) Connector.open(mrc_url.toString());
                InputStream is = hc.openInputStream();
                byte[] data = new byte[10];
                int cnt = 0;
                // At most 10 bytes of the reply are read. Any read or connection error counts as
                // not valid, and the status is set to "connection failed".
                for (int ch = 0; (ch = is.read()) != -1 && cnt < 10; ++cnt) {
                    data[cnt] = (byte) ch;
                }

                status = new String(data, 0, cnt).trim();
                if (status.equals("valid")) {
                    ok = true;
                }
                is.close();
                hc.close();
            } catch (Exception e) {
                status = "connection failed";
            }

            // The status is shown whatever the result, including on failure.
            Platform.showLicense(status);

            return ok;
        } else {
            return true;
        }

    }

}
