// Stand-in for the phone's Nokia UI device control, which no registry serves. There is no
// vibration motor here, so startVibra does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void startVibra(int frequency, long duration)
  {
  } // startVibra
} // DeviceControl
