/**
 * Builds and runs the game's menu screens, and paints the splash, loading, pause and menu
 * backgrounds. createMenus builds the main menu, then the pause menu, the back items and one sound
 * item that two sound forms share; buildMainMenu fills the main menu again from gameMode and
 * arcadeUnlocked. handleMenuSelect matches a chosen item by reference against the item fields and
 * changes screens through setCurrentScreen, either reusing cached dialogs or building new ones.
 * advanceStartup steps a timed two-image splash whose state paintSplash reads. paintScreen counts
 * frames, draws the backdrop and, for forms with flag bit 512, a tiled frame, and then the base
 * class paints the items.
 */
public final class MainMenuScreen extends GameCore {

   /**
    * Set by the constructor to the screen created most recently.
    */
   public static MainMenuScreen instance;
   private FormItem playItem;
   private FormItem freePlayItem;
   private FormItem exitItem;
   private Form startMenu;
   private FormItem continueItem;
   private FormItem continueYesItem;
   private FormItem spacerItem;
   private FormItem soundMenuItem;
   private FormItem highScoresItem;
   private Form soundMenu;
   private FormItem soundItem;
   private FormItem languageItem;
   private FormItem backToMenuItem;
   private FormItem moreGamesItem;
   private FormItem visitItem;
   private FormItem helpItem;
   private Form helpScreen;
   private Form moreGamesMenu;
   private Form visitMenu;
   private Form demoIntro;
   private Form demoPrompt;
   private FormItem aboutItem;
   private FormItem exitGameItem;
   private FormItem demoYesItem;
   private FormItem buyItem;
   private FormItem demoBackItem;
   private FormItem quitGameItem;
   private FormItem moreGamesYesItem;
   private FormItem visitYesItem;
   private FormItem mainBackItem;
   private Form exitConfirm;
   private FormItem exitYesItem;
   private FormItem resumeItem;
   private FormItem pauseBackItem;
   private FormItem pauseSoundItem;
   private Form pauseSoundMenu;
   private FormItem pauseHelpItem;
   private FormItem mainMenuItem;
   private Form quitConfirm;
   private FormItem quitYesItem;
   /**
    * Goes up by one on each paintScreen call that has a non-null form; paintItem uses it to time
    * the blink of the selected entry.
    */
   public static long frameCount;
   public static int[] menuOrder = new int[]{2, 0, 1};
   public static String[] levelMessages;
   /**
    * Compared with BoardConfig.FULL_MODE. When equal, the main menu shows the play entry; when
    * above it, the continue entry opens its dialog.
    */
   public static byte gameMode;
   public static Sprite titleImage;
   public static Sprite titleOverlay;
   public static Sprite backgroundImage;
   private int pendingCount = 3;
   /**
    * When gameMode is not full mode, true puts only the continue entry at the top of the main menu
    * instead of free play followed by continue.
    */
   private static boolean arcadeUnlocked;
   private int splashStartTime;
   /**
    * 0 waits for the base startup, 1 shows the first splash image and 2 shows the second;
    * advanceStartup moves it forward and paintSplash reads it.
    */
   private int splashState;
   private Sprite splashImage;

   public MainMenuScreen() {
      instance = this;
   }

   /**
    * Demo builds first see the demo intro dialog; all others get the sound prompt, which is built
    * with the main menu passed in.
    */
   public final Form createStartScreen() {
      return GameCore.demoMode?this.buildDemoIntro():this.createSoundPrompt(GameCore.mainMenu);
   }

   public final Form createExitConfirm() {
      // Built on the first call and cached, so later calls return the same form and exitYesItem
      // keeps matching in handleMenuSelect.
      if(this.exitConfirm == null) {
         this.exitYesItem = createMenuItem(8, GameCore.menuStrings);
         this.exitConfirm = createDialog(this.exitYesItem, GameCore.mainMenu, GameCore.menuStrings[32]);
      }

      return this.exitConfirm;
   }

   private Form buildQuitConfirm() {
      // Cached like the exit confirm, but built over the pause menu and with message string 31.
      if(this.quitConfirm == null) {
         this.quitYesItem = createMenuItem(8, GameCore.menuStrings);
         this.quitConfirm = createDialog(this.quitYesItem, GameCore.pauseMenu, GameCore.menuStrings[31]);
      }

      return this.quitConfirm;
   }

