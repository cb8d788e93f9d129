/*
 * Runs the game's MIDlet, which builds one canvas in startApp and then switches the display
 * between a menu list, a loading form, alerts and that canvas. commandAction gets two kinds of
 * commands. Some come from the canvas through its listener: play, menu and game ended. Others come
 * from the menu: its selections and Back. The playing flag is shared state: commandAction sets it,
 * and showMenu reads it to offer Continue and Save Game. Saves go to record 1 of the "save" record
 * store as the bytes from canvas.saveGame.
 */
import com.bsg.nokiacolor.BSCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game: the menu, the loading gauge, and the saved game in the record store.
 */
public class GoldenWarrior6
  extends MIDlet
  implements CommandListener
{
  private Display display;
  private GoldenWarrior6Canvas canvas;
  private List menu;
  Command back = new Command("Back", Command.BACK, 1);
  // true from DISPLAY_CANVAS until GAME_ENDED
  private boolean playing = false;

  protected void startApp()
  {
    // startApp can run again after pauseApp, so setup happens only on the first call and a resume
    // keeps the game and the current screen.
    if (canvas == null)
    {
      display = Display.getDisplay(this);
      canvas = new GoldenWarrior6Canvas();
      canvas.setCommandListener(this);
      showMenu();
    } // if
  } // startApp

  protected void pauseApp()
  {
    // startApp doesn't clear this, so after a resume the game stays paused until Continue or a
    // load.
    canvas.paused = true;
  } // pauseApp

  protected void destroyApp(boolean unconditional)
  {
  } // destroyApp

  private void showMenu()
  {
    // A new list each time keeps the items in step with playing: three items (New Game, Load Game,
    // Exit) before a game, five during one; the menu field then names the shown list, which the
    // selection handler reads and alert returns to.
    menu = new List("Menu", List.IMPLICIT);

    if (playing == true) menu.append("Continue", null);

    menu.append("New Game", null);
    menu.append("Load Game", null);

    if (playing == true)
    {
      menu.append("Save Game", null);
      menu.addCommand(back);
    } // if

    menu.append("Exit", null);
    menu.setCommandListener(this);
    display.setCurrent(menu);
  } // showMenu

  public void commandAction(Command c, Displayable d)
  {
    // Commands are matched by identity, so the canvas must send BSCanvas's shared constants.
    if (c == BSCanvas.DISPLAY_CANVAS)
    {
      playing = true;
      display.setCurrent(canvas);
    }
    else
      if (c == BSCanvas.DISPLAY_MENU)
      {
        // Paused before leaving, so the game doesn't run on behind the menu.
        canvas.paused = true;
        showMenu();
      }
      else
        if (c == BSCanvas.GAME_ENDED)
        {
          // With playing false, the next menu drops Continue, Save Game and Back.
          playing = false;
          showMenu();
        }
        else
          if (c == back)
          {
            // the game stays paused, showing its pause text
            display.setCurrent(canvas);
          }
          else
            if (c == List.SELECT_COMMAND)
            {
              // The item's text picks the action, so these labels must match showMenu's; the only
              // one left unmatched, Exit, falls through to notifyDestroyed.
              String item = menu.getString(menu.getSelectedIndex());

              if (item.equals("Continue"))
              {
                canvas.paused = false;
                display.setCurrent(canvas);
              }
              else
                if (item.equals("New Game"))
                {
                  load(null);
                }
                else
                  if (item.equals("Load Game"))
                  {
                    try
                    {
                      // With false, opening fails when no store exists, and getRecord fails when
                      // record 1 is missing; either goes to the catch and its alert.
                      RecordStore rs = RecordStore.openRecordStore("save", false);
                      byte[] data = rs.getRecord(1);

                      rs.closeRecordStore();
                      load(data);
                    }
                    catch (Exception e)
                    {
                      alert("No saved game");
                    } // try
                  }
                  else
                    if (item.equals("Save Game"))
                    {
                      try
                      {
                        byte[] data = canvas.saveGame(null);
                        RecordStore rs = RecordStore.openRecordStore("save", true);

                        // The first addRecord in an empty store gets id 1, so the save always
                        // lives in record 1 and later saves overwrite it.
                        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
                        else rs.setRecord(1, data, 0, data.length);

                        rs.closeRecordStore();
                        alert("Game saved");
                      }
                      catch (Exception e)
                      {
                        alert("Not saved");
                      } // try
                    }
                    else notifyDestroyed();
            } // if
  } // commandAction

  private void alert(String text)
  {
    Alert alert = new Alert(null, text, null, AlertType.INFO);

    // After 2000 ms the alert gives way to the menu.
    alert.setTimeout(2000);
    display.setCurrent(alert, menu);
  } // alert

  /**
   * Shows the gauge while a new game (data null) or the saved one loads on its own thread; the
   * canvas hands on DISPLAY_CANVAS when it is ready.
   */
  private void load(final byte[] data)
  {
    // Non-interactive, ranging 0 to 100; the canvas is handed it to show progress.
    final Gauge gauge = new Gauge("Loading", false, 100, 0);
    Form form = new Form(null);

    form.append(gauge);
    display.setCurrent(form);
    // Unpausing before the thread starts means the new or loaded game runs once shown, even if the
    // menu had paused the old one.
    canvas.paused = false;

    // Loading runs off the UI thread, so the form can paint and commands are still handled
    // meanwhile.
    new Thread()
    {
      public void run()
      {
        if (data == null) canvas.startGame(0, gauge);
        else canvas.loadGame(data, gauge);
      } // run
    }.start();
  } // load
} // GoldenWarrior6
