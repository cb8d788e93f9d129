import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 12 in a phone of its own, since the MIDlet ends.
 */
public class ExitTest
  extends Phone
{
  @Test
  public void exitEndsTheMidlet()
    throws Exception
  {
    choose("Exit");
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
  } // exitEndsTheMidlet
} // ExitTest
