import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, chooses menu items, sends keys
 * and reads the game's state from the bytes of saveGame.
 */
public abstract class Phone
{
  static GoldenWarrior6 midlet;
  static GoldenWarrior6Canvas canvas;

  @BeforeClass
  public static void start()
    throws Exception
  {
    if (midlet != null) return;

    Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader", "system", "GoldenWarrior6" });
    midlet = (GoldenWarrior6)MIDletBridge.getCurrentMIDlet();
    waitFor(() -> current() instanceof List, 5000);
  } // start

  static Displayable current()
  {
    return Display.getDisplay(midlet).getCurrent();
  } // current

  interface Check
  {
    boolean done()
      throws Exception;
  } // Check

  /** Polls the check; one that throws, as a paint during a change of state may, is not done. */
  static void waitFor(Check check, long millis)
    throws Exception
  {
    long end = System.currentTimeMillis() + millis;

    while (!done(check))
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");

      Thread.sleep(20);
    } // while
  } // waitFor

  private static boolean done(Check check)
  {
    try
    {
      return check.done();
    }
    catch (Exception e)
    {
      return false;
    } // try
  } // done

  /** Shows the menu, from the game with the options key. */
  static List menu()
    throws Exception
  {
    if (current() instanceof GoldenWarrior6Canvas) press(GoldenWarrior6Canvas.KEY_OPTIONS);

    waitFor(() -> current() instanceof List, 8000);

    return (List)current();
  } // menu

  static void choose(String item)
    throws Exception
  {
    List menu = menu();

    for (int a = 0; a < menu.size(); a++)
    {
      if (menu.getString(a).equals(item)) menu.setSelectedIndex(a, true);
    } // for

    phone().commandAction(List.SELECT_COMMAND, menu);
  } // choose

  static void waitForGame()
    throws Exception
  {
    waitFor(() -> current() instanceof GoldenWarrior6Canvas, 8000);
    canvas = (GoldenWarrior6Canvas)current();
  } // waitForGame

  static State newGame()
    throws Exception
  {
    choose("New Game");
    waitForGame();

    return state();
  } // newGame

  /** Puts the state in the record store and loads it through the menu. */
  static void play(State s)
    throws Exception
  {
    byte[] data = s.bytes();
    RecordStore rs = RecordStore.openRecordStore("save", true);

    if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
    else rs.setRecord(1, data, 0, data.length);

    rs.closeRecordStore();
    choose("Load Game");
    waitForGame();
  } // play

  /** The state between two game steps, which hold the canvas's lock. */
  static State state()
    throws Exception
  {
    synchronized (canvas)
    {
      return new State(canvas.saveGame(null));
    } // synchronized
  } // state

  /** The phone's display, which queues keys and commands as the emulator's keypad does. */
  static DisplayAccess phone()
  {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  } // phone

  static void press(int key)
  {
    phone().keyPressed(key);
  } // press

  /** Waits until the phone has handled the keys and commands queued so far. */
  static void settle()
    throws Exception
  {
    boolean[] done = new boolean[1];

    Display.getDisplay(midlet).callSerially(() -> done[0] = true);
    waitFor(() -> done[0], 2000);
  } // settle

  /** Holds a key until the check holds. */
  static void hold(int key, Check check)
    throws Exception
  {
    press(key);
    waitFor(check, 8000);
    phone().keyReleased(key);
  } // hold

  static void type(int[] keys)
  {
    for (int a = 0; a < keys.length; a++)
    {
      press(keys[a]);
      phone().keyReleased(keys[a]);
    } // for
  } // type

  /** The colour the canvas paints at (x, y). */
  static int pixel(int x, int y)
  {
    Image image = Image.createImage(128, 128);
    int[] rgb = new int[1];

    canvas.paint(image.getGraphics());
    image.getRGB(rgb, 0, 1, x, y, 1, 1);

    return rgb[0] & 0xffffff;
  } // pixel

  /** The fields of a save, in saveGame's order. */
  static class State
  {
    int timeBonus = 7000, screen = 17, x = 48, y = 36, health = 5, lives = 5, jumping, falling, beenHit, hitting;
    boolean key, damaging;
    int score, direction = 1, prevX = 48, prevY = 36, prevS;
    byte[][] cells = new byte[0][];
    byte[][] monsters = new byte[0][];

    /** A new game's state, moved to another screen and x. */
    State(int screen, int x)
    {
      this.screen = screen;
      this.x = x;
    } // State

    State(byte[] data)
      throws Exception
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      timeBonus = in.readInt();
      screen = in.readByte();
      x = in.readInt();
      y = in.readInt();
      health = in.readByte();
      lives = in.readByte();
      jumping = in.readByte();
      falling = in.readByte();
      beenHit = in.readByte();
      hitting = in.readByte();
      key = in.readBoolean();
      damaging = in.readBoolean();
      score = in.readInt();
      direction = in.readByte();
      prevX = in.readInt();
      prevY = in.readInt();
      prevS = in.readInt();
      cells = new byte[in.readShort()][3];

      for (int a = 0; a < cells.length; a++) in.readFully(cells[a]);

      monsters = new byte[in.readShort()][7];

      for (int a = 0; a < monsters.length; a++) in.readFully(monsters[a]);
    } // State

    byte[] bytes()
      throws Exception
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      out.writeInt(timeBonus);
      out.writeByte(screen);
      out.writeInt(x);
      out.writeInt(y);
      out.writeByte(health);
      out.writeByte(lives);
      out.writeByte(jumping);
      out.writeByte(falling);
      out.writeByte(beenHit);
      out.writeByte(hitting);
      out.writeBoolean(key);
      out.writeBoolean(damaging);
      out.writeInt(score);
      out.writeByte(direction);
      out.writeInt(prevX);
      out.writeInt(prevY);
      out.writeInt(prevS);
      out.writeShort(cells.length);

      for (int a = 0; a < cells.length; a++) out.write(cells[a]);

      out.writeShort(monsters.length);

      for (int a = 0; a < monsters.length; a++) out.write(monsters[a]);

      return baos.toByteArray();
    } // bytes

    boolean has(int screen, int row, int column)
    {
      for (int a = 0; a < cells.length; a++)
      {
        if (cells[a][0] == screen && cells[a][1] == row && cells[a][2] == column) return true;
      } // for

      return false;
    } // has
  } // State
} // Phone
