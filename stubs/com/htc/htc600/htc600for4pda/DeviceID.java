// Stand-in for the outside library's DeviceID, which no registry serves: it reports the device's
// model as android.os.Build gives it.
package com.htc.htc600.htc600for4pda;

import android.os.Build;

public class DeviceID {

  public static String DevicecID() {
    return Build.MODEL;
  }
}
