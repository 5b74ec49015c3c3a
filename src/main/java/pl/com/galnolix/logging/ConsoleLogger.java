/*
 * Prints entries to standard output with the level right-aligned to seven columns, as in "   INFO:
 * text", adding the throwable's stack trace when one is given.
 */
package pl.com.galnolix.logging;

import java.util.logging.Level;

class ConsoleLogger implements Logger {

  @Override
  public void log(Level level, String message) {
    System.out.println(String.format("%7s: %s", level.toString(), message));
  }

  @Override
  public void log(Level level, String message, final Throwable e) {
    System.out.println(String.format("%7s: %s", level.toString(), message));
    e.printStackTrace();
  }
}
