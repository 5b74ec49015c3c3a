/*
 * Looks up message text in a shared resource bundle for the default locale, and reloads the bundle
 * when that locale's language changes.
 */
package pl.com.galnolix.posscale;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages
{
  private static final String BUNDLE_NAME_FILE = "pl_com_galnolix_posscale_messages";
  private static final String BUNDLE_NAME_JAR = "pl.com.galnolix.posscale.messages";
  private static ResourceBundle RESOURCE_BUNDLE = null;
  private static Messages locMsg = null;
  private static Locale locLastLocale = null;

  private Messages()
  {
  }

  static Messages getInstance()
  {
    Locale locLocale = Locale.getDefault();
    // Loads when no bundle is held or the language differs. It tries the file-style name first and
    // then the dotted name. If both fail the old bundle stays, and a null bundle is tried again on
    // the next call.
    if ((RESOURCE_BUNDLE == null) || (!locLocale.getLanguage().equalsIgnoreCase(Messages.locLastLocale.getLanguage())))
    {
      Messages.locLastLocale = locLocale;
      try
      {
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_FILE, Messages.locLastLocale);
      }
      catch (Throwable e)
      {
        try
        {
          RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_JAR, Messages.locLastLocale);
        }
        catch (Throwable e1)
        {
        }
      }
    }
    if (locMsg == null)
    {
      locMsg = new Messages();
    }
    return locMsg;
  }

  /**
   * Returns the key wrapped in '!' when no bundle is loaded or the key is missing, e.g. "!title!"
   * for key "title".
   */
  public String getString(String key)
  {
    try
    {
      if (RESOURCE_BUNDLE != null)
        return RESOURCE_BUNDLE.getString(key);
      return '!' + key + '!';
    }
    catch (MissingResourceException e)
    {
    }
    return '!' + key + '!';
  }
}
