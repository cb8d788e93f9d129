// Stand-in for the phone's Nokia UI sound class, which no registry serves. There is no speaker
// here, so play does nothing.
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE = 1;

  public Sound(byte[] data, int type)
  {
  } // Sound

  public void play(int loop)
  {
  } // play
} // Sound
