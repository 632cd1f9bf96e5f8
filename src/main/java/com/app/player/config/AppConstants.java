/*
 * Shared strings, all static but not final: a broadcast action name and four keys named for player
 * state. sampleListName starts out null.
 */
package com.app.player.config;

public class AppConstants {
    public static String broadcastAction = "com.see4soft.broadcast.player";

    public static String shuffleKey = "player_shuffle";
    public static String volumeKey = "player_volume";
    public static String appendImportKey = "player_append_import";
    public static String currentPlaylistKey = "player_current_playlist";

    // Set at run time from the msg_sample_list label.
    public static String sampleListName = null;
}