   public final void onStringsLoaded(DataReader reader) {
      // Both arrays are merged from the same reader, menu strings first and level messages second.
      GameCore.menuStrings = mergeMessages(GameCore.menuStrings, reader);
      levelMessages = mergeMessages(levelMessages, reader);
   }

   public final void loadMenuImages() {
      loadImages();
   }

   private static void loadImages() {
      // A non-null titleImage means the icons are already loaded, so repeated calls do not reload
      // them.
      if(titleImage == null) {
         titleImage = loadIcon(9);
         titleOverlay = loadIcon(34);
         loadIcon(35);
      }

   }

   /**
    * mainMenu must be built before the pause menu and back items, which point back to it.
    */
   public final Form createMenus() {
      GameCore.mainMenu = this.buildMainMenu();
      GameCore.pauseMenu = this.buildPauseMenu();
      this.pauseBackItem = createBackItem(4, GameCore.pauseMenu);
      // Must exist before buildSoundMenu runs below, because each sound form adds this item and
      // takes backToMenuItem as its right item.
      this.soundItem = new FormItem(0, GameCore.soundLabels);
      this.soundItem.anchor = 20;
      // The language item is created only when more than one language exists; its values are one
      // zero per language.
      if(GameCore.languageCount > 1) {
         int[] languageValues = new int[GameCore.languageCount];

         for(int i = 0; i < GameCore.languageCount; ++i) {
            languageValues[i] = 0;
         }

         this.languageItem = new FormItem(0, languageValues);
         this.languageItem.anchor = 17;
      }

      this.backToMenuItem = createMenuItem(4, GameCore.menuStrings);
      // soundMenu and pauseSoundMenu are two separate forms that share the same soundItem and back
      // item.
      this.soundMenu = this.buildSoundMenu();
      this.pauseSoundMenu = this.buildSoundMenu();
      return GameCore.mainMenu;
   }

   /**
    * On first use, builds every item and the shared form; on later calls, only clears the form and
    * adds the items again, so the entries follow the current gameMode and arcadeUnlocked.
    */
   private Form buildMainMenu() {
      if(GameCore.mainMenu == null) {
         this.playItem = createMenuItem(35, GameCore.menuStrings);
         this.freePlayItem = createMenuItem(27, GameCore.menuStrings);
         this.exitItem = createMenuItem(98, GameCore.menuStrings);
         this.continueItem = createMenuItem(25, GameCore.menuStrings);
         this.continueYesItem = createMenuItem(8, GameCore.menuStrings);
         this.soundMenuItem = createMenuItem(16, GameCore.menuStrings);
         this.highScoresItem = createHighScoreItem(GameCore.menuStrings);
         this.moreGamesItem = createMenuItem(65, GameCore.menuStrings);
         // The more-games URL is read from the app properties once, when the menu is first built.
         GameCore.moreGamesUrl = Platform.getAppProperty("More-Games-URL");
         // The visit entry and its URL exist only when the property is exactly "ON"; otherwise
         // visitItem stays null and is left out of the menu below.
         if("ON".equals(Platform.getAppProperty("Visit-Disney-Enable"))) {
            this.visitItem = createMenuItem(115, GameCore.menuStrings);
            GameCore.visitUrl = Platform.getAppProperty("Visit-Disney-URL");
         }

         this.helpItem = createMenuItem(2, GameCore.menuStrings);
         this.aboutItem = createMenuItem(3, GameCore.menuStrings);
         this.exitGameItem = createMenuItem(1, GameCore.menuStrings);
         GameCore.mainMenu = createMenuForm();
         this.mainBackItem = createBackItem(4, GameCore.mainMenu);
         createBackItem(9, GameCore.mainMenu);
         createBackItem(15, GameCore.mainMenu);
         createBackItem(4, this.startMenu);
      } else {
         // Clearing the old items instead of rebuilding keeps the same Form object that earlier
         // dialogs and back items were given.
         GameCore.mainMenu.items.removeAllElements();
      }

      // For example, full mode gives play, sound, scores, visit (if enabled), help, about and
      // exit. In other modes, free play and continue take the place of play, or continue alone
      // when arcadeUnlocked is true.
      if(gameMode == BoardConfig.FULL_MODE) {
         GameCore.mainMenu.addItem(this.playItem);
      } else if(arcadeUnlocked) {
         GameCore.mainMenu.addItem(this.continueItem);
      } else {
         GameCore.mainMenu.addItem(this.freePlayItem);
         GameCore.mainMenu.addItem(this.continueItem);
      }

      GameCore.mainMenu.addItem(this.soundMenuItem);
      GameCore.mainMenu.addItem(this.highScoresItem);
      if(this.visitItem != null) {
         GameCore.mainMenu.addItem(this.visitItem);
      }

      GameCore.mainMenu.addItem(this.helpItem);
      GameCore.mainMenu.addItem(this.aboutItem);
      GameCore.mainMenu.addItem(this.exitGameItem);
      return GameCore.mainMenu;
   }

