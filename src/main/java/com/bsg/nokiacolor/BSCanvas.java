package com.bsg.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

/**
 * The games' shared canvas: the commands a game hands on to its MIDlet, the pause flag, the
 * score, the texts from /lang, fonts, sound, vibration and random numbers.
 */
public abstract class BSCanvas
  extends FullCanvas
{
  public static final Command DISPLAY_CANVAS = new Command("Play", Command.SCREEN, 1);
  public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
  public static final Command GAME_ENDED = new Command("End", Command.SCREEN, 1);
  public static final int KEY_OPTIONS = KEY_SOFTKEY1;
  public boolean paused;
  protected int score;
  protected CommandListener commandListener;
  // langT holds the texts and langA their font numbers: 0 pause, 1 end story, 2 game over, 3 the
  // prompt after the story, 4 time bonus label, 5 score label, 6 scroll speed.
  protected String[] langT = new String[7];
  protected int[] langA = new int[7];
  private Random random = new Random();

  protected BSCanvas()
  {
    try
    {
      // One line per entry: the font number, a space, then the text.
      InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/lang"), "UTF-8");
      StringBuffer buffer = new StringBuffer();
      int c;

      while ((c = in.read()) != -1) buffer.append((char)c);

      in.close();

      String text = buffer.toString();
      int start = 0;

      for (int a = 0; a < langT.length; a++)
      {
        int end = text.indexOf('\n', start);
        int space = text.indexOf(' ', start);

        if (end < 0) end = text.length();

        langA[a] = Integer.parseInt(text.substring(start, space));
        langT[a] = text.substring(space + 1, end).trim();
        start = end + 1;
      } // for
    }
    catch (Exception e)
    {
      System.out.println("lang");
    } // try
  } // BSCanvas

  public void setCommandListener(CommandListener l)
  {
    // a full canvas takes no commands, so the listener is kept here
    commandListener = l;
  } // setCommandListener

  /**
   * The number adds MIDP's face, style and size constants, which don't overlap.
   */
  protected Font getFont(int number)
  {
    return Font.getFont(number & 0x60, number & 0x07, number & 0x18);
  } // getFont

  protected void vibrate(int frequency, int duration)
  {
    DeviceControl.startVibra(frequency, duration);
  } // vibrate

  protected void playSound(Object sound)
  {
    ((Sound)sound).play(1);
  } // playSound

  /**
   * Returns 0 to n - 1.
   */
  protected int getRandom(int n)
  {
    return (random.nextInt() >>> 1) % n;
  } // getRandom
} // BSCanvas
