package pl.com.galnolix.logging;

import java.util.logging.Level;

/**
 * Interfejs do obsługi dziennika błędów.
 */
public interface Logger {

  /**
   * Tworzy nowy element dziennika błędów.
   *
   * @param level poziom komunikatu
   * @param message komunikat
   */
  void log(Level level, String message);

  /**
   * Tworzy nowy element dziennika błędów z przekazaniem wyjątku.
   *
   * @param level poziom komunikatu
   * @param message komunikat
   * @param e przekazywany obiekt wyjątku
   */
  void log(Level level, String message, Throwable e);
}