   private Form buildPauseMenu() {
      // Every call creates new items and so replaces the pause item fields that handleMenuSelect
      // compares against.
      this.resumeItem = createMenuItem(12, GameCore.menuStrings);
      this.pauseSoundItem = createMenuItem(16, GameCore.menuStrings);
      this.pauseHelpItem = createMenuItem(2, GameCore.menuStrings);
      this.mainMenuItem = createMenuItem(72, GameCore.menuStrings);
      Form menu = createMenuForm();
      menu.addItem(this.resumeItem);
      menu.addItem(this.pauseSoundItem);
      menu.addItem(this.pauseHelpItem);
      menu.addItem(this.mainMenuItem);
      return menu;
   }

   private Form buildSoundMenu() {
      // Each call makes a new form around the shared soundItem, sets this screen as its menu
      // handler and lays the form out.
      Form menu = createMenuForm();
      menu.addItem(this.soundItem);
      menu.rightItem = this.backToMenuItem;
      menu.menuHandler = this;
      menu.layout();
      return menu;
   }

   private Form buildMoreGamesMenu() {
      // Built again on each visit, so moreGamesYesItem always refers to the item in the dialog now
      // shown.
      this.moreGamesYesItem = createMenuItem(8, GameCore.menuStrings);
      this.moreGamesMenu = createDialogWithBack(this.moreGamesYesItem, GameCore.mainMenu, GameCore.menuStrings[22]);
      // Bit 512 makes paintScreen draw the tiled dialog frame behind this form.
      this.moreGamesMenu.flags |= 512;
      return this.moreGamesMenu;
   }

   private Form buildVisitMenu() {
      // Built again on each visit, like the more-games dialog, so visitYesItem matches the dialog
      // now shown.
      this.visitYesItem = createMenuItem(8, GameCore.menuStrings);
      this.visitMenu = createDialogWithBack(this.visitYesItem, GameCore.mainMenu, GameCore.menuStrings[22]);
      this.visitMenu.flags |= 512;
      return this.visitMenu;
   }

   private Form buildDemoIntro() {
      this.demoYesItem = createMenuItem(8, GameCore.menuStrings);
      // buildDemoExitPrompt also assigns quitGameItem, so the field holds the item from whichever
      // prompt was built last; choosing it stops the game.
      this.quitGameItem = createMenuItem(1, GameCore.menuStrings);
      this.demoIntro = createConfirmDialog(this.demoYesItem, this.quitGameItem, GameCore.menuStrings[60]);
      this.demoIntro.flags |= 512;
      return this.demoIntro;
   }

   private Form buildDemoExitPrompt() {
      // buyItem is also reassigned in buildDemoLimitPrompt, so only the item of the latest prompt
      // matches in handleMenuSelect.
      this.buyItem = createMenuItem(66, GameCore.menuStrings);
      this.quitGameItem = createMenuItem(1, GameCore.menuStrings);
      this.demoPrompt = createConfirmDialog(this.buyItem, this.quitGameItem, GameCore.menuStrings[61]);
      this.demoPrompt.flags |= 512;
      return this.demoPrompt;
   }

   public final Form buildDemoLimitPrompt() {
      this.buyItem = createMenuItem(66, GameCore.menuStrings);
      // Choosing this back item resets the session to level 1 and returns to the main menu.
      this.demoBackItem = createMenuItem(4, GameCore.menuStrings);
      this.demoPrompt = createConfirmDialog(this.buyItem, this.demoBackItem, GameCore.menuStrings[64]);
      this.demoPrompt.flags |= 512;
      return this.demoPrompt;
   }

