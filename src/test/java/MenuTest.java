/*
 * Starts the game once and runs menu checks that each begin and end on the start menu. They cover
 * moving the selection and the Sound, High scores, Help and About screens. Forms the tests build
 * themselves cover scrolling and text wrapping. Further checks cover the language menu and the
 * record store. backToMenu presses the right soft key, which is Back on each screen opened here.
 */
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start menu's entries and screens, each test starting and ending on the start menu. */
public class MenuTest extends HostedGame {
  @BeforeClass
  public static void startGame() {
    startToMenu();
  }

  private static void backToMenu() {
    press(RIGHT_SOFT);
    assertSame(GameCore.mainMenu, GameCore.currentScreen);
  }

  @Test
  public void upAndDownMoveTheSelectionAndStopAtTheEnds() {
    // UP at the first entry leaves Play selected, because the selection stops instead of wrapping.
    press(UP);
    assertEquals("Play", GameCore.currentScreen.selected.text());
    press(DOWN);
    assertEquals("Sound", GameCore.currentScreen.selected.text());
    // Presses past the last entry keep Exit selected.
    for (int i = 0; i < 6; ++i) {
      press(DOWN);
    }
    assertEquals("Exit", GameCore.currentScreen.selected.text());
    assertEquals("Select", GameCore.currentScreen.leftLabel);
    // Returns to the first entry, so later tests begin where startToMenu left the menu.
    while (GameCore.currentScreen.selectedIndex > 0) {
      press(UP);
    }
  }

  @Test
  public void soundScreenTogglesMusicAndItsLabel() {
    choose("Sound");
    Form sound = GameCore.currentScreen;
    assertArrayEquals(new String[] {"Sound: off"}, entries(sound));
    assertEquals("Change", sound.leftLabel);
    assertEquals("Back", sound.rightLabel);
    press(FIRE);
    assertTrue(MusicManager.enabled);
    assertArrayEquals(new String[] {"Sound: on"}, entries(sound));
    press(FIRE);
    // Polled, since the music may take a moment to stop.
    waitFor("the music to stop", () -> !MusicManager.enabled, 5000);
    assertArrayEquals(new String[] {"Sound: off"}, entries(sound));
    backToMenu();
  }

  @Test
  public void highScoresListTheRecordsTheGameSaved() {
    choose("High scores");
    assertEquals("Back", GameCore.currentScreen.rightLabel);
    // Before any save, every rank shows 1000, the value a missing record reads as.
    assertTrue(String.join("/", entries(GameCore.currentScreen)).matches("(/?1?/?[1-5]\\. +1000/?)+"));
    backToMenu();
    GameCore.highScores = new int[] {5000, 4000, 3000, 2000, 1500};
    for (int i = 1; i <= 5; ++i) {
      // Writes records 1 to 5 and then zeroes the array, so the screen can only show what it reads
      // back from the store.
      GameCore.instance.saveDataRecord(i);
    }
    GameCore.highScores = new int[] {0, 0, 0, 0, 0};
    choose("High scores");
    String shown = String.join("/", entries(GameCore.currentScreen));
    assertTrue(shown, shown.matches("/1\\. +5000//2\\. +4000//3\\. +3000//4\\. +2000//5\\. +1500"));
    backToMenu();
  }

  @Test
  public void helpTextIsWrappedAndScrolls() {
    choose("Help");
    Form help = GameCore.currentScreen;
    String[] lines = entries(help);
    assertEquals("RaceOfDeath: Arcade", lines[0]);
    for (String line : lines) {
      // Every wrapped line fits the form's width in font 1.
      assertTrue(line, MenuLoader.measureText(1, line) <= help.width);
    }
    // The text is longer than the window, so two DOWN presses move the first visible line to 2 and
    // one UP moves it back to 1.
    assertTrue(help.visibleCount < lines.length);
    press(DOWN);
    press(DOWN);
    assertEquals(2, help.firstVisible);
    press(UP);
    assertEquals(1, help.firstVisible);
    assertEquals("Back", help.rightLabel);
    backToMenu();
  }

  @Test
  public void aboutShowsTheCredits() {
    choose("About");
    String[] lines = entries(GameCore.currentScreen);
    assertEquals("RaceOfDeath", lines[0]);
    assertEquals("Northwind Studio Pvt.Ltd.", lines[3]);
    backToMenu();
  }

