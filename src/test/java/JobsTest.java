/*
 * Checks each game job through the real MIDlet in the emulator, using Phone's helpers. Those
 * helpers choose menu items, write a State to the record store and load it, read the state back
 * from saveGame's bytes, hold keys and sample painted pixels. The MIDlet is shared and started
 * once, and the tests run in name order, so each one meets the menu and record store that the
 * earlier ones left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job, run from the MIDlet as a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
  extends Phone
{
  @Test
  public void job01StartShowsTheMenu()
  {
    // This only holds because job01 runs first, before any game has set playing and added Continue
    // and Save Game.
    List menu = (List)current();

    assertEquals(3, menu.size());
    assertEquals("New Game", menu.getString(0));
    assertEquals("Load Game", menu.getString(1));
    assertEquals("Exit", menu.getString(2));
  } // job01StartShowsTheMenu

  @Test
  public void job02NewGameShowsScreen17()
    throws Exception
  {
    choose("New Game");
    // the loading gauge
    waitFor(() -> current() instanceof Form, 2000);
    waitForGame();

    State s = state();

    // These match State's defaults, so a new game starts at screen 17, x 48, y 36 with five health
    // and five lives.
    assertEquals(17, s.screen);
    assertEquals(48, s.x);
    assertEquals(36, s.y);
    assertEquals(5, s.health);
    assertEquals(5, s.lives);
    assertEquals(0, s.score);
    assertEquals(1, s.monsters.length);
    // the player, cut out of the sprite sheet, five health bars and the options graphic on the
    // left soft key's side
    assertEquals(0x0000ff, pixel(4 + 48 + 4, 22 + 36 + 4));

    // Five bars, four pixels apart: a = 0 to 4 gives x 87, 91, 95, 99 and 103 on row 123.
    for (int a = 0; a < 5; a++) assertEquals(0x00ff00, pixel(87 + (a * 4), 123));

    assertEquals(0xffc800, pixel(4, 124));
  } // job02NewGameShowsScreen17

  @Test
  public void job03WalkingOffTheEdgeEntersTheNextScreen()
    throws Exception
  {
    newGame();
    // Walking off the right edge enters screen 18 with x at or below 0 and y unchanged.
    hold(Canvas.KEY_NUM6, () -> state().screen == 18);

    State s = state();

    assertTrue(s.x <= 0);
    assertEquals(36, s.y);
  } // job03WalkingOffTheEdgeEntersTheNextScreen

  @Test
  public void job04ASwingHurtsTurnsAndKills()
    throws Exception
  {
    // The test expects a first swing to drop index 5 from 2 to 1 and turn index 3 to 1, and a
    // second to drive index 5 below 0, after which the monster is removed.
    State s = new State(17, 48);

    s.monsters = new byte[][] { { 2, 62, 36, 0, 0, 2, 0 } };
    play(s);
    hold(Canvas.KEY_NUM5, () -> state().monsters[0][5] == 1);
    assertEquals(1, state().monsters[0][3]);
    // Waiting for hitting to reach 0 lets the first swing end, so the second hold starts a new
    // one.
    waitFor(() -> state().hitting == 0, 2000);
    hold(Canvas.KEY_NUM5, () -> state().monsters[0][5] < 0);
    waitFor(() -> state().monsters.length == 0, 3000);
  } // job04ASwingHurtsTurnsAndKills

  @Test
  public void job05GemKeyAndDoor()
    throws Exception
  {
    newGame();
    // the door on screen 18 stops the walk
    hold(Canvas.KEY_NUM6, () -> state().screen == 18 && state().x == 24);

    State s = state();

    // The walk to the door collects the gem for 10 points and the key; both appear as screen, row
    // and column cells on 17.
    assertEquals(10, s.score);
    assertTrue(s.key);
    assertTrue(s.has(17, 4, 5));
    assertTrue(s.has(17, 4, 7));
    // Key 1 uses the key on the door: key turns false and the door's two cells, rows 3 and 4 of
    // column 3, are recorded as open.
    hold(Canvas.KEY_NUM1, () -> !state().key);
    s = state();
    assertTrue(s.has(18, 3, 3));
    assertTrue(s.has(18, 4, 3));
  } // job05GemKeyAndDoor

  @Test
  public void job06LavaTakesALifeThenTheGame()
    throws Exception
  {
    State s = new State(18, 72);

    s.health = 1;
    s.lives = 2;
    // prevX is where a lost life respawns, as checked after the life goes.
    s.prevX = -8;
    play(s);
    press(Canvas.KEY_NUM0);
    waitFor(() -> state().lives == 1, 2000);
    s = state();
    assertEquals(-8, s.x);
    assertEquals(5, s.health);
    hold(Canvas.KEY_NUM6, () -> state().x > 0);

    s = new State(18, 72);
    s.health = 1;
    s.lives = 1;
    play(s);
    press(Canvas.KEY_NUM0);

    long start = System.currentTimeMillis();

    // The game-over screen is expected to last more than 5.5 seconds, and then a menu without
    // Continue shows that GAME_ENDED cleared playing.
    waitFor(() -> pixel(64, 63) == 0xffcc33, 2000);
    waitFor(() -> current() instanceof List, 10000);
    assertTrue(System.currentTimeMillis() - start > 5500);
    assertEquals("New Game", ((List)current()).getString(0));
  } // job06LavaTakesALifeThenTheGame

  @Test
  public void job07TheExitWins()
    throws Exception
  {
    State s = new State(33, 12);

    s.direction = 0;
    play(s);
    hold(Canvas.KEY_NUM4, () -> pixel(64, 64) == 0xffc864);

    // a key starts the story; a key after it shows the score
    waitFor(() -> { press(Canvas.KEY_NUM0); return pixel(64, 64) == 0; }, 20000);
    waitFor(() -> current() instanceof List, 7000);

    // walking into the boss with its last health left wins too
    s = new State(33, 48);
    // A boss with only index 5 = 1 left; walking into it wins, and the score goes from 0 to
    // exactly the time bonus.
    s.monsters = new byte[][] { { 3, 62, 36, 0, 0, 1, 0 } };
    play(s);
    hold(Canvas.KEY_NUM6, () -> state().score > 0);
    s = state();
    assertEquals(s.timeBonus, s.score);
    waitFor(() -> pixel(64, 64) == 0xffc864, 3000);
    waitFor(() -> { press(Canvas.KEY_NUM0); return pixel(64, 64) == 0; }, 20000);
    waitFor(() -> current() instanceof List, 7000);
  } // job07TheExitWins

  @Test
  public void job08TheMenuPausesContinuesAndGoesBack()
    throws Exception
  {
    newGame();
    choose("Continue");
    assertFalse(canvas.paused);
    hold(Canvas.KEY_NUM6, () -> state().x > 48);
    // From the game, menu() presses the options key; DISPLAY_MENU pauses the canvas.
    List menu = menu();

    assertTrue(canvas.paused);

    assertEquals("Continue", menu.getString(0));
    // Back goes through the phone's queue, as a real key would, and returns to the still-paused
    // canvas.
    phone().commandAction(midlet.back, menu);
    waitForGame();
    assertTrue(canvas.paused);
    // the pause text
    assertEquals(0xffcc33, pixel(64, 63));
  } // job08TheMenuPausesContinuesAndGoesBack

  @Test
  public void job09CheatsWhilePaused()
    throws Exception
  {
    State s = new State(17, 48);

    s.health = 2;
    s.lives = 2;
    play(s);
    phone().commandAction(midlet.back, menu());
    waitForGame();
    // Each five-key sequence typed while paused is a cheat, giving 9 lives, full health and the
    // key.
    type(new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM0, Canvas.KEY_STAR });
    // Waits until the queued keys have been handled before reading state.
    settle();
    assertEquals(9, state().lives);
    type(new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM5 });
    settle();
    assertEquals(5, state().health);
    type(new int[] { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM4, Canvas.KEY_NUM3 });
    settle();
    assertTrue(state().key);

    byte[] before = canvas.saveGame(null);

    // This sequence must change nothing, so the bytes before and after are compared.
    type(new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5 });
    settle();
    assertArrayEquals(before, canvas.saveGame(null));
    // This one moves to screen 33 at (60, 12) with its two monsters.
    type(new int[] { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM9 });
    settle();
    s = state();
    assertEquals(33, s.screen);
    assertEquals(60, s.x);
    assertEquals(12, s.y);
    assertEquals(2, s.monsters.length);
  } // job09CheatsWhilePaused

  @Test
  public void job10SaveGame()
    throws Exception
  {
    newGame();
    hold(Canvas.KEY_NUM6, () -> state().key);
    choose("Save Game");

    // Reads record 1 straight from the store, as Load Game would.
    RecordStore rs = RecordStore.openRecordStore("save", false);
    State saved = new State(rs.getRecord(1));

    rs.closeRecordStore();
    assertTrue(saved.key);
    assertEquals(state().x, saved.x);
    assertTrue(current() instanceof Alert);
    // a new game, then the saved one back, monsters where they were
    newGame();
    choose("Load Game");
    waitForGame();
    // Loading the save over a new game must restore every byte, monster positions included.
    assertArrayEquals(saved.bytes(), canvas.saveGame(null));
  } // job10SaveGame

  @Test
  public void job11LoadGame()
    throws Exception
  {
    try
    {
      // Removes any save, so Load Game finds no store; failing when there is none is ignored.
      RecordStore.deleteRecordStore("save");
    }
    catch (Exception e)
    {
    } // try

    choose("Load Game");
    assertEquals("No saved game", ((Alert)current()).getString());

    State s = new State(18, 24);

    s.health = 3;
    s.lives = 4;
    s.score = 120;
    s.key = true;
    // The door's two open cells plus (18, 4, 4), a gem already collected.
    s.cells = new byte[][] { { 18, 3, 3 }, { 18, 4, 3 }, { 18, 4, 4 } };
    s.monsters = new byte[][] { { 0, 110, 36, 1, 0, 1, 0 } };
    play(s);
    // Saving straight after loading is expected to give back the bytes written.
    assertArrayEquals(s.bytes(), canvas.saveGame(null));
    // through the opened door and over the collected gem, which stays collected
    hold(Canvas.KEY_NUM6, () -> state().x >= 52);
    // The recorded gem cell keeps the score at 120 on the walk over it.
    assertEquals(120, state().score);
  } // job11LoadGame
} // JobsTest