   private Form buildHelpScreen(FormItem backItem) {
      // Built new on each call with the given back item, so the same help text leads back to
      // either the main menu or the pause menu.
      this.helpScreen = createTextScreen();
      this.helpScreen.flags |= 512;
      this.helpScreen.addText("RaceOfDeath: Arcade|RaceOfDeath is an action game, players compete against the computer in an intense contest of light cycle racing. Players race across the Game Grid,  leaving behind light trails to box in their opponents.||The player presses left, right, up, and down on the phone\'s D-pad to turn and move his light cycle (pushing a direction 90 degrees from the player\'s current movement will turn the player\'s light cycle; pushing the same direction as the player\'s current movement will speed up the player\'s light cycle; pushing the opposite direction will slow the player\'s cycle down).||Each power up will add 100 score, after level passed, the remainder time will add to score. When player get 3000 score will add one life.||Power up:Ghost Form M You may pass through light trails for a very short time. Press OK to use. Longer Trail L Your light trail stays on-screen longer before it fades away. 4-Direction Burst T When you hit this power-up, a wall of force moves away from you quickly in 4 cardinal directions. Any other light-cycles that collide with the 4 burst objects are destroyed.For each level,player has three chances.If level is not completed in 3 chances,game will reset.");
      this.helpScreen.rightItem = backItem;
      return this.helpScreen;
   }

   public final void handleMenuSelect(FormItem item, Form form) {
      if(item == null) {
         return;
      }
      // Forms with flag bit 2048 are language lists. The item's tag becomes the language index,
      // the strings reload and the menus are opened again, and then the start screen is shown.
      if((form.flags & 2048) != 0) {
         GameCore.languageIndex = item.tag;
         reloadLanguage();
         openMenu();
         setCurrentScreen(createStartScreen());
         return;
      }
      // Items are compared by reference, so each field must hold the exact instance placed on the
      // visible form. Branches without return go on to the later comparisons.
      if(item == continueItem) {
         // Continue opens a dialog only when gameMode is above full mode; otherwise it does nothing.
         if(gameMode > BoardConfig.FULL_MODE) {
            setCurrentScreen(createDialog(this.continueYesItem, GameCore.mainMenu, GameCore.menuStrings[97]));
         }
         return;
      }

      if(item == playItem) {
         // Play sets newGameFlag to true before startGame; exitItem takes the same path with
         // false.
         newGameFlag = true;
         startGame();
         return;
      }

      if(item == exitItem) {
         newGameFlag = false;
         startGame();
         return;
      }

      if(item == spacerItem) {
         return;
      }

      if(item == soundMenuItem) {
         updateSoundItem();
         setCurrentScreen(soundMenu);
         return;
      }

      if(item == soundItem) {
         toggleSound();
         return;
      }

      if(item == backToMenuItem) {
         // Both sound forms share this back item, so whether a session exists decides if it
         // returns to the pause menu or the main menu.
         if(GameCore.session == null) {
            setCurrentScreen(GameCore.mainMenu);
            return;
         }

         setCurrentScreen(GameCore.pauseMenu);
         return;
      }

      if(item == moreGamesYesItem) {
         openLink(GameCore.moreGamesUrl);
      }

      if(item == demoYesItem) {
         setCurrentScreen(createSoundPrompt(GameCore.mainMenu));
      }

      if(item == buyItem) {
         // The buy link is picked from demoUrls by the current language index.
         openLink(GameCore.demoUrls[GameCore.languageIndex]);
      }

      if(item == demoBackItem) {
         // This reads GameCore.session, so a session must exist when this item is chosen.
         GameCore.session.level = 1;
         setCurrentScreen(GameCore.mainMenu);
         MazeGame.paused = false;
         returnToMenu();
      }

      if(item == quitGameItem) {
         Platform.stopGame();
      }

      if(item == visitYesItem) {
         openLink(GameCore.visitUrl);
      }

      if(item == highScoresItem) {
         // Loads records 1 to highScores.length before the score screen is built; with three
         // scores these are records 1, 2 and 3.
         for(int i = 0; i < GameCore.highScores.length; ++i) {
            loadDataRecord(1 + i);
         }

         setCurrentScreen(createScoreScreen(this.mainBackItem));
         return;
      }

      if(item == helpItem) {
         setCurrentScreen(this.buildHelpScreen(this.mainBackItem));
         return;
      }

      if(item == moreGamesItem) {
         setCurrentScreen(this.buildMoreGamesMenu());
      }

      if(item == visitItem) {
         setCurrentScreen(this.buildVisitMenu());
      }

      if(item == aboutItem) {
         setCurrentScreen(this.createAboutScreen(this.mainBackItem));
         return;
      }

      if(item == exitGameItem) {
         setCurrentScreen(this.createExitConfirm());
         return;
      }

      if(item == exitYesItem) {
         // In demo builds, confirming exit shows the purchase prompt instead of stopping the game.
         if(GameCore.demoMode) {
            setCurrentScreen(this.buildDemoExitPrompt());
         } else {
            Platform.stopGame();
         }
      }

      if(item == resumeItem) {
         resumeFromPause();
         return;
      }

      if(item == pauseSoundItem) {
         updateSoundItem();
         setCurrentScreen(this.pauseSoundMenu);
         return;
      }

      if(item == pauseHelpItem) {
         setCurrentScreen(this.buildHelpScreen(this.pauseBackItem));
         return;
      }

      if(item == mainMenuItem) {
         setCurrentScreen(this.buildQuitConfirm());
         return;
      }

      if(item == quitYesItem) {
         // Leaving a game from pause shows the main menu, clears the pause flag and returns to the
         // menu. The session score is recorded before each high-score record 1 to n is saved.
         setCurrentScreen(GameCore.mainMenu);
         MazeGame.paused = false;
         returnToMenu();
         MazeGame.recordScore(GameCore.session.score);
         for(int i = 0; i < GameCore.highScores.length; ++i) {
            GameCore.instance.saveDataRecord(1 + i);
         }

      } else if(item == pauseBackItem) {
         setCurrentScreen(GameCore.pauseMenu);
      }
   }

