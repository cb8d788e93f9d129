// Stand-in for the phone's Nokia UI full-screen canvas, which no registry serves: a MIDP Canvas
// in full-screen mode, so the game draws the whole screen and the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
  extends Canvas
{
  public static final int KEY_SOFTKEY1 = -6;
  public static final int KEY_SOFTKEY2 = -7;

  protected FullCanvas()
  {
    setFullScreenMode(true);
  } // FullCanvas
} // FullCanvas
