/*
 * Lists the permission steps that MapPageActivity carries out before it installs the map.
 */
package net.garlano.spiralparkourmap;

public interface PermissionTest {
    boolean hasPermissions();
    void requestPermissionWithRational();
    void requestPerms();
    void afterHandler();
    void showDialogRequestPermsFromSettings();
}
