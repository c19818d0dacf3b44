package app.platform

import android.os.Build

/**
 * Checks the operating system version and returns true or false.
 */
class VersionChecker {
  /**
   * Checks if the OS version is Nougat or newer.
   *
   * @return true if OS version is Nougat or newer, otherwise false.
   */
  fun isNougatOrLater(): Boolean {
    // N is API level 24; level 24 itself counts as later.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
  }
}
