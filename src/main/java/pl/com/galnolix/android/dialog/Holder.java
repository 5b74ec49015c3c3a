/*
 * Empty class; BaseApplication keeps a field of this type that starts null.
 */
package pl.com.galnolix.android.dialog;

public class Holder {
}