   private void updateSoundItem() {
      // Copies MusicManager.enabled into the item, 1 for on and 0 for off, before a sound form is
      // shown.
      if(MusicManager.enabled) {
         this.soundItem.setValue(1);
      } else {
         this.soundItem.setValue(0);
      }
   }

   private void startGame() {
      startNewGame();
   }

   public final void paintItem(Form form, FormItem item, int anchor) {
      Renderer gfx = Platform.getRenderer();
      // An item counts as selected only when the form has flag bit 32 and the item is the form's
      // current selection.
      boolean selected = (form.flags & 32) != 0 && form.selected == item;
      if((form.flags & 2048) != 0) {
         // the selected entry blinks
         if(selected && (frameCount & 4L) == 0L) {
            return;
         }

         item.paint(gfx, anchor);
         return;
      }
      item.paint(gfx, anchor);
   }

   public final boolean advanceStartup(boolean active) {
      // Measured from the current stage's start time before the state can change; state 0 does not
      // use it.
      int elapsed = (int)Platform.now() - this.splashStartTime;
      super.advanceStartup(active);

      switch(this.splashState) {
      case 0:
         // Waits until the base startup reaches sub-state 3 before loading the first image and
         // starting its clock.
         if(GameCore.subState == 3) {
            this.splashState = 1;
            this.splashImage = Platform.loadImage("/br0.png");
            this.splashStartTime = (int)Platform.now();
         }

         return false;
      case 1:
         // After more than 2500 ms, the first image is dropped, the second is loaded and the clock
         // restarts. For example, entering state 1 at 10000 ms swaps at 12501 ms or later.
         if(elapsed > 2500) {
            this.splashImage = null;
            this.splashImage = Platform.loadImage("/splash.png");
            this.splashState = 2;
            this.splashStartTime = (int)Platform.now();
         }

         return false;
      case 2:
         // Startup finishes only after the second image has also shown for more than 2500 ms;
         // until then the case falls through to return false.
         if(elapsed > 2500) {
            return true;
         }
      default:
         return false;
      }
   }

   public final void paintSplash(Renderer g) {
      if(this.splashImage == null) {
         return;
      }

      switch(this.splashState) {
      case 1:
         this.paintSplashImage(g);
         return;
      case 2:
         if(this.splashImage != null) {
            // The second image is drawn at the top centre over black, and menu string 14 is placed
            // 6 px above the bottom edge.
            g.setColor(0);
            g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.drawImage(this.splashImage, GameCore.screenWidth >> 1, 0, 17);
         }

         MenuLoader.drawString(1, GameCore.menuStrings[14], GameCore.screenWidth >> 1, GameCore.screenHeight - 6, 33);
         return;
      default:
      }
   }

