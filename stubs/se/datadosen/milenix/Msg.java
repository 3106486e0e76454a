package se.datadosen.milenix;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host program's library, which can't be had: translated texts.
 */
public class Msg {

    /**
     * The text for key from the "texts" bundle in obj's package, or the key itself when there is
     * none.
     */
    public static String getString(Object obj, String key) {
        Class<?> c = obj.getClass();
        try {
            return ResourceBundle.getBundle(c.getPackageName() + ".texts", Locale.getDefault(), c.getClassLoader()).getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    /**
     * The stand-in host has no language switch, so there is nothing to keep translated.
     */
    public static void maintainTranslated(Object obj) {
    }
}
