/*
 * Loads a ResourceBundle named by the subclass's getBundleNameJar for the default locale,
 * reloading only when the default language changes, and looks keys up in it. getString reads only
 * the cached bundle, so createBundle must run first; until then, or for a missing key, it returns
 * the key between exclamation marks.
 */
package pl.com.galnolix.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

abstract public class TJBundleMsgBase {
  protected static Locale locLastLocale;
  private Locale locBundleLocale;
  protected ResourceBundle locBundle = null;

  protected ResourceBundle createBundle() {
    Locale locLocale = Locale.getDefault();
    if (locBundle == null || !locLocale.getLanguage().equalsIgnoreCase(locBundleLocale.getLanguage())) {
      locLastLocale = locLocale;
      locBundleLocale = locLocale;
      try {
        locBundle = ResourceBundle.getBundle(getBundleNameJar(), locBundleLocale);
      } catch (Throwable caught) {
      }
    }
    return locBundle;
  }

  public String getString(String id) {
    try {
      if (locBundle != null)
        return locBundle.getString(id);
      else
        return "!" + id + "!";
    } catch (MissingResourceException caught) {
      return "!" + id + "!";
    }
  }

  abstract public String getBundleNameJar();

}
