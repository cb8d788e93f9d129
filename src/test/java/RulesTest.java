import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the jobs rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
  extends Phone
{
  @Test
  public void cheatsMatchTheLastFiveKeys()
  {
    GoldenWarrior6Canvas c = new GoldenWarrior6Canvas();
    int action = 0;

    for (int key : new int[] { Canvas.KEY_NUM9, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM0, Canvas.KEY_STAR }) action = c.getCheat(key);

    assertEquals(0, action);

    for (int key : new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_STAR }) assertEquals(-1, c.getCheat(key));
  } // cheatsMatchTheLastFiveKeys

  @Test
  public void theDoorOpensFromTheOtherSide()
    throws Exception
  {
    State s = new State(18, 48);

    s.direction = 0;
    s.key = true;
    play(s);
    hold(Canvas.KEY_NUM1, () -> !state().key);
    assertTrue(state().has(18, 3, 3));
    assertTrue(state().has(18, 4, 3));
  } // theDoorOpensFromTheOtherSide

  @Test
  public void knockbackStopsAtAWall()
    throws Exception
  {
    State s = new State(17, 24);

    s.monsters = new byte[][] { { 2, 32, 36, 0, 0, 3, 0 } };
    play(s);
    press(Canvas.KEY_NUM0);
    waitFor(() -> state().health == 4 && state().beenHit == 0, 3000);
    assertEquals(12, state().x);
    assertEquals(2, state().monsters[0][5]);
  } // knockbackStopsAtAWall

  @Test
  public void monstersMoveByTheirType()
    throws Exception
  {
    // screen 19: a wall on the right from x 108, a hole in the floor at x 96-107
    State s = new State(19, 0);

    s.monsters = new byte[][] { { 0, 88, 36, 1, 0, 1, 4 }, { 1, 88, 36, 1, 0, 1, 4 }, { 2, 76, 36, 1, 0, 1, 4 } };
    play(s);
    press(Canvas.KEY_NUM0);

    int[] most = new int[3];

    waitFor(() ->
    {
      State now = state();

      for (int a = 0; a < 3; a++) most[a] = Math.max(most[a], now.monsters[a][1]);

      return now.monsters[0][3] == 0 && now.monsters[1][3] == 0 && now.monsters[2][3] == 0;
    }, 5000);
    // the walker turns at the wall, the glaive flies through it, the last turns at the hole
    assertEquals(96, most[0]);
    assertTrue(most[1] > 108);
    assertEquals(84, most[2]);
  } // monstersMoveByTheirType

  @Test
  public void movingClimbingJumpingAndFalling()
    throws Exception
  {
    newGame();
    // the ledge's block stops the walk; the ladder climbs to its top and back down
    hold(Canvas.KEY_NUM4, () -> state().x == 12);
    hold(Canvas.KEY_NUM2, () -> state().y == 8);
    Thread.sleep(300);
    assertEquals(8, state().y);
    hold(Canvas.KEY_NUM8, () -> state().y == 36);

    // a jump off the ladder's column lands again
    play(new State(17, 48));
    hold(Canvas.KEY_NUM2, () -> state().jumping > 0);
    waitFor(() -> state().y == 36 && state().jumping == 0 && state().falling == 0, 3000);

    // falling through the hole on 19 enters 33 below
    play(new State(19, 96));
    press(Canvas.KEY_NUM0);
    waitFor(() -> state().screen == 33 && state().y == 36, 3000);
  } // movingClimbingJumpingAndFalling

  @Test
  public void aLostLifeRespawnsAtTheEntryWithTheScreensMonsters()
    throws Exception
  {
    State s = new State(17, 48);

    s.health = 1;
    s.prevX = 72;
    s.monsters = new byte[][] { { 2, 56, 36, 0, 0, 3, 0 } };
    play(s);
    press(Canvas.KEY_NUM0);
    waitFor(() -> state().lives == 4, 3000);
    s = state();
    assertEquals(72, s.x);
    assertEquals(5, s.health);
    assertEquals(0, s.beenHit);
    // screen 17's own walker, on its shelf
    assertEquals(1, s.monsters.length);
    assertEquals(0, s.monsters[0][2]);
  } // aLostLifeRespawnsAtTheEntryWithTheScreensMonsters

  @Test
  public void theSpriteSheetIsCutMirroredAndChecked()
  {
    GoldenWarrior6Canvas c = new GoldenWarrior6Canvas();
    // a 4x2 block with a two-colour palette and pixels 0 to 7
    byte[] sheet = { 0, 12, 0, 4, 0, 2, 0x43, 2, 0, 0, 0, 1, 1, 1, 0, 1, 2, 3, 4, 5, 6, 7 };
    byte[] cut = c.chopOutImage(sheet, 1, 0, 2, 2);

    assertArrayEquals(new byte[] { 0, 12, 0, 2, 0, 2, 0x43, 2, 0, 0, 0, 1, 1, 1, 1, 2, 5, 6 }, cut);
    GoldenWarrior6Canvas.transformImage(cut, new int[] { GoldenWarrior6Canvas.IMAGE_MIRROR });
    assertArrayEquals(new byte[] { 0, 12, 0, 2, 0, 2, 0x43, 2, 0, 0, 0, 1, 1, 1, 2, 1, 6, 5 }, cut);

    CRC32 crc = new CRC32();

    crc.update(sheet, 3, sheet.length - 3);
    assertEquals((int)crc.getValue(), c.crc(sheet, 3));
  } // theSpriteSheetIsCutMirroredAndChecked

  /** Runs last: the game stays on its end sequence. */
  @Test
  public void winningByBeatingTheBossAddsTheTimeBonus()
    throws Exception
  {
    State s = new State(33, 48);

    s.timeBonus = 5000;
    s.monsters = new byte[][] { { 3, 62, 36, 0, 0, 1, 0 } };
    play(s);
    hold(Canvas.KEY_NUM5, () -> state().score > 0);
    s = state();
    assertEquals(s.timeBonus, s.score);
    waitFor(() -> pixel(64, 64) == 0xffc864, 3000);
  } // winningByBeatingTheBossAddsTheTimeBonus
} // RulesTest