   private void paintSplashImage(Renderer g) {
      if(this.splashImage == null) {
         return;
      }

      g.setColor(0);
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      g.drawImage(this.splashImage, GameCore.screenWidth / 2, GameCore.screenHeight / 2, 3);
   }

   private static Sprite loadIcon(int number) {
      // For example, 9 loads "/i9.png".
      return Platform.loadImage("/i" + number + ".png");
   }

   public final void paintPaused() {
      Renderer g = Platform.getRenderer();
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      // The pause view repaints the backdrop for the current screen's flags before drawing its
      // text and sprite.
      paintBackdrop(g, GameCore.currentScreen);
      MenuLoader.drawString(2, "PAUSED", GameCore.screenWidth / 2, 90, 17);
      FontTable.drawGlyph(GameCore.menuSprites[2], GameCore.screenWidth - 0 - GameCore.getSpriteWidth(2) / 5, GameCore.screenHeight - 0 - GameCore.getSpriteHeight(2), 5, 1, 2, 0);
   }

   public final void endSplash() {
      this.splashImage = null;
   }

   public final void paintLoading(Renderer g) {
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      // Draws menu string 14 60 px left of centre at two-thirds of the height; on a 240x320 screen
      // that is (60, 213).
      MenuLoader.drawString(4, GameCore.menuStrings[14], GameCore.screenWidth / 2 - 60, GameCore.screenHeight * 2 / 3, 20);
   }

   public final void paintScreen(Form form) {
      // A null form is skipped without advancing frameCount.
      if(form == null) {
         return;
      }

      ++frameCount;
      Renderer g = Platform.getRenderer();
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      paintBackdrop(g, form);
      if((form.flags & 512) != 0) {
         paintDialogFrame(g, form, GameCore.menuSprites[4]);
      }

      // The base class paints the items last, on top of the backdrop and the frame.
      super.paintScreen(form);
   }

   private static void paintDialogFrame(Renderer g, Form form, Sprite tile) {
      // Size and position come from the current screen's bounds, not from the form passed in.
      int width = GameCore.currentScreen.width;
      int x = GameCore.currentScreen.originX;
      // With anchor bit 1 set, originX is taken as the centre; for example, a width of 120 moves x
      // left by 60.
      if((form.anchor & 1) != 0) {
         x -= width >> 1;
      }

      paintTiles(g, x, GameCore.currentScreen.originY, width, GameCore.currentScreen.height, tile);
   }

   private static void paintTiles(Renderer g, int x, int y, int w, int h, Sprite tile) {
      // Areas under 80 px high use the two-row variant.
      if(h < 80) {
         paintTilesSmall(g, x, y, w, h, tile);
      } else {
         // Odd sizes are rounded up to even; for example, 101 becomes 102.
         int evenWidth = w + 1 >> 1 << 1;
         int evenHeight = h + 1 >> 1 << 1;
         int tileWidth = tile.getWidth();
         int tileHeight = tile.getHeight();
         // Worked example with a 40x40 tile over a 102x100 area: columns = 122/20 - 1 = 5 and rows
         // = 120/20 - 1 = 5, so the row loop runs 7 times.
         int columns = (evenWidth + 20) / (tileWidth >> 1) - 1;
         int rows = (evenHeight + 20) / (tileHeight >> 1) - 1;
         // The frame reaches 10 px past the area on every side.
         int drawX = x - 10;
         int drawY = y - 10;
         int clipHeight = tileHeight >> 2;
         int clipOffset = 0;

         // Each row draws a left slice a quarter of a tile wide, then middle slices half a tile
         // wide taken from the tile's centre strip, then the right part. The clip band picks which
         // vertical part of the tile shows.
         for(int row = 0; row < rows + 2; ++row) {
            g.setClip(drawX, drawY + clipOffset, tileWidth >> 2, clipHeight);
            g.drawImage(tile, drawX, drawY, 20);

            for(int column = 0; column < columns; ++column) {
               g.setClip(drawX + (tileWidth >> 2), drawY + clipOffset, tileWidth >> 1, clipHeight);
               g.drawImage(tile, drawX, drawY, 20);
               drawX += tileWidth >> 1;
            }

            int rightClipX = drawX + (tileWidth >> 2);
            // Places the tile so that its right edge meets x + evenWidth + 10.
            int rightX = x + (evenWidth + 10) - tileWidth;
            g.setClip(rightClipX, drawY + clipOffset, tileWidth, clipHeight);
            g.drawImage(tile, rightX, drawY, 20);
            drawX = x - 10;
            // Row 0 shows the top quarter of the tile and middle rows show its central half. After
            // row == rows, the tile moves so its bottom meets y + evenHeight + 10, and the clip
            // starts where the last band ended, so the final row draws the bottom edge.
            if(row == 0) {
               clipHeight = tileHeight >> 1;
               clipOffset = tileHeight >> 2;
            } else if(row == rows) {
               int clipBottom = drawY + clipHeight + clipOffset;
               clipHeight = tileHeight;
               drawY = y + (evenHeight + 10) - tileHeight;
               clipOffset = clipBottom - drawY;
            } else {
               drawY += tileHeight >> 1;
               clipHeight = tileHeight >> 1;
            }
         }

         // Restores the full-screen clip for later drawing.
         g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      }
   }

