/*
 * Runs a platform game played one screen at a time on a 120 by 84 back buffer: showNotify starts a
 * background thread that sleeps 100 ms between ticks, and key events only record the wanted move.
 * Each tick the thread calls UnifiedMethod with actions 2 to 7 in order (input, jumping and
 * falling, screen change, monster movement, combat, pickups), then repaints. The key handlers,
 * that thread and paint share the map, the player fields, ActiveMonsters and levelStatus;
 * levelStatus lists each map cell cleared by a gem, key or door, so that loadGame can rebuild the
 * map. Some sprites are cut from a packed sheet and turned into PNG bytes at run time, with their
 * own CRC and checksum code. GameOver steps through the end sequence: game over or level won, then
 * scrolling text, an end message and a score screen.
 */
import com.bsg.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GoldenWarrior6Canvas
  extends BSCanvas
{
  /**
   * Bit flag for transformImage; a transform value with this bit set reverses each pixel row.
   */
  public static final int IMAGE_MIRROR = 1;
  /**
   * Number of characters of the ending message shown at once; set once in showNotify.
   */
  private int TextDisplayLength;
  /**
   * Milliseconds between one-character scroll steps of the ending message.
   */
  private int TextSleepTimer;
  /**
   * Left edge of the score, health, lives and key group in the status bar; the group and the
   * Options label swap sides depending on which soft key opens the menu.
   */
  private int StatusBarOffset;
  /**
   * X of the 32-pixel Options label.
   */
  private int OptionsLocation;
  /**
   * Indexed [mode][abs(BeenHit)] by modifyForBeingHit, mode 0 when leaving by the left edge and 1
   * by the right; the eight entries cover knockback sizes 0 to 7.
   */
  private byte[][] HSOffset = 
    {
      new byte[] { 0, 1, -1, 2, -2, -1, 1, 0 },
      new byte[] { 0, -1, 1, 2, -2, 1, -1, 0 }
    };
  /**
   * Built on the first call to crc and kept afterwards.
   */
  private long[] crcTable;
  /**
   * Off-screen image holding the background and map tiles of the current screen; only
   * DrawBackGround redraws it.
   */
  private Image backbuffer;
  private Graphics backsurface;
  /**
   * Frames 0-1 face left and 2-3 are their mirrors facing right, used for walking; 6-7 are
   * climbing frames and 8-9 and 10-11 are attack frames facing left and right.
   */
  private Image[] Player;
  /**
   * Indexed [monster type][frame]: frames 0-1 move in direction 0, frames 2-3 in direction 1, and
   * frames 4-6 of types 0 to 2 are the dying frames.
   */
  private Image[][] MonsterGraphics;
  /**
   * Images for the codes in backimages and frontimages; the ending drops them to make room for the
   * finale image, and loadLevel loads them again.
   */
  private Image[] tileset;
  /**
   * Pictures for map cells, by index: door, gem, key and lava.
   */
  private Image[] statictileset;
  /**
   * Ten 3 by 8 digit images cut from the status bar strip.
   */
  private Image[] Numbers;
  private Image Options;
  private Image KeyGraphic;
  private Image endScreen;
  private Image heart;
  /**
   * Neighbour offsets left, right, up and down, used by TestForDoor.
   */
  private int[][] ScanDoor = {
                               new int[] { -1, 0},
                               new int[] { 1, 0},
                               new int[] { 0, -1},
                               new int[] { 0, 1},
                             };
  /**
   * Per screen, flat triplets of (tileset index, left, top) drawn into the back buffer under the
   * map cells.
   */
  private int[][] backimages;
  /**
   * Per screen, triplets in the same layout drawn over the player and monsters in every frame.
   */
  private int[][] frontimages;
  /**
   * map[screen][row][column] on a 10 by 7 grid of 12-pixel cells. After loading, negative codes
   * block movement (-1 solid, -2 door, -3 lava), 0 is empty, 2 can be climbed, 4 is a gem, 5 a key
   * and 7 wins the level.
   */
  private byte[][][] map;
  /**
   * movedirections[screen] holds the screen entered going up, down, left and right, in that index
   * order.
   */
  private byte[][] movedirections;
  /**
   * Per screen, flat triplets of (x, y, definition index) for the monsters that SetupMonsters
   * places.
   */
  private byte[][] monsterdata;
  /**
   * Computed once from the canvas size at construction; used to centre the ending images and
   * texts.
   */
  private int HalfWidth = getWidth() / 2;
  private int HalfHeight = getHeight() / 2;
  /**
   * Screen position of the back buffer's top-left, which centres it on the display.
   */
  private int OffsetX;
  private int OffsetY;
  /**
   * False until a key is pressed after showNotify or after a lost life; the game thread spins
   * until it becomes true, and paint clears the whole screen while it is false.
   */
  private volatile boolean FirstMove;
  private EnvironmentThread GameThread;
  /**
   * One 7-byte record per live or dying monster on the current screen: type, x, y, direction (0
   * left, 1 right), animation toggle, health and step size.
   */
  private Vector ActiveMonsters = new Vector();
  /**
   * Health bar colour, indexed by UserHealth from 0 to 5.
   */
  private int[] HealthColours = new int[] { 0, 0xff0000, 0xff0000, 0x0000ff, 0x00ff00, 0x00ff00};
  /**
   * Player's top-left inside the back buffer; the collision probes treat the sprite as 12 wide and
   * 24 tall.
   */
  private int UserX = 9;
  private int UserY = 9;
  private int UserHealth;
  private String ScoreString;
  /**
   * Respawn position, set on each screen change; losing a life returns the player here.
   */
  private int PrevUX;
  private int PrevUY;
  private int PrevS;
  /**
   * Move requested by the held key, -1 for none: 0 up, 1 right, 2 down, 3 left, 4 attack, 6 open a
   * door. Only key release clears it, so a held key repeats every tick.
   */
  private int KeyPressed = -1;
  /**
   * 0 faces left, 1 faces right.
   */
  private byte UserDirection = 0;
  private int UserScreen = 0;
  private boolean Ducking = false;
  /**
   * Pixels to rise on the next tick; a jump starts at 8 and counts down.
   */
  private int Jumping = 0;
  /**
   * Pixels to drop on the next tick; grows by 1 per tick up to 8.
   */
  private int Falling = 0;
  /**
   * Knockback speed in pixels per tick: -7 or 7 on contact, then shrinking toward 0.
   */
  private int BeenHit = 0;
  /**
   * Attack ticks left; a swing starts at 3.
   */
  private int Hitting = 0;
  /**
   * True until the current swing has damaged one monster.
   */
  private boolean DamagingHit = false;
  private boolean CarryingKey = false;
  private boolean Invulnerable;
  private int Lives;
  /**
   * Added to the score when the boss is killed; starts at 7000 and drops by 1 per game tick.
   */
  private int TimeBonus;
  private int UserFrame = 0;
  /**
   * 0 playing, 1 game over message, 2 level won (finale and scrolling text), 3 end message waiting
   * for a key, 4 score screen before the game ends.
   */
  private int GameOver = 0;
  /**
   * Start index of the visible part of the scrolling ending text; -1 before scrolling starts.
   */
  private int ScrollText;
  private boolean EndTextSetup = false;
  /**
   * Three-byte (screen, row, column) records of map cells cleared by pickups and doors; loadGame
   * replays them.
   */
  private Vector levelStatus;
  /**
   * Each entry is {{action}, key codes}, matched by getCheat.
   */
  private Vector cheatSequences = new Vector(5);
  /**
   * The most recent key codes pressed while paused, oldest first.
   */
  private Vector keyHistory = new Vector(5);
  private int maxKeyHistory = 5;
  /**
   * Sounds[0] plays when the ending starts, [1] on gem and key pickups and [2] when a dying
   * monster is removed; a non-null Sounds[0] also marks that loadGraphics has run.
   */
  private Object[] Sounds = new Object[3];

  /**
   * Registers the five key sequences that getCheat can match while paused; the first argument is
   * the action number that keyPressed acts on.
   */
  public GoldenWarrior6Canvas()
  {
    levelStatus = new Vector();

    addCheatSequence(0, new int[] { KEY_NUM2, KEY_NUM8, KEY_NUM5, KEY_NUM0, KEY_STAR });
    addCheatSequence(1, new int[] { KEY_NUM1, KEY_NUM6, KEY_NUM6, KEY_NUM7, KEY_NUM5 });
    addCheatSequence(2, new int[] { KEY_NUM4, KEY_NUM4, KEY_NUM6, KEY_NUM6, KEY_NUM5 });
    addCheatSequence(3, new int[] { KEY_STAR, KEY_POUND, KEY_NUM0, KEY_NUM4, KEY_NUM3 });
    addCheatSequence(4, new int[] { KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM1, KEY_NUM9 });
  }

  /**
   * Loads the sounds and every sprite image except the tileset. Monster types 1 to 3 and the first
   * four player frames are cut from one packed sheet, and each cut is also mirrored for the other
   * direction; the other images come from separate PNG files. A failure only prints a message, and
   * the images after that point stay unloaded.
   */
  public void loadGraphics()
  {
    // Sounds[0] is assigned first, so a second call returns at once.
    if (Sounds[0] != null) return;

    try
    {
      Sounds[0] = new Sound(loadSound("/sound2.snd"), Sound.FORMAT_TONE);
      Sounds[1] = new Sound(loadSound("/sounda.snd"), Sound.FORMAT_TONE);
      Sounds[2] = new Sound(loadSound("/scream.snd"), Sound.FORMAT_TONE);

      Player = new Image[12];
      MonsterGraphics = new Image[][] { new Image[7], new Image[7], new Image[7], new Image[4]};
      statictileset = new Image[4];

      for (int a = 0; a < statictileset.length; a++)
      {
        statictileset[a] = Image.createImage("/e" + a + ".png");
      } // for

      for (int a = 0; a < MonsterGraphics.length; a++)
      {
        // Type 0 has all seven frames as files; the other types only have frames 4 to 6 as files,
        // because frames 0 to 3 come from the sheet below.
        int startFrame = 4;

        if (a == 0) startFrame = 0;

        for (int b = startFrame; b < MonsterGraphics[a].length; b++)
        {
          MonsterGraphics[a][b] = Image.createImage("/m" + a + b + ".png");
        } // for
      } // for

      // finally the big sprite sheet of the player and monsters

      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/Monsters.bsi"));
      // The sheet resource starts with its byte length, which sizes the buffer.
      byte[] buffer = new byte[dis.readInt()];

      dis.readFully(buffer);
      dis.close();

      byte[] image;

      for (int a = 1; a < MonsterGraphics.length; a++)
      {
        // create a 12x24 of a monster, then a new 12x24 which is the same but mirrored

        for (int b = 0; b < 2; b++)
        {
          // Monster type a starts at x = (a - 1) * 24 with two 12-pixel frames side by side, so
          // type 2's second frame starts at x = 36; the mirror of frame b becomes frame b + 2.
          image = chopOutImage(buffer, ((a-1) * 24) + (b * 12), 0, 12, 24);
          MonsterGraphics[a][b] = createPNG(image);
          // Mirroring rewrites image in place, which is why the unmirrored PNG is built first.
          transformImage(image, new int[] { IMAGE_MIRROR });
          MonsterGraphics[a][b + 2] = createPNG(image);
        } // for
      } // for

      for (int a = 0; a < 2; a++)
      {
        // The two player frames follow the three monster types, at x = 72 and x = 84.
        image = chopOutImage(buffer, (a * 12) + 72, 0, 12, 24);
        Player[a] = createPNG(image);

        transformImage(image, new int[] { IMAGE_MIRROR });
        Player[a + 2] = createPNG(image);
      } // for

      for (int a = 4; a < 12; a++)
      {
        Player[a] = Image.createImage("/c" + a + ".png");
      } // for

      // The status bar strip holds the digits 0 to 9, 3 pixels each, from x = 0 and the Options
      // label from x = 30; each piece is copied by drawing the strip at a negative offset into a
      // small image.
      Image statusBar = Image.createImage("/StatusBar.png");

      Options = Image.createImage(32, 8);
      Options.getGraphics().drawImage(statusBar, -30, 0, Graphics.LEFT | Graphics.TOP);

      Numbers = new Image[10];

      for (int a = 0; a < 10; a++)
      {
        Numbers[a] = Image.createImage(3, 8);
        // Digit a starts at x = a * 3, so 7 starts at x = 21.
        Numbers[a].getGraphics().drawImage(statusBar, -(a * 3), 0, Graphics.LEFT | Graphics.TOP);
      } // for

      KeyGraphic = Image.createImage("/key-icon.png");
      heart = Image.createImage("/heart.png");
    }
    catch (Exception e)
    {
      System.out.println("error");
    } // try
  } // loadGraphics

  /**
   * Cuts a w by h rectangle at (x, y) out of a packed image. Bytes 0-1 give the header size less
   * 2, bytes 2-3 the width and 4-5 the height, and one byte per pixel follows, row by row. The
   * whole header is copied, then its size fields are overwritten with w and h.
   */
  public byte[] chopOutImage(byte[] src, int x, int y, int w, int h)
  {
    // colpos, where the pixels start, comes from bytes 0 and 1, with 2 added to the low byte.
    int colpos = (src[0] & 0xff) << 8;
    colpos |= ((src[1] & 0xff)) + 2;
    byte[] temp = new byte[colpos + (w * h)];
    System.arraycopy(src, 0, temp, 0, colpos);

    temp[2] = (byte)((w >> 8) & 0xff);
    temp[3] = (byte)(w & 0xff);
    temp[4] = (byte)((h >> 8) & 0xff);
    temp[5] = (byte)(h & 0xff);

    int srcwidth = ((src[2] & 0xff) << 8) | (src[3] & 0xff);

    for (int a = 0; a < h; a++)
    {
      for (int b = 0; b < w; b++)
      {
        // Row a of the cut reads source row y + a from column x; with srcwidth 96, x 72 and y 0,
        // row 1 starts at colpos + 96 + 72.
        temp[colpos + (a * w) + b] = src[colpos + ((y + a) * srcwidth) + x + b];
      } // for
    } // for

    return temp;
  } // chopOutImage

  /**
   * Wraps a packed image in PNG bytes and decodes them with Image.createImage. The stream holds
   * the signature and a first chunk with width, height and five format bytes. A chunk of bsi[7]
   * three-byte entries copied from bsi[8] follows, and an optional chunk with one zero data byte
   * when bit 7 of bsi[6] is set. Then comes one data chunk with a zlib stream of a single
   * uncompressed block, and a fixed closing chunk. Each CRC covers its chunk's type and data; pos
   * tracks where the current chunk's type starts.
   */
  private Image createPNG(byte[] bsi)
    throws Exception
  {
    byte[] png = null;
    int width = ((bsi[2] & 0xff) << 8) | (bsi[3] & 0xff);
    int height = ((bsi[4] & 0xff) << 8) | (bsi[5] & 0xff);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    dos.write(new byte[] { -119, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52 });
    dos.writeInt(width);
    dos.writeInt(height);
    // The two bytes after width and height come from bits 3-6 and bits 0-2 of bsi[6], followed by
    // three zeros.
    dos.write(new byte[] { (byte)(((bsi[6] >> 0x03) & 0x0f)), (byte)(bsi[6] & 0x07), 0x00, 0x00, 0x00 });

    // 12 skips the 8-byte signature and the 4-byte length, so the CRC covers the first chunk's
    // type and data.
    int pos = 12;

    dos.writeInt(crc(baos.toByteArray(), pos));

    // palette

    pos += 25;

    // Before this, pos moves by 25 (type 4, data 13, CRC 4 and the next length 4), so the next
    // type starts at 37.
    dos.writeInt(bsi[7] * 3);
    dos.write(new byte[] { 0x50, 0x4c, 0x54, 0x45 });
    dos.write(bsi, 8, bsi[7] * 3);
    dos.writeInt(crc(baos.toByteArray(), pos));
    // Moves past type, entries, CRC and the next length: 4 + 3n + 4 + 4 = 12 + 3n.
    pos += (12 + (bsi[7] * 3));

    // Pixel bytes follow the 8 header bytes and the three-byte entries.
    int index = 8 + (bsi[7] * 3);

    if ((bsi[6] & 0x80) > 0)
    {
      dos.writeInt(1);
      dos.write(new byte[] { 116, 82, 78, 83 });
      dos.writeByte(0);

      dos.writeInt(crc(baos.toByteArray(), pos));
      // A one-byte chunk: type 4, data 1, CRC 4 and the next length 4.
      pos += 13;
    } // if

    // Each row gets a leading zero byte, so the raw data is width * height plus height bytes; 12
    // by 24 gives 288 + 24 = 312.
    int zlength = (width * height);

    zlength += (zlength / width);

    // Seven bytes go before the data (two zlib header bytes, the block header byte, and the length
    // with its ones' complement), and four go after it for the Adler-32 sum.
    byte[] zlib = new byte[zlength + 11];

    zlib[0] = 0x78;
    zlib[1] = -38;
    // 1 marks the final block, stored without compression.
    zlib[2] = 1;

    // Block length, low byte first, followed by its ones' complement.
    zlib[3] = (byte)(zlength & 0xff);
    zlib[4] = (byte)((zlength >> 8) & 0xff);
    zlib[5] = (byte)((zlength ^ 0xff) & 0xff);
    zlib[6] = (byte)(((zlength >> 8) ^ 0xff) & 0xff);

    for (int a = 0; a < height; a++)
    {
      // Row a lands just after its zero byte, at 7 + a * (width + 1); the zero byte is left as
      // allocated.
      System.arraycopy(bsi, index + (a * width), zlib, 8 + (a * (width + 1)), width);
    } // for

    // adler-32

    int adA = 1;
    int adB = 0;

    // The sum covers only the raw data, from index 7 up to the four sum bytes.
    for (int a = 7; a < zlib.length - 4; a++)
    {
      adA += (zlib[a] & 0xff);
      adA %= 65521;
      adB += adA;
      adB %= 65521;
    } // for

    int adler = ((adB << 16) + adA);

    // Stored high byte first, unlike the block length.
    zlib[zlib.length - 4] = (byte)((adler >> 0x18) & 0xff);
    zlib[zlib.length - 3] = (byte)((adler >> 0x10) & 0xff);
    zlib[zlib.length - 2] = (byte)((adler >> 0x08) & 0xff);
    zlib[zlib.length - 1] = (byte)(adler & 0xff);

    dos.writeInt(zlib.length);
    dos.write(new byte[] { 0x49, 0x44, 0x41, 0x54 });
    dos.write(zlib);

    // CRC over the data chunk's type and contents.
    dos.writeInt(crc(baos.toByteArray(), pos));

    // end

    dos.write(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte)0xae, 0x42, 0x60, (byte)0x82 });
    png = baos.toByteArray();
    dos.close();

    return Image.createImage(png, 0, png.length);
  } // createPNG

  /**
   * Table-driven CRC-32 with the reflected polynomial 0xedb88320 over source from startPos to its
   * end, which the PNG chunks need; the long result is cut to its low 32 bits.
   */
  public int crc(byte[] source, int startPos)
  {
    long crc = 0;

    if (crcTable == null)
    {
      crcTable = new long[256];

      for (int a = 0; a < 256; a++)
      {
        crc = a;

        for (int b = 0; b < 8; b++)
        {
          if ((crc & 0x00000001L) == 1)
          {
            crc = 0xedb88320L ^ (crc >> 1);
          }
          else crc >>= 1;
        } // for

        crcTable[a] = crc;
      } // for
    } // if

    crc = 0xffffffffL;

    for (int a = startPos; a < source.length; a++)
    {
      // XOR with the sign-extended byte changes only high bits, and the mask drops them before the
      // table lookup.
      crc = crcTable[(int)((crc ^ source[a]) & 0xffL)] ^ (crc >> 8);
    } // for

    crc ^= 0xffffffffL;

    return (int)crc;
  } // crc

  /**
   * Applies each transform in order to a packed image's pixels in place, then rewrites the size
   * fields with the same width and height. With null transforms only the size fields are
   * rewritten. Mirroring reverses every row: with width 12, column 0 takes the pixel from column
   * 11.
   */
  public static void transformImage(byte[] source, int[] transforms)
  {
    int colpos = ((source[0] & 0xff) << 8) | ((source[1] & 0xff)) + 2;
    int width = ((source[2] & 0xff) << 8) | (source[3] & 0xff);
    int height = ((source[4] & 0xff) << 8) | (source[5] & 0xff);

    if (transforms != null)
    {
      byte[] temp = new byte[width * height];

      // apply each transform into temp; every result but the last is copied back
      // to the source straight away, the last one is copied after the loop

      for (int a = 0; a < transforms.length; a++)
      {
        int width2 = width - 1;

        if ((transforms[a] & IMAGE_MIRROR) == IMAGE_MIRROR)
        {
          for (int b = 0; b < height; b++)
          {
            for (int c = 0; c < width; c++)
            {
              temp[(b * width) + c] = source[colpos + ((b * width) + (width2 - c))];
            } // for
          } // for
        } // if

        if (a < transforms.length - 1) System.arraycopy(temp, 0, source, colpos, temp.length);
      } // for

      System.arraycopy(temp, 0, source, colpos, temp.length);
    } // if

    source[2] = (byte)((width >> 8) & 0xff);
    source[3] = (byte)(width & 0xff);
    source[4] = (byte)((height >> 8) & 0xff);
    source[5] = (byte)(height & 0xff);
  } // transformImage

  /**
   * Reads a resource that starts with a two-byte length followed by that many bytes; any error
   * prints a message and returns null.
   */
  public byte[] loadSound(String path)
  {
    byte[] data = null;

    try
    {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));

      data = new byte[dis.readShort()];

      for (int a = 0; a < data.length; a++)
      {
        data[a] = dis.readByte();
      } // for

      dis.close();
    }
    catch (Exception e)
    {
      System.out.println("problem");
      return null;
    } // try

    return data;
  } // loadSound

  /**
   * The action number is wrapped in a one-element array and stored next to the key codes.
   */
  public void addCheatSequence(int action, int[] keyCodes)
  {
    cheatSequences.addElement(new int[][] { new int[] { action }, keyCodes });
  } // addCheatSequence

  /**
   * Appends keyCode to the history and returns the action of the first sequence that equals the
   * oldest keys in it, or -1; a match clears the history. Afterwards the oldest key is dropped if
   * the history holds five or more, so at most four keys stay between calls and five are checked.
   * Keys 2, 8, 5, 0 and then * match sequence 0.
   */
  protected int getCheat(int keyCode)
  {
    int action = -1;

    keyHistory.addElement(new Integer(keyCode));

    Integer[] keys = new Integer[keyHistory.size()];

    keyHistory.copyInto(keys);

    for (int a = 0; a < cheatSequences.size(); a++)
    {
      int[][] data = (int[][])cheatSequences.elementAt(a);
  
      // Only sequences no longer than the history are compared, starting at its oldest entry.
      if (data[1].length <= keys.length)
      {
        action = data[0][0];
  
        for (int b = 0; b < data[1].length; b++)
        {
          if (data[1][b] != keys[b].intValue()) action = -1;
        } // for
  
        if (action != -1)
        {
          keyHistory.removeAllElements();
          // Ends the loop once a sequence matches.
          a = cheatSequences.size();
        } // if
      } // if
    } // for

    // here to ensure the keyHistory remains within the maximum size

    if (keyHistory.size() >= maxKeyHistory) keyHistory.removeElementAt(0);

    return action;
  } // getCheat

  /**
   * Reads the level resource into the per-screen arrays: a screen count, then for each screen an
   * int that is skipped, four exit bytes and 7 rows of 10 cell bytes. Then come the back image,
   * front image and monster lists, each a short count followed by triplets. The gauge shows
   * progress by screen, and exceptions are swallowed, keeping whatever was read.
   */
  private void loadLevel(Gauge gauge)
  {
    loadGraphics();

    try
    {
      endScreen = null;

      // endScreen is dropped first so its memory can be reclaimed before the tiles load.
      System.gc();

      // The tileset is kept between loads and is only loaded again after the ending has nulled it.
      if (tileset == null)
      {
        tileset = new Image[19];

        for (int a = 0; a < tileset.length; a++)
        {
          tileset[a] = Image.createImage("/" + a + ".png");
        } // for
      } // if

      GameOver = 0;

      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/level"));
      int mapNum = dis.readInt();

      map = new byte[mapNum][7][10];
      backimages = new int[mapNum][];
      frontimages = new int[mapNum][];
      movedirections = new byte[mapNum][4];
      monsterdata = new byte[mapNum][];

      for (int a = 0; a < mapNum; a++)
      {
        // Screen 10 of 40 shows 25.
        gauge.setValue(a * 100 / mapNum);

        dis.readInt();

        for (int b = 0; b < 4; b++)
        {
          movedirections[a][b] = dis.readByte();
        } // for

        for (int b = 0; b < 7; b++)
        {
          for (int c = 0; c < 10; c++)
          {
            map[a][b][c] = dis.readByte();

            // remap the stored tile codes: 1 -> solid, 3 -> door, 6 -> lava

            if (map[a][b][c] == 1)
            {
              map[a][b][c] = -1;
            }
            else
              if (map[a][b][c] == 3)
              {
                map[a][b][c] = -2;
              }
              else
                if (map[a][b][c] == 6)
                {
                  map[a][b][c] = -3;
                } // if
          } // for
        } // for

        short count = dis.readShort();

        backimages[a] = new int[count * 3];

        for (int b = 0; b < count; b++)
        {
          short left = dis.readShort();
          short top = dis.readShort();
          short image = dis.readShort();

          // Stored as (image, left, top), although the file gives left, top, image.
          backimages[a][(b * 3)] = image;
          backimages[a][(b * 3) + 1] = left;
          backimages[a][(b * 3) + 2] = top;
        } // for

        count = dis.readShort();
        frontimages[a] = new int[count * 3];

        for (int b = 0; b < count; b++)
        {
          // Front images come in the same file order and are stored in the same layout.
          frontimages[a][(b * 3) + 1] = dis.readShort();
          frontimages[a][(b * 3) + 2] = dis.readShort();
          frontimages[a][(b * 3)] = dis.readShort();
        } // for

        count = dis.readShort();
        monsterdata[a] = new byte[count * 3];

        for (int b = 0; b < count; b++)
        {
          monsterdata[a][(b * 3)] = dis.readByte();
          monsterdata[a][(b * 3) + 1] = dis.readByte();
          monsterdata[a][(b * 3) + 2] = dis.readByte();
        } // for
      } // for

      dis.close();
    }
    catch (Exception e)
    {
    } // try
  } // loadLevel

  /**
   * Resets the player, lives, score and time bonus, and reloads the level so every cleared cell
   * returns. It then draws the first screen and places its monsters before telling the listener to
   * show the canvas. The back buffer is created once and centred: a 128 by 128 display gives
   * OffsetX 4 and OffsetY 22.
   */
  public void startGame(int startLevel, Gauge gauge)
  {
    System.gc();

    if (backbuffer == null)
    {
      backbuffer = Image.createImage(120, 84);
      backsurface = backbuffer.getGraphics();

      OffsetX = (getWidth() - backbuffer.getWidth()) / 2;
      OffsetY = (getHeight() - backbuffer.getHeight()) / 2;
    } // if

    UserDirection = 0;
    Jumping = 0;
    Falling = 0;
    BeenHit = 0;
    Hitting = 0;
    UserFrame = 0;

    levelStatus.removeAllElements();

    Lives = 5;
    UserX = 48;
    UserY = 36;
    PrevUX = 72;
    PrevUY = 36;
    Invulnerable = false;
    ScrollText = -1;
    GameOver = 0;

    UserDirection = 1;
    UserFrame = 2;

    // The game starts on screen 17, facing right at (48, 36).
    UserScreen = 17;
    score = 0;
    TimeBonus = 7000;
    // loadLevel must run before DrawBackGround and SetupMonsters, which read map, backimages and
    // monsterdata.
    loadLevel(gauge);
    UserHealth = 5;

    CarryingKey = false;
    DamagingHit = false;
    // Score 0 shows as 0000.
    ScoreString = ExtendString("" + score, 4);

    DrawBackGround();
    SetupMonsters();

    commandListener.commandAction(DISPLAY_CANVAS, this);
  } // startGame

  public void nextLevel(Gauge gauge)
  {
  } // nextLevel

  /**
   * Writes the player state, then the cleared cells and the monster records, in exactly the order
   * loadGame reads them; values written with writeByte keep only their low eight bits. Returns
   * null if writing throws.
   */
  public byte[] saveGame(Gauge gauge)
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeInt(TimeBonus);
      dos.writeByte(UserScreen);
      dos.writeInt(UserX);
      dos.writeInt(UserY);
      dos.writeByte(UserHealth);
      dos.writeByte(Lives);
      dos.writeByte(Jumping);
      dos.writeByte(Falling);
      dos.writeByte(BeenHit);
      dos.writeByte(Hitting);
      dos.writeBoolean(CarryingKey);
      dos.writeBoolean(DamagingHit);
      dos.writeInt(score);
      dos.writeByte(UserDirection);
      dos.writeInt(PrevUX);
      dos.writeInt(PrevUY);
      dos.writeInt(PrevS);

      // Each levelStatus entry adds 3 bytes and each monster 7, with no per-entry lengths, so the
      // reader depends on these sizes.
      dos.writeShort(levelStatus.size());

      for (int a = 0; a < levelStatus.size(); a++)
      {
        dos.write((byte[])levelStatus.elementAt(a));
      } // for

      dos.writeShort(ActiveMonsters.size());

      for (int a = 0; a < ActiveMonsters.size(); a++)
      {
        dos.write((byte[])ActiveMonsters.elementAt(a));
      } // for

      baos.flush();
      baos.close();

      return baos.toByteArray();
    }
    catch (Exception e)
    {
    } // try

    return null;
  } // saveGame

  /**
   * Restores a game written by saveGame. It reloads the unchanged level, clears each recorded cell
   * in map again and restores the saved monster records instead of calling SetupMonsters, so
   * damaged monsters keep their health and removed ones stay gone. Errors are swallowed and the
   * canvas is shown anyway.
   */
  public void loadGame(byte[] data, Gauge gauge)
  {
    System.gc();

    if (backbuffer == null)
    {
      backbuffer = Image.createImage(120, 84);
      backsurface = backbuffer.getGraphics();

      OffsetX = (getWidth() - backbuffer.getWidth()) / 2;
      OffsetY = (getHeight() - backbuffer.getHeight()) / 2;
    } // if

    levelStatus.removeAllElements();
    ActiveMonsters.removeAllElements();
    Invulnerable = false;
    ScrollText = -1;
    loadLevel(gauge);

    try
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      TimeBonus = dis.readInt();
      UserScreen = dis.readByte();
      UserX = dis.readInt();
      UserY = dis.readInt();
      UserHealth = dis.readByte();
      Lives = dis.readByte();
      Jumping = dis.readByte();
      Falling = dis.readByte();
      BeenHit = dis.readByte();
      Hitting = dis.readByte();
      CarryingKey = dis.readBoolean();
      DamagingHit = dis.readBoolean();
      score = dis.readInt();
      UserDirection = dis.readByte();
      PrevUX = dis.readInt();
      PrevUY = dis.readInt();
      PrevS = dis.readInt();

      ScoreString = ExtendString("" + score, 4);

      short count = dis.readShort();

      for (int a = 0; a < count; a++)
      {
        byte[] temp = new byte[3];

        dis.read(temp, 0, 3);
        levelStatus.addElement(temp);
        // temp holds screen, row and column of a cell to clear again.
        map[temp[0]][temp[1]][temp[2]] = 0;
      } // for

      count = dis.readShort();

      for (int a = 0; a < count; a++)
      {
        byte[] temp = new byte[7];

        dis.read(temp, 0, 7);
        ActiveMonsters.addElement(temp);
      } // for

      // Drawn only after all state is read, since it uses UserScreen and the restored map.
      DrawBackGround();
      dis.close();
    }
    catch (Exception e)
    {
    } // try

    commandListener.commandAction(DISPLAY_CANVAS, this);
  } // loadGame

  /**
   * Puts the Options label on the side of the soft key that opens the menu and the score group on
   * the other side; a width of 128 with the menu on the left soft key puts the group at x = 67.
   * The ending text is set up once: TextSleepTimer comes from langT[6] read as characters per
   * second, and TextDisplayLength is one and a half screen widths of spaces. FirstMove is reset so
   * the restarted thread waits for a key.
   */
  protected void showNotify()
  {
    if (KEY_OPTIONS == KEY_SOFTKEY1)
    {
      StatusBarOffset = getWidth() - 61;
      OptionsLocation = 0;
    }
    else
      if (KEY_OPTIONS == KEY_SOFTKEY2)
      {
        StatusBarOffset = 0;
        OptionsLocation = getWidth() - 32;
      } // if

    if (EndTextSetup == false)
    {
      TextSleepTimer = 1000 / Integer.parseInt(langT[6]);

      Font f = getFont(langA[1]);

      TextDisplayLength = ((getWidth() / f.stringWidth(" ")) * 3) / 2;

      int spaces = (getWidth() / 2) / f.stringWidth(" ");

      // Pads the message with half a screen of spaces on both sides so it scrolls in from blank
      // and out to blank: 128 pixels and a 4-pixel space give 16 spaces each side and a
      // 48-character window.
      for (int a = 0; a < spaces; a++) langT[1] = " " + langT[1] + " ";

      EndTextSetup = true;
      System.gc();
    } // if

    FirstMove = false;

    // A new thread starts only if none exists or the last one has been told to stop.
    if (GameThread == null || GameThread.DieNow == true) GameThread = new EnvironmentThread(this);
  } // showNotify

  /**
   * Stops the game thread while the canvas is hidden; showNotify starts a new one.
   */
  protected void hideNotify()
  {
    if (GameThread != null) GameThread.DieNow = true;
  } // hideNotify

  /**
   * What a key does depends on GameOver. Keys are ignored during the game over message and the
   * score screen; in state 2 they start the ending scroll early, and in state 3 they move on to
   * the score screen. While paused, keys go to the cheat matcher; otherwise the key becomes a
   * KeyPressed code that the game thread acts on each tick.
   */
  protected void keyPressed(int keyCode)
  {
    if (GameOver == 1 || GameOver == 4)
      return;

    if (GameOver == 2)
    {
      // Starts the scroll thread without waiting out the finale delay; once scrolling has begun,
      // keys do nothing.
      if (ScrollText < 0) UnifiedMethod(10, null);

      return;
    } // if

    if (GameOver == 3)
    {
      UnifiedMethod(102, null);
      return;
    } // if

    if (keyCode == KEY_OPTIONS)
    {
      commandListener.commandAction(BSCanvas.DISPLAY_MENU, this);

      return;
    } // if

    // test for the cheat sequence and if found, perform the action

    if (paused == true)
    {
      // test the cheat code

      int cheat = getCheat(keyCode);

      // Cheat 0 gives nine lives, 1 full health and 3 the key; 4 moves the player to screen 33 at
      // (60, 12) and makes that the respawn point.
      if (cheat == 0) Lives = 9;
      else
        if (cheat == 1) UserHealth = 5;
        else
          if (cheat == 3) CarryingKey = true;
          else
            if (cheat == 4)
            {
              UserX = 60;
              UserY = 12;
              PrevUX = 60;
              PrevUY = 12;
              UserScreen = 33;
              DrawBackGround();
              SetupMonsters();
            } // if

      // Repaints so cheat changes show on the paused screen.
      UnifiedMethod(-1, null);

      return;
    } // if

    // The first move key ends the thread's wait and stops paint from blanking the screen.
    FirstMove = true;

    // some phones only have a number-like pad

    int gameAction = getGameAction(keyCode);

    // No new move during knockback or a swing; KeyPressed keeps its old value.
    if (BeenHit != 0 || Hitting != 0)
      return;

    if (gameAction == Canvas.LEFT || keyCode == KEY_NUM4)
    {
      KeyPressed = 3;
    }
    else
      if (gameAction == Canvas.RIGHT || keyCode == KEY_NUM6)
      {
        KeyPressed = 1;
      }
      else
        if (gameAction == Canvas.UP || keyCode == KEY_NUM2)
        {
          KeyPressed = 0;
        }
        else
          if (gameAction == Canvas.DOWN || keyCode == KEY_NUM8)
          {
            KeyPressed = 2;
          }
          else
            if (gameAction == Canvas.FIRE || keyCode == KEY_NUM5)
            {
              KeyPressed = 4;
            }
            else
              if (keyCode == KEY_NUM1)
              {
                KeyPressed = 6; // use the key on an adjacent door
              } // if

  } // keyPressed

  /**
   * Any release stops the held move.
   */
  protected void keyReleased(int keyCode)
  {
    KeyPressed = -1;
  } // keyReleased

  /**
   * Single synchronized entry point for game updates, so calls from the key handlers and from the
   * game thread never overlap; action selects the work. The thread runs actions 2 to 7 as one tick
   * in that order. -1 repaints, 10 starts a thread for the ending text if the current one has
   * stopped, 101 reports that the game ended and 102 moves from the end message to the score
   * screen with a new thread.
   */
  public synchronized void UnifiedMethod(int action, Object parameters)
  {
    if (action == 10)
    {
      if (GameThread.DieNow == true) GameThread = new EnvironmentThread(this);
    }
    else
      if (action == -1)
      {
        repaint();
      }
      else
        if (action == 2)
        {
          // Opening a door needs the key, the player aligned to a cell and a door cell directly
          // left or right; that door cell and every door cell connected to it are cleared and
          // recorded.
          if (KeyPressed == 6)
          {
            if (CarryingKey == true)
            {
              if (UserX % 12 == 0 && UserY % 12 == 0)
              {
                int i = UserY / 12;
                int j = UserX / 12;

                // i and j give the player's top cell, and only that row is checked for a door.
                if (TestGrid(j - 1, i) == -2 || TestGrid(j + 1, i) == -2)
                {
                  Vector positions = new Vector();
                  int door = j;

                  if (TestGrid(j - 1, i) == -2)
                  {
                    positions.addElement(new int[] { j - 1, i });
                    door--;
                  }
                  else
                  {
                    positions.addElement(new int[] { j + 1, i });
                    door++;
                  } // if

                  // Searching from the found door cell gathers the rest of the door, for example a
                  // door three cells tall in one column.
                  TestForDoor(door, i, -1, -1, positions);

                  for (int a = 0; a < positions.size(); a++)
                  {
                    int[] pos = (int[])positions.elementAt(a);

                    map[UserScreen][pos[1]][pos[0]] = 0;
                    levelStatus.addElement(new byte[] { (byte)UserScreen, (byte)pos[1], (byte)pos[0] });
                  } // for

                  vibrate(50, 500);
                  DrawBackGround();
                  CarryingKey = false;
                } // if
              } // if
            } // if
          }
          else
            if (KeyPressed == 4)
            {
              if (Hitting == 0)
              {
                // A swing lasts three ticks and can damage one monster.
                Hitting = 3;
                DamagingHit = true;
              } // if
            }
            else
              if (KeyPressed == 1)
              {
                // Moves 4 pixels and steps back if the top, middle or bottom of the right edge
                // enters a blocking cell; frames alternate between 2 and 3.
                UserX += 4;
                UserDirection = 1;

                if (UserFrame == 2) UserFrame = 3;
                else UserFrame = 2;

                if (TestTR(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0 || TestMR(UserX, UserY) < 0) UserX -= 4;
              }
              else
                if (KeyPressed == 3)
                {
                  // Same as the right move, mirrored, with frames alternating between 0 and 1.
                  UserX -= 4;
                  UserDirection = 0;

                  if (UserFrame == 0) UserFrame = 1;
                  else UserFrame = 0;

                  if (TestTL(UserX, UserY) < 0 || TestBL(UserX, UserY) < 0 || TestML(UserX, UserY) < 0) UserX += 4;
                }
                else
                  if (KeyPressed == 0)
                  {
                    // If any corner touches a climbable cell, the player climbs instead of
                    // jumping.
                    if (TestTL(UserX, UserY) == 2 || TestTR(UserX, UserY) == 2 || TestBL(UserX, UserY) == 2 || TestBR(UserX, UserY) == 2)
                    {
                      Falling = 0;
                      Jumping = 0;

                      // Stops at the top of a climbable column once the cell at the head is empty;
                      // when aligned only the left column is checked, otherwise both columns.
                      if (UserX % 12 == 0)
                      {
                        if (TestTL(UserX, UserY) == 0 && UserY >= 0) return;
                      }
                      else
                      {
                        if (TestTL(UserX, UserY) == 0 && TestTR(UserX, UserY) == 0 && UserY >= 0) return;
                      } // if

                      UserY -= 4;

                      if (TestTL(UserX, UserY) < 0 || TestTR(UserX, UserY) < 0 || TestBL(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0) UserY += 4;

                      // alternate the climbing frames
                      if (UserFrame == 6) UserFrame = 7;
                      else UserFrame = 6;

                      // round Y down to a multiple of 4

                      LockToGrid();

                      return;
                    }
                    else
                      if (Falling == 0 && Jumping == 0)
                      {
                        // A jump needs no fall or jump in progress and a key pressed since the
                        // thread started; KeyPressed is cleared so one press gives one jump.
                        if (FirstMove == true)
                        {
                          KeyPressed = -1;
                          Jumping = 8;
                        } // if
                      } // if
                    // end of this method for players movement triggering
                  }
                  else
                    if (KeyPressed == 2)
                    {
                      // Climbing down also works when the climbable cell is just below the feet.
                      if (TestTL(UserX, UserY) == 2 || TestTR(UserX, UserY) == 2 || TestBL(UserX, UserY) == 2 || TestBR(UserX, UserY) == 2 || TestBBR(
                      UserX, UserY) == 2 || TestBBL(UserX, UserY) == 2)
                      {
                        Falling = 0;
                        Jumping = 0;

                        UserY += 4;

                        if (TestTL(UserX, UserY) < 0 || TestTR(UserX, UserY) < 0 || TestBL(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0) UserY -= 4;

                        if (UserFrame == 6) UserFrame = 7;
                        else UserFrame = 6;

                        // round Y down to a multiple of 4

                        LockToGrid();
                      } // if
                    } // if
                    // end of player key movement triggering
        }
        else
          if (action == 3)
          {
            // player falling & jumping movement

            if (Hitting != 0)
            {
              // Hitting counts 3, 2, 1, 0; at 0 the standing frame for the facing returns.
              Hitting--;

              if (Hitting == 0)
              {
                if (UserDirection == 0) UserFrame = 0;
                else UserFrame = 2;
              } // if
            } // if

            if (Jumping > 0)
            {
              // A jump rises 8, 7, ... 1 pixels over eight ticks, 36 in all, unless the head hits
              // a blocking cell.
              UserY -= Jumping;

              int x = UserX % 12;
              int y = UserY % 12;

              if (x == 0)
              {
                if (TestTL(UserX, UserY) < 0)
                {
                  // Pushes the head down to the next cell boundary: UserY 30 becomes 36.
                  UserY += 12 - y;
                  Jumping = 0;
                  return;
                } // if
              }
              else
                if (TestTL(UserX, UserY) < 0 || TestTR(UserX, UserY) < 0)
                {
                  UserY += 12 - y;
                  Jumping = 0;
                  return;
                } // if

              Jumping--;

              if (KeyPressed == 0) KeyPressed = -1;
            }
            else
              if (Falling > 0)
              {
                // Drops by the current speed; landing snaps the feet to the cell boundary, so
                // UserY 44 becomes 36.
                UserY += Falling;

                int x = UserX % 12;
                int y = UserY % 12;

                if (x == 0)
                {
                  if (TestBL(UserX, UserY) < 0)
                  {
                    Falling = 0;
                    UserY -= y;
                    return;
                  } // if
                }
                else
                  if (TestBL(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0)
                  {
                    Falling = 0;
                    UserY -= y;
                    return;
                  } // if

                // Fall speed grows by 1 per tick, capped at 8 pixels.
                Falling++;

                if (Falling > 8) Falling = 8;
              }
              else
                if (BeenHit != 0)
                {
                  // Knockback moves 7, 6, ... 1 pixels, 28 in all, and pushes back out of any wall
                  // it enters.
                  UserX += BeenHit;

                  int x = UserX % 12;

                  if (BeenHit < 0)
                  {
                    if (TestTL(UserX, UserY) < 0 || TestBL(UserX, UserY) < 0 || TestML(UserX, UserY) < 0) UserX += 12 - x;

                    BeenHit++;
                  }
                  else
                  {
                    if (TestTR(UserX, UserY) < 0 || TestBR(UserX, UserY) < 0 || TestMR(UserX, UserY) < 0) UserX -= x;

                    BeenHit--;
                  } // if
                }
                else
                  if (UserX % 12 == 0)
                  {
                    // as it is measured in pixels, it can mean half of one square and half in another. This
                    // checks for any collision on the left of level. If found he can't fall

                    if (TestBL(UserX, UserY) > -1 &&
                    TestTL(UserX, UserY) != 2 &&
                    TestBBL(UserX, UserY) > -1 &&
                    TestBBL(UserX, UserY) != 2) Falling = 1;
                  }
                  else
                    if (TestBL(UserX, UserY) > -1 &&
                    TestBR(UserX, UserY) > -1 &&
                    TestTL(UserX, UserY) != 2 &&
                    TestTR(UserX, UserY) != 2 &&
                    TestBBL(UserX, UserY) > -1 &&
                    TestBBR(UserX, UserY) > -1) Falling = 1;
          }
          else
            if (action == 4)
            {
              // Leaving any edge switches to the neighbouring screen from movedirections, draws
              // it, places its monsters and makes the entry point the respawn position; falling
              // below y 81 enters the next screen at y 0.
              if (UserY > 81)
              {
                UserY = 0;
                UserScreen = movedirections[UserScreen][1];
                DrawBackGround();
                SetupMonsters();
                PrevUX = UserX;
                PrevUY = UserY;
              }
              else
                if (UserY < -16)
                {
                  UserY = 72;
                  UserScreen = movedirections[UserScreen][0];
                  DrawBackGround();
                  SetupMonsters();
                  PrevUX = UserX;
                  PrevUY = UserY;
                }
                else
                  if (UserX < -10)
                  {
                    UserX = 116;
                    // Adjusts for knockback still under way: BeenHit -3 adds HSOffset[0][3] and
                    // gives 118.
                    modifyForBeingHit(0);
                    UserScreen = movedirections[UserScreen][2];
                    DrawBackGround();
                    SetupMonsters();
                    PrevUX = UserX;
                    PrevUY = UserY;
                  }
                  else
                    if (UserX > 118)
                    {
                      UserX = -8;
                      modifyForBeingHit(1);
                      UserScreen = movedirections[UserScreen][3];
                      DrawBackGround();
                      SetupMonsters();
                      PrevUX = UserX;
                      PrevUY = UserY;
                    } // if
            }
            else
              if (action == 5)
              {
                // Monster movement, one step per tick.
                for (int a = 0; a < ActiveMonsters.size(); a++)
                {
                  byte[] data = (byte[])ActiveMonsters.elementAt(a);
                  boolean monsterMoved = false;

                  // data[5] is monster health!

                  if (data[5] <= 0)
                  {
                    // dying section

                    if (data[5] < -7)
                    {
                      // Health counts from 0 down to -8 while the dying frames show, then the
                      // monster is removed and the index steps back so the next record is not
                      // skipped.
                      playSound(Sounds[2]);
                      ActiveMonsters.removeElementAt(a);
                      a--;
                    }
                    else
                    {
                      data[5]--;
                    } // if
                  }
                  else
                  {
                    monsterMoved = true;

                    if (data[0] == 0)
                    {
                      // walks back and forth, turning at walls and the screen edges

                      if (data[3] == 0)
                      {
                        // Type 0 walks left until its top-left meets a blocking cell or x drops
                        // below 0, then turns; to the right it stops in the same way at x 118.
                        data[1] -= data[6];
                        if (TestTL(data[1], data[2]) < 0 || data[1] < 0)
                        {
                          data[1] += data[6];
                          data[3] = 1;
                        } // if
                      }
                      else
                      {
                        data[1] += data[6];
                        if (TestTR(data[1], data[2]) < 0 || data[1] > 118)
                        {
                          data[1] -= data[6];
                          data[3] = 0;
                        } // if
                      } // if
                    }
                    else
                      if (data[0] == 1)
                      {
                        // glaives. these move from one side of the window to the other
  
                        monsterMoved = true;
  
                        if (data[3] == 0)
                        {
                          // Type 1 ignores walls and turns only after passing x -3 or x 118.
                          data[1] -= data[6];
  
                          if (data[1] < -3) data[3] = 1;
                        }
                        else
                        {
                          data[1] += data[6];
  
                          if (data[1] > 118) data[3] = 0;
                        } // if
                      }
                      else
                        if (data[0] == 2 || data[0] == 3)
                        {
                          // this monster walks from left to right along the ground, checking it can still walk and staying
                          // on the ground.
  
                          monsterMoved = true;
  
                          if (data[3] == 0)
                          {
                            data[1] -= data[6];
  
                            // Types 2 and 3 also turn before an empty cell under their leading
                            // foot, so they do not walk off a ledge.
                            if (TestTL(data[1], data[2]) < 0 || TestBL(data[1], data[2]) < 0 || TestBBL(data[1], data[2]) == 0)
                            {
                              data[1] += data[6];
                              data[3] = 1;
                            } // if
                          }
                          else
                          {
                            data[1] += data[6];
  
                            if (TestTR(data[1], data[2]) < 0 || TestBR(data[1], data[2]) < 0 || TestBBR(data[1], data[2]) == 0)
                            {
                              data[1] -= data[6];
                              data[3] = 0;
                            } // if
                          } // if
                        } // if
                  } // if

                  if (monsterMoved == true)
                  {
                    // Switches between the two walking frames.
                    if (data[4] == 0) data[4] = 1;
                    else data[4] = 0;
                  } // if
                } // for
              }
              else
                if (action == 6)
                {
                  // Combat: while the swing can still damage, the first monster within reach in
                  // front loses one health and, unless it is type 0, turns around. Each other live
                  // monster is checked for body contact by TestMonster, and dying monsters are
                  // skipped.
                  for (int a = 0; a < ActiveMonsters.size(); a++)
                  {
                    byte[] data = (byte[])ActiveMonsters.elementAt(a);

                    if (Hitting != 0 && DamagingHit == true)
                    {
                      if (UserDirection == 0)
                      {
                        if (data[5] > 0)
                        {
                          if (data[0] == 0)
                          {
                            // Facing left, the gap from the monster's right edge to the player
                            // must be 1 to 5 pixels, with UserY from 11 above to 15 below the
                            // monster's y.
                            int xDiff = UserX - (data[1] + 12);
                            int yDiff = UserY - data[2];

                            if (xDiff < 6 && ((yDiff >= 0 && yDiff < 16) || (yDiff < 0 && yDiff > -12)) && xDiff > 0)
                            {
                              data[5]--;
                              DamagingHit = false;
                            }
                            else
                              TestMonster(data);
                          }
                          else
                          {
                            int xDiff = UserX - (data[1] + 12);
                            // Other types have the same horizontal reach but allow 15 pixels
                            // either way vertically.
                            int yDiff = Math.abs(UserY - data[2]);

                            if (xDiff < 6 && yDiff < 16 && xDiff > 0)
                            {
                              data[5]--;
                              DamagingHit = false;

                              if (data[0] == 3)
                              {
                                // Killing the boss wins at once and adds the remaining time bonus.
                                if (data[5] <= 0)
                                {
                                  GameOver = 2;
                                  score += TimeBonus;

                                  return;
                                } // if
                              } // if

                              if (data[3] == 0) data[3] = 1;
                              else data[3] = 0;
                            }
                            else
                            {
                              TestMonster(data);
                            } // if
                          } // if
                        }
                      }
                      else
                      {
                        // Facing right reaches further: the monster's x must be 1 to 17 pixels
                        // right of UserX, so 48 and 60 give 12, a hit; vertically it must be
                        // within 15 pixels either way.
                        int xDiff = data[1] - UserX;
                        int yDiff = Math.abs(UserY - data[2]);

                        if (data[5] > 0)
                        {
                          if (xDiff < 18 && ((yDiff >= 0 && yDiff < 16) || (yDiff < 0 && yDiff > -12)) && xDiff > 0)
                          {
                            data[5]--;
                            DamagingHit = false;

                            if (data[0] == 3)
                            {
                              if (data[5] <= 0)
                              {
                                GameOver = 2;
                                score += TimeBonus;

                                return;
                              } // if
                            } // if

                            if (data[3] == 0) data[3] = 1;
                            else data[3] = 0;
                          }
                          else
                          {
                            TestMonster(data);
                          } // if
                        } // if
                      } // if
                    }
                    else
                    {
                      if (data[5] > 0)
                      {
                        TestMonster(data);
                      } // if
                    } // if
                  } // for
                }
                else
                  if (action == 7)
                  {
                    // lava / key & gems (collection) section
  
                    if (UserX % 12 == 0)
                    {
                      // Aligned to a column, only the left cells count: lava just below the feet
                      // costs health every tick, a gem or key in the foot cell is collected, and a
                      // win cell at the head ends the level.
                      if (TestBBL(UserX, UserY) == -3) ReduceUserHealth();
                      else
                        if (TestBL(UserX, UserY) == 4)
                        {
                          // gem pick up

                          score += 10;
                          ScoreString = ExtendString("" + score, 4);

                          int j = (UserX) / 12;
                          // Row of the foot cell, matching TestBL: UserY 36 gives row 4.
                          int i = (UserY + 23) / 12;

                          map[UserScreen][i][j] = 0;
                          levelStatus.addElement(new byte[] { (byte)UserScreen, (byte)i, (byte)j });

                          playSound(Sounds[1]);
                          DrawBackGround();
                        }
                        else
                          if (TestBL(UserX, UserY) == 5)
                          {
                            if (CarryingKey == false)
                            {
                              int j = (UserX) / 12;
                              int i = (UserY + 23) / 12;

                              map[UserScreen][i][j] = 0;
                              levelStatus.addElement(new byte[] { (byte)UserScreen, (byte)i, (byte)j });

                              playSound(Sounds[1]);
                              DrawBackGround();

                              CarryingKey = true;
                            } // if
                          }
                          else
                            if (TestTL(UserX, UserY) == 7)
                            {
                              // tell the game he's won

                              GameOver = 2;
                            } // if
                    }
                    else
                    {
                      // Across two columns both sides count, left before right.
                      if (TestBBL(UserX, UserY) == -3 || TestBBR(UserX, UserY) == -3) ReduceUserHealth();
                      else
                        if (TestBL(UserX, UserY) == 4)
                        {
                          // gem pick up

                          score += 10;
                          ScoreString = ExtendString("" + score, 4);

                          int j = (UserX) / 12;
                          int i = (UserY + 23) / 12;

                          map[UserScreen][i][j] = 0;
                          levelStatus.addElement(new byte[] { (byte)UserScreen, (byte)i, (byte)j });

                          playSound(Sounds[1]);
                          DrawBackGround();
                        }
                        else
                          if (TestBR(UserX, UserY) == 4)
                          {
                            // gem pick up

                            score += 10;
                            ScoreString = ExtendString("" + score, 4);

                            // Column of the right foot, matching TestBR: UserX 40 gives column 4.
                            int j = (UserX + 11) / 12;
                            int i = (UserY + 23) / 12;

                            map[UserScreen][i][j] = 0;
                            levelStatus.addElement(new byte[] { (byte)UserScreen, (byte)i, (byte)j });

                            playSound(Sounds[1]);
                            DrawBackGround();
                          }
                          else
                            if (TestBL(UserX, UserY) == 5)
                            {
                              if (CarryingKey == false)
                              {
                                int j = (UserX) / 12;
                                int i = (UserY + 23) / 12;

                                map[UserScreen][i][j] = 0;
                                levelStatus.addElement(new byte[] { (byte)UserScreen, (byte)i, (byte)j });

                                playSound(Sounds[1]);
                                DrawBackGround();

                                CarryingKey = true;
                              } // if
                            }
                            else
                              if (TestBR(UserX, UserY) == 5)
                              {
                                if (CarryingKey == false)
                                {
                                  int j = (UserX + 11) / 12;
                                  int i = (UserY + 23) / 12;

                                  map[UserScreen][i][j] = 0;
                                  levelStatus.addElement(new byte[] { (byte)UserScreen, (byte)i, (byte)j });

                                  DrawBackGround();

                                  CarryingKey = true;
                                } // if
                              }
                              else
                                if (TestTL(UserX, UserY) == 7 || TestTR(UserX, UserY) == 7)
                                {
                                  // tell the game he's won

                                  GameOver = 2;
                                } // if
                    } // if
                  }
                  else
                    if (action == 101)
                    {
                      // Tells the listener the game has ended.
                      commandListener.commandAction(GAME_ENDED, this);
                    }
                    else
                      if (action == 102)
                      {
                        // Moves from 3 to 4; the new thread shows the score screen.
                        GameOver++;
                        GameThread.DieNow = true;
                        GameThread = new EnvironmentThread(this);
                      } // if
  } // UnifiedMethod

  /**
   * mode 0 when leaving to the left, 1 to the right; UserX changes only while knockback is still
   * under way.
   */
  private void modifyForBeingHit(int mode)
  {
    // this for when the value of the beenhit variable allows for the player to carry on to another screen. As the axis
    // must be the same when switching, the UserX will likely go to -8 or 116. If the player is mid-beenhit, need to
    // alter the UserX to what it would be if he had finished being hit

    if (BeenHit != 0)
    {
      UserX += HSOffset[mode][Math.abs(BeenHit)];
    } // if
  } // modifyForBeingHit

  /**
   * Contact costs both the player and the monster one health and knocks the player 7 pixels away.
   * Both need less than 12 pixels of horizontal distance. Type 0 also needs UserY from 23 above to
   * 11 below its y, and other types within 23 either way.
   * Contact that kills the boss (type 3) wins the level instead, with no health lost.
   */
  private void TestMonster(byte[] data)
  {
    if (data[0] != 0)
    {
      int xDiff = Math.abs(UserX - data[1]);
      int yDiff = Math.abs(UserY - data[2]);

      if (xDiff < 12 && yDiff < 24) // meaning it is touching
      {
        if (UserX < data[1]) BeenHit = -7;
        else BeenHit = 7;

        // Cancels the held move, jump and fall so the knockback runs alone.
        KeyPressed = -1;

        Jumping = 0;
        Falling = 0;
        data[5]--;

        // Contact that takes the boss's last health wins as an attack does.
        if (data[0] == 3 && data[5] <= 0)
        {
          GameOver = 2;
          score += TimeBonus;

          return;
        } // if

        ReduceUserHealth();
      } // if
    }
    else
    {
      int xDiff = Math.abs(UserX - data[1]);
      int yDiff = UserY - data[2];

      if (xDiff < 12 && ((yDiff > 0 && yDiff < 12) || (yDiff <= 0 && yDiff > -24))) // meaning it is touching
      {
        if (UserX < data[1]) BeenHit = -7;
        else BeenHit = 7;

        KeyPressed = -1;

        Jumping = 0;
        Falling = 0;
        data[5]--;

        ReduceUserHealth();
      } // if
    } // if
  } // TestMonster

  /**
   * Flood fill over door cells: it adds each neighbouring door cell except the one it came from,
   * then recurses from it with the current cell as the origin. Each branch collects into its own
   * list, which is then appended to the caller's.
   */
  private void TestForDoor(int x, int y, int fromX, int fromY, Vector positions)
  {
    Vector adds = new Vector();

    for (int a = 0; a < 4; a++)
    {
      int xx = x + ScanDoor[a][0];
      int yy = y + ScanDoor[a][1];

      if (xx != fromX || yy != fromY)
      {
        if (TestGrid(xx, yy) == -2)
        {
          adds.addElement(new int[] { xx, yy });
        } // if
      } // if
    } // for

    for (int a = 0; a < adds.size(); a++)
    {
      int[] pos = (int[])adds.elementAt(a);
      Vector n = new Vector();

      n.addElement(pos);
      TestForDoor(pos[0], pos[1], x, y, n);

      for (int b = 0; b < n.size(); b++)
      {
        positions.addElement(n.elementAt(b));
      } // for
    } // for
  } // TestForDoor

  /**
   * Takes one health, and at zero a life. With lives left, the player returns to the respawn point
   * at full health, the screen and monsters are reset and a new thread waits for a key. With none
   * left, GameOver becomes 1 and a new thread shows the game over message. The thread that made
   * the call finishes its tick and stops at its next loop check.
   */
  private void ReduceUserHealth()
  {
    if (Invulnerable == true) return;

    UserHealth--;

    if (UserHealth == 0)
    {
      Lives--;

      if (Lives == 0)
      {
        vibrate(50, 500);

        GameThread.DieNow = true; // stop the game loop

        // display 'game over' for six seconds, then end the game
        GameOver = 1;

        GameThread = new EnvironmentThread(this);
      }
      else
      {
        UserX = PrevUX;
        UserY = PrevUY;

        UserHealth = 5;
        DamagingHit = false;
        BeenHit = 0;

        DrawBackGround();
        SetupMonsters();
        FirstMove = false;
        GameThread.DieNow = true;

        GameThread = new EnvironmentThread(this);
      } // if
    } // if
  } // ReduceUserHealth

  /**
   * Y 38 becomes 36.
   */
  private void LockToGrid()
  {
    if (UserY % 4 != 0)
    {
      UserY -= UserY % 4;
    } // if
  } // LockToGrid

  /**
   * Cell code at column x, row y of the current screen; anything outside the 10 by 7 grid reads as
   * empty, so moves off the grid are not blocked.
   */
  private int TestGrid(int x, int y)
  {
    if (x <= -1 || x >= 10 || y <= -1 || y >= 7)
      return 0;

    return map[UserScreen][y][x];
  } // TestGrid

  /**
   * The probes share one scheme: the cell under a point of the 12 by 24 sprite with top-left (x,
   * y), where L uses column x, R x + 11, T row y, M y + 11, B y + 23 and BB y + 24, just below the
   * feet. Division truncates toward zero, so x from -11 to -1, such as -8, still maps to column 0.
   */
  private int TestBBL(int x, int y)
  {
    int j = (x) / 12;
    int i = (y + 24) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
      return 0;

    return map[UserScreen][i][j];
  } // TestBBL

  private int TestBBR(int x, int y)
  {
    int j = (x + 11) / 12;
    int i = (y + 24) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
      return 0;

    return map[UserScreen][i][j];
  } // TestBBR

  private int TestTL(int x, int y)
  {
    int j = (x) / 12;
    int i = (y) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
      return 0;

    return map[UserScreen][i][j];
  } // TestTL

  private int TestTR(int x, int y)
  {
    int j = (x + 11) / 12;
    int i = (y) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
      return 0;

    return map[UserScreen][i][j];
  } // TestTR

  private int TestBL(int x, int y)
  {
    int j = (x) / 12;
    int i = (y + 23) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
    {
      return 0;
    } // if

    return map[UserScreen][i][j];
  } // TestBL

  private int TestBR(int x, int y)
  {
    int j = (x + 11) / 12;
    int i = (y + 23) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
    {
      return 0;
    } // if

    return map[UserScreen][i][j];
  } // TestBR

  private int TestML(int x, int y)
  {
    int j = (x) / 12;
    int i = (y + 11) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
      return 0;

    return map[UserScreen][i][j];
  } // TestML

  private int TestMR(int x, int y)
  {
    int j = (x + 11) / 12;
    int i = (y + 11) / 12;

    if (j <= -1 || j >= 10 || i <= -1 || i >= 7)
      return 0;

    return map[UserScreen][i][j];
  } // TestMR

  /**
   * Rebuilds ActiveMonsters for UserScreen from monsterdata: each placement's third byte picks a
   * row of defs that gives type, starting direction, health and step, and the animation toggle
   * starts at 0. Definition 6 is a type 2 walker facing left with 2 health that moves 2 pixels a
   * tick.
   */
  private void SetupMonsters()
  {
    ActiveMonsters.removeAllElements();

    // monster definitions =>
    // monster type
    // starting direction
    // health
    // distance to travel when moved

    byte[][] defs = { new byte[] { 0, 0, 1, 4 },
                      new byte[] { 0, 1, 1, 4 },
                      new byte[] { 1, 0, 1, 4 },
                      new byte[] { 1, 1, 1, 4 },
                      new byte[] { 2, 0, 1, 4 },
                      new byte[] { 2, 1, 1, 4 },
                      new byte[] { 2, 0, 2, 2 },
                      new byte[] { 2, 1, 2, 2 },
                      new byte[] { 3, 0, 10, 2 }
    };

    for (int a = 0; a < monsterdata[UserScreen].length / 3; a++)
    {
      byte type = monsterdata[UserScreen][(a * 3) + 2];

      ActiveMonsters.addElement(new byte[] { defs[type][0], monsterdata[UserScreen][(a * 3) + 0], monsterdata[UserScreen][(a * 3) + 1], defs[type][1], 0, defs[type][2], defs[type][3] });
    } // for
  } // SetupMonsters

  /**
   * Redraws the back buffer for UserScreen: white fill, the back images, then the map cells that
   * have their own picture. Codes 4 and 5 use statictileset[1] and [2], lava [3] and doors [0],
   * and other codes draw nothing. It must run after any change to map or UserScreen, since paint
   * only copies the buffer.
   */
  private void DrawBackGround()
  {
    backsurface.setColor(0xffffff);
    backsurface.fillRect(0, 0, backbuffer.getWidth(), backbuffer.getHeight());

    for (int a = 0; a < backimages[UserScreen].length / 3; a++)
    {
      // Back images with codes 5 to 8 take a tile chosen by getRandom, so they can differ on each
      // redraw.
      if (backimages[UserScreen][a * 3] > 4 && backimages[UserScreen][a * 3] < 9)
      {
        backsurface.drawImage(tileset[5 + getRandom(4)], backimages[UserScreen][(a * 3) + 1], backimages[UserScreen][(a * 3) + 2], Graphics.LEFT | Graphics.TOP);
      }
      else backsurface.drawImage(tileset[backimages[UserScreen][a * 3]], backimages[UserScreen][(a * 3) + 1], backimages[UserScreen][(a * 3) + 2], Graphics.LEFT | Graphics.TOP);
    } // for

    for (int a = 0; a < 7; a++)
    {
      for (int b = 0; b < 10; b++)
      {
        if (map[UserScreen][a][b] > 2 && map[UserScreen][a][b] != 7)
        {
          backsurface.drawImage(statictileset[map[UserScreen][a][b] - 3], b * 12, a * 12, Graphics.LEFT | Graphics.TOP);
        }
        else
          if (map[UserScreen][a][b] == -3)
          {
            backsurface.drawImage(statictileset[3], b * 12, a * 12, Graphics.LEFT | Graphics.TOP);
          }
          else
            if (map[UserScreen][a][b] == -2)
            {
              backsurface.drawImage(statictileset[0], b * 12, a * 12, Graphics.LEFT | Graphics.TOP);
            } // if
      } // for
    } // for
  } // DrawBackGround

  /**
   * While playing or showing game over, copies the back buffer, then draws the player, the
   * monsters, the front images and the status bar at y 120, and overlays the game over or pause
   * text. In the ending states it shows endScreen with the scrolling text, the end message or the
   * score screen.
   */
  public void paint(Graphics g)
  {
    // Clears the area around the back buffer until play starts.
    if (FirstMove == false)
    {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
    } // if

    if (GameOver != 2 && GameOver != 3 && GameOver != 4)
    {
      g.drawImage(backbuffer, OffsetX, OffsetY, Graphics.LEFT | Graphics.TOP);

      // sync the clip with the backsurface as we don't want the user to see the edges

      g.setClip(OffsetX, OffsetY, backbuffer.getWidth(), backbuffer.getHeight());

      if (Hitting != 0)
      {
        int frame = 0;

        if (Hitting < 2) frame = 1;

        if (UserDirection == 0)
        {
          // Attack frames are 8 or 10 while Hitting is 3 or 2, then 9 or 11; the one facing left
          // is drawn 5 pixels left of UserX.
          g.drawImage(Player[8 + frame], UserX + OffsetX - 5, UserY + OffsetY, Graphics.LEFT | Graphics.TOP);
        }
        else g.drawImage(Player[10 + frame], UserX + OffsetX, UserY + OffsetY, Graphics.LEFT | Graphics.TOP);
      }
      else g.drawImage(Player[UserFrame], UserX + OffsetX, UserY + OffsetY, Graphics.LEFT | Graphics.TOP);

      for (int a = 0; a < ActiveMonsters.size(); a++)
      {
        byte[] data = (byte[])ActiveMonsters.elementAt(a);

        // A live monster's frame is its toggle plus 2 for direction 1, so toggle 1 facing right
        // gives 3.
        if (data[5] < 0)
        {
          // use the dying frames

          if (data[0] == 2)
          {
            // Dying frames come from health -1 to -8 divided by 3: -1 and -2 give 4, -3 to -5 give
            // 5, -6 to -8 give 6; type 2 is drawn 7 pixels left and 3 up.
            g.drawImage(MonsterGraphics[data[0]][((-data[5]) / 3) + 4], data[1] + OffsetX - 7, data[2] + OffsetY - 3, Graphics.LEFT | Graphics.TOP);
          }
          else g.drawImage(MonsterGraphics[data[0]][((-data[5]) / 3) + 4], data[1] + OffsetX, data[2] + OffsetY, Graphics.LEFT | Graphics.TOP);
        }
        else g.drawImage(MonsterGraphics[data[0]][data[4] + (data[3] * 2)], data[1] + OffsetX, data[2] + OffsetY, Graphics.LEFT | Graphics.TOP);
      } // for

      // Front images are drawn after the monsters so they cover them.
      for (int a = 0; a < frontimages[UserScreen].length / 3; a++)
      {
        g.drawImage(tileset[frontimages[UserScreen][a * 3]], frontimages[UserScreen][(a * 3) + 1] + OffsetX, frontimages[UserScreen][(a * 3) + 2] + OffsetY, Graphics.LEFT | Graphics.TOP);
      } // for

      // The clip is widened again so the status bar below the game area can be drawn.
      g.setColor(0);
      g.setClip(0, 0, getWidth(), getHeight());
      g.fillRect(0, 120, 128, 8);

      for (int a = 0; a < ScoreString.length(); a++)
      {
        // Score digits are 5 pixels apart.
        g.drawImage(Numbers[ScoreString.charAt(a) - '0'], (a * 5) + StatusBarOffset, 120, Graphics.LEFT | Graphics.TOP);
      } // for

      // One 3 by 6 bar per health point, coloured by the health left.
      g.setColor(HealthColours[UserHealth]);

      for (int a = 0; a < UserHealth; a++)
      {
        g.fillRect(20 + (a * 4) + StatusBarOffset, 121, 3, 6);
      } // for

      g.drawImage(heart, 40 + StatusBarOffset, 120, Graphics.LEFT | Graphics.TOP);
      g.drawImage(Numbers[Lives], 48 + StatusBarOffset, 120, Graphics.LEFT | Graphics.TOP);
      g.drawImage(Options, OptionsLocation, 120, Graphics.LEFT | Graphics.TOP);

      if (CarryingKey == true) g.drawImage(KeyGraphic, 53 + StatusBarOffset, 120, Graphics.LEFT | Graphics.TOP);

      if (GameOver == 1)
      {
        g.setFont(getFont(langA[2]));
        drawText(g, langT[2], getWidth() / 2, getHeight() / 2);
      } // if

      if (paused == true)
      {
        g.setFont(getFont(langA[0]));
        drawText(g, langT[0], getWidth() / 2, getHeight() / 2);
      } // if

      return;
    } // if

    g.setClip(0, 0, getWidth(), getHeight());

    // Ending states: endScreen is centred.
    g.drawImage(endScreen, HalfWidth, HalfHeight, Graphics.VCENTER | Graphics.HCENTER);

    if (ScrollText >= 0 && GameOver == 2)
    {
      g.setFont(getFont(langA[1]));
      g.setColor(0xffffff);
      g.fillRect(0, 0, getWidth(), g.getFont().getHeight() + 1);
      g.setColor(0);

      // Shows at most TextDisplayLength characters from ScrollText, cut at the end of the string.
      int end = ScrollText + TextDisplayLength;

      if (end >= langT[1].length()) end = langT[1].length();

      g.drawString(langT[1].substring(ScrollText, end), 0, 1, Graphics.LEFT | Graphics.TOP);
    }
    else
      if (GameOver == 3)
      {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), g.getFont().getHeight() + 1);
        g.setColor(0);

        g.setFont(getFont(langA[3]));
        g.drawString(langT[3], 1, 1, Graphics.LEFT | Graphics.TOP);
      }
      else
        if (GameOver == 4)
        {
          g.setColor(0);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(0xffffff);
          g.setFont(getFont(langA[4]));
          g.drawString(langT[4], HalfWidth, 5, Graphics.HCENTER | Graphics.TOP);
          g.drawString("" + TimeBonus, HalfWidth, 20, Graphics.HCENTER | Graphics.TOP);

          g.setFont(getFont(langA[5]));
          g.drawString(langT[5], HalfWidth, 40, Graphics.HCENTER | Graphics.TOP);
          g.drawString("" + score, HalfWidth, 55, Graphics.HCENTER | Graphics.TOP);
        } // if
  } // paint

  /**
   * Draws message centred on x, with its top at y, over a box one pixel wider than the text.
   */
  public void drawText(Graphics g, String message, int x, int y)
  {
    Font f = g.getFont();
    int l = f.stringWidth(message);
    int h = f.getHeight();

    g.setColor(0xffcc33);
    g.fillRect(x - (l / 2) - 1, y - 2, l + 1, h + 1);
    g.setColor(0);
    g.drawString(message, x, y, Graphics.HCENTER | Graphics.TOP);
  } // drawText

  /**
   * Pads with zeros on the left up to length: 40 becomes 0040, and longer strings are unchanged.
   */
  private String ExtendString(String toParse, int length)
  {
    while (toParse.length() < length)
    {
      toParse = "0" + toParse;
    } // while

    return toParse;
  } // ExtendString

  /**
   * Game loop thread, started by its own constructor. It spins until FirstMove is set, then either
   * plays one of the end states or runs ticks until DieNow is set. Stopping is cooperative: a
   * stopped thread is never restarted, and a replacement is a new instance.
   */
  private static class EnvironmentThread
    extends Thread
  {
    /**
     * Checked at the top of each tick; once set, this thread returns.
     */
    public boolean DieNow;
    private final GoldenWarrior6Canvas canvas;

    public EnvironmentThread(GoldenWarrior6Canvas canvas)
    {
      this.canvas = canvas;

      DieNow = false;

      start();
    } // EnvironmentThread

    public void run()
    {
      int delay = 100;

      // Busy-waits for the first key press after the thread starts.
      while (canvas.FirstMove == false) {}

      // Game over: repaint, wait six seconds for each GameOver step down to 0, then end the game.
      if (canvas.GameOver == 1)
      {
        canvas.UnifiedMethod(-1, null);

        while (canvas.GameOver > 0)
        {
          try
          {
            sleep(6000);
          }
          catch (Exception e) {} // try

          canvas.GameOver--;
        } // while

        DieNow = true;

        canvas.UnifiedMethod(101, null);
        return;
      }
      else
        if (canvas.GameOver == 2)
        {
          // Level won: play the ending sound, scroll the text one character per TextSleepTimer
          // until it runs out, then move on to state 3.
          canvas.playSound(canvas.Sounds[0]);

          canvas.ScrollText = 0;

          while (canvas.ScrollText < canvas.langT[1].length())
          {
            try
            {
              canvas.UnifiedMethod(-1, null);
              sleep(canvas.TextSleepTimer);
            }
            catch (Exception e) {} // try

            canvas.ScrollText++;
          } // while

          DieNow = true;
          canvas.GameOver++;
          canvas.UnifiedMethod(-1, null);
          return;
        }
        else
          if (canvas.GameOver == 4)
          {
            // Score screen: shown for five seconds, then the game ends.
            try
            {
              canvas.UnifiedMethod(-1, null);
              sleep(5000);
            }
            catch (Exception e) {} // try

            canvas.UnifiedMethod(101, null);
            DieNow = true;

            return;
          } // if

      while (true)
      {
        // Pausing stops this thread.
        if (canvas.paused)
        {
          DieNow = true;
        } // if

        if (DieNow) return;

        // The order matters: moves and physics come first, then the screen change, so that the
        // monsters moved next belong to the new screen, then combat and pickups.
        canvas.UnifiedMethod(2, null);
        canvas.UnifiedMethod(3, null);
        canvas.UnifiedMethod(4, null);
        canvas.UnifiedMethod(5, null);
        canvas.UnifiedMethod(6, null);
        canvas.UnifiedMethod(7, null);

        // test if the level was completed

        if (canvas.GameOver == 2)
        {
          try
          {
            // A win seen during this tick frees the tileset to load the finale picture and shows
            // it; after ten seconds a thread for the ending text starts, unless a key press
            // already started one.
            canvas.tileset = null; // we need the space for the image
  
            System.gc();
  
            canvas.endScreen = Image.createImage("/Finale.png");
            canvas.UnifiedMethod(-1, null);
            DieNow = true;
            sleep(10000);
            canvas.UnifiedMethod(10, null);
          }
          catch (Exception e) {}

          return;
        } // if

        // TimeBonus drops by 1 per tick and stops at 0.
        if (canvas.TimeBonus > 0) canvas.TimeBonus--;

        canvas.UnifiedMethod(-1, null);

        // pause between frames

        try
        {
          // 100 ms between ticks, on top of the time the tick itself took.
          Thread.sleep(delay);
        }
        catch (Exception e) {} // try
      } // while
    } // run
  } // EnvironmentThread
} // GoldenWarrior6Canvas
