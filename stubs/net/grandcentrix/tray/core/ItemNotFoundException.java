// Stand-in for Tray (net.grandcentrix.tray, not served by any registry): thrown when a key has no value.
package net.grandcentrix.tray.core;

public class ItemNotFoundException extends Exception {
    public ItemNotFoundException(String key) {
        super("no value for " + key);
    }
}