   private static void paintTilesSmall(Renderer g, int x, int y, int w, int h, Sprite tile) {
      // Only the height is rounded to even here; the width is used as given.
      int evenHeight = h + 1 >> 1 << 1;
      int tileWidth = tile.getWidth();
      int tileHeight = tile.getHeight();
      int columns = (w + 20) / (tileWidth >> 1) - 1;
      int drawX = x - 10;
      int drawY = y - 10;
      int clipHeight = 10;
      int clipOffset = 0;

      // Two rows: a 10 px top band, then the whole tile placed so its bottom meets y + evenHeight
      // + 10, clipped from where the top band ended.
      for(int row = 0; row < 2; ++row) {
         g.setClip(drawX, drawY + clipOffset, tileWidth >> 2, clipHeight);
         g.drawImage(tile, drawX, drawY, 20);

         for(int column = 0; column < columns; ++column) {
            g.setClip(drawX + (tileWidth >> 2), drawY + clipOffset, tileWidth >> 1, clipHeight);
            g.drawImage(tile, drawX, drawY, 20);
            drawX += tileWidth >> 1;
         }

         int rightClipX = drawX + (tileWidth >> 2);
         int rightX = x + (w + 10) - tileWidth;
         g.setClip(rightClipX, drawY + clipOffset, tileWidth, clipHeight);
         g.drawImage(tile, rightX, drawY, 20);
         int clipBottom = drawY + clipHeight + clipOffset;
         clipHeight = tileHeight;
         drawY = y + (evenHeight + 10) - tileHeight;
         clipOffset = clipBottom - drawY;
         drawX = x - 10;
      }

      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
   }

   private static void paintFallbackBackdrop(Renderer g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      // Used when titleImage is not loaded; drawing backgroundImage is skipped when it is null.
      if(backgroundImage != null) {
         g.drawImage(backgroundImage, GameCore.screenWidth >> 1, 0, 17);
      }
   }

   private static void paintBackdrop(Renderer g, Form form) {
      g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
      if(titleImage != null) {
         g.drawImage(titleImage, GameCore.screenWidth >> 1, 0, 17);
         // Flag bit 128 on a form hides the overlay for that form.
         if(titleOverlay != null && (form.flags & 128) == 0) {
            g.drawImage(titleOverlay, GameCore.screenWidth >> 1, 19, 17);
         }
      } else {
         paintFallbackBackdrop(g);
      }
   }

   public final void paintArrows(boolean right, boolean left, boolean up, boolean down) {
      if(right || left || up || down) {
         // The half of the sprite drawn for left is its top half and the right arrow is its bottom
         // half; both sit at the bottom, 1 px either side of the centre. Up or down on their own
         // draw nothing.
         Sprite arrows = GameCore.menuSprites[0];
         int arrowWidth = arrows.getWidth();
         int arrowHeight = arrows.getHeight() / 2;
         int centerX = GameCore.screenWidth / 2;
         int arrowY = GameCore.screenHeight - arrowHeight - 1;
         if(left) {
            FontTable.drawTiles(arrows, 0, 0, arrowWidth, arrowHeight, centerX - 1, arrowY, 24);
         }

         if(right) {
            FontTable.drawTiles(arrows, 0, arrowHeight, arrowWidth, arrowHeight, centerX + 1, GameCore.screenHeight - arrowHeight - 1, 20);
         }
      }
   }
}
