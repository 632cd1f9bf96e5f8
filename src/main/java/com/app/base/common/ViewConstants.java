/*
 * Global static values: an exit flag, the active screen, keys for stored view locations and the
 * import extension, and the broadcast action used for file-operation events.
 */
package com.app.base.common;

public class ViewConstants {
    public static boolean exitRequested = false;

    public static String activeScreen = null;

    public static String locationKey = "file_view_location";
    public static String locationRightKey = "file_view_location_right";
    public static String importExtensionKey = "file_view_import_extension";
    
    public static String broadcastAction = "com.see4soft.broadcast.filesystem";
    
}