  @Test
  public void scrollingStopsAtBothEndsAndFollowsFlags() {
    Form form = new Form(200, 100);
    // Room for two lines of font 2 plus FormItem's 6-pixel gap, so layout shows two of the four
    // entries.
    form.viewportHeight = 2 * MenuLoader.fontHeight(2) + 6;
    form.addItem(new FormItem(0, "a"));
    form.addItem(new FormItem(1, "text"));
    form.addItem(new FormItem(1, "text"));
    form.addItem(new FormItem(0, "b"));
    form.layout();
    assertEquals(2, form.visibleCount);
    // Key 17 moves up and key 18 moves down; at the first entry, up stays there.
    form.handleKey(17);
    assertEquals(0, form.selectedIndex);
    // without 0x20 the selection moves at most one past the window, onto a text line
    form.handleKey(18);
    assertEquals(2, form.selectedIndex);
    assertEquals(1, form.firstVisible);
    // Two more presses reach b, the last entry, and the window scrolls so that b is shown.
    form.handleKey(18);
    form.handleKey(18);
    assertEquals(3, form.selectedIndex);
    assertEquals(2, form.firstVisible);
    // With 0x20 the selection skips the text lines: from b, up goes straight to a and the window
    // returns to the top, then down goes straight back to b.
    form.flags = 0x20;
    form.handleKey(17);
    assertEquals(0, form.selectedIndex);
    assertEquals(0, form.firstVisible);
    form.handleKey(18);
    assertEquals(3, form.selectedIndex);
    // With only 0x4000 set, up leaves the selection on b.
    form.flags = 0x4000;
    form.handleKey(17);
    assertEquals(3, form.selectedIndex);
  }

  @Test
  public void textBreaksAtBarsNewlinesAndTheWidth() {
    // Each bar ends a line, so two bars in a row give an empty line.
    assertArrayEquals(new String[] {"one", "", "two"}, Form.wrapText("one||two", 200, 1));
    Form form = new Form(200, 100);
    // With addText, the leading and doubled newlines leave no empty entries.
    form.addText("\none\n\ntwo");
    assertArrayEquals(new String[] {"one", "two"}, entries(form));
    String text = "alpha beta gamma delta epsilon zeta eta theta";
    // A width that just holds three words forces breaks. Each line must be narrower than that
    // width, and joining the lines with single spaces must give back the text, so breaks fall only
    // at spaces.
    int width = MenuLoader.measureText(1, "alpha beta gamma");
    String[] lines = Form.wrapText(text, width, 1);
    assertTrue(lines.length > 2);
    for (String line : lines) {
      assertTrue(line, MenuLoader.measureText(1, line) < width);
    }
    assertEquals(text, String.join(" ", lines));
  }

  @Test
  public void languageMenuListsOnlyTheLanguagesWithTexts() {
    // what loadLanguages leaves of a list "xx", "en" when /l18n__xx is missing
    String[] keys = GameCore.languageKeys;
    int count = GameCore.languageCount;
    GameCore.languageKeys = new String[] {"en", "en"};
    GameCore.languageCount = 1;
    // Only the first languageCount keys are listed, so the second en is not shown.
    assertArrayEquals(new String[] {"en"}, entries(GameCore.instance.createLanguageMenu()));
    GameCore.languageKeys = keys;
    GameCore.languageCount = count;
  }

  @Test
  public void recordsRoundTripAndMissingOnesReadAsDefaults() {
    int[] kept = GameCore.highScores;
    // 12345678 needs more than two bytes, so the round trip exercises the whole 4-byte int.
    GameCore.highScores = new int[] {1, 2, 12345678, 4, 5};
    GameCore.instance.saveDataRecord(3);
    GameCore.highScores[2] = 0;
    GameCore.instance.loadDataRecord(3);
    assertEquals(12345678, GameCore.highScores[2]);
    // Record 9 was never written, so it reads as null. readSetting with null then puts the default
    // 1000 in slot 4 for record 5.
    assertEquals(null, Platform.readRecord(9));
    GameCore.readSetting(5, null);
    assertEquals(1000, GameCore.highScores[4]);
    // Reading record 0 sets the default setting, which is 10 here.
    GameCore.instance.loadDataRecord(0);
    assertEquals(10, BoardConfig.defaultSetting);
    // Restores the scores so that later tests see the array they started with.
    GameCore.highScores = kept;
  }
}
