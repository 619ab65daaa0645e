/*
 * Runs shell commands as root by passing each one to "su -c" through Runtime.exec. The file can
 * chmod a path, broadcast a reboot, install or uninstall a package, and force-stop an app. Every
 * caller-supplied argument goes through shellQuote. Install, uninstall and kill wait for the
 * process, then hand it to logCommandOutput, which logs stdout and stderr and turns the outcome
 * into an error string or null.
 */
package com.bratevik.tkalib.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import timber.log.Timber;

public class RootUtils {

  /**
   * Runs e.g. "chmod 777 file" as root.
   */

  public static void chmod(String filePath, String mode) throws IOException {
    // Neither the exit code nor the output is read here, so a failed chmod goes unnoticed by the
    // caller.
    String command = String.format(Locale.US, "chmod %s %s", shellQuote(mode), shellQuote(filePath));
    Runtime.getRuntime().exec(new String[]{"su", "-c", command});
  }

  public static int rebootDevice() throws IOException, InterruptedException {

    Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "am start -a android.intent.action.REBOOT"});
    // Blocks until su exits and returns su's exit code.
    return proc.waitFor();
  }

  public static String installApk(String pathToApk) throws IOException, InterruptedException {
    // "-r" replaces an installed package and "-d" permits a version downgrade.
    Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "pm install -r -d " + shellQuote(pathToApk)});
    int exit = proc.waitFor();

    return logCommandOutput("installApk", exit, proc);
  }

  public static void uninstallApp(String packageName) throws IOException, InterruptedException {
    Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "pm uninstall " + shellQuote(packageName)});
    int exit = proc.waitFor();

    logCommandOutput("uninstallApp", exit, proc);
  }

  public static void killApp(String packageName) throws IOException, InterruptedException {
    Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "am force-stop " + shellQuote(packageName)});
    int exit = proc.waitFor();

    logCommandOutput("killApp", exit, proc);
  }

  // wraps an argument in single quotes so the root shell takes it as one literal word
  private static String shellQuote(String value) {
    // Each embedded quote closes the quoting, adds an escaped quote, and reopens it, so a'b
    // becomes 'a'\''b'; a null value becomes the word 'null'.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  private static String logCommandOutput(String commandName, int exit, Process proc) throws IOException {
    String tag = "#" + commandName + " ";

    Timber.v(tag + "ExitValue=" + exit);

    String s;
    BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
    try {
      Timber.v(tag + "Runtime command output stream(if any): ");
      // Output is read only after waitFor, with stdout drained fully before stderr.
      while ((s = stdInput.readLine()) != null) {
        Timber.v(tag + s);
      }

      Timber.w(tag + "Runtime command error stream (if any): ");
      while ((s = stdError.readLine()) != null) {
        Timber.w(tag + s);
        // Returns the first stderr line containing "Failure" at once, leaving the rest of stderr
        // unread.
        if(s.contains("Failure"))
          return s;
      }

      // Null means success, that is exit 0 and no "Failure" line; otherwise, for example,
      // "installApk exitCode: 1".
      return exit!=0 ? commandName + " exitCode: " + String.valueOf(exit) : null;
    } finally {
      proc.destroy();
      // The nested finally closes stdError even if closing stdInput throws.
      try {
        stdInput.close();
      } finally {
        stdError.close();
      }
    }
  }
}
