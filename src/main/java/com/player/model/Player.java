/*
 * Playback contract over a list of PlayListItem entries: adding and clearing items, moving between
 * them, seeking and pausing, and reporting state, errors and progress through callbacks. The
 * listener setters return the player so calls can be chained.
 */
package com.player.model;

import com.app.base.common.Command;
import com.app.base.common.StringCallback;

import java.util.List;

public interface Player {

    Player setStateListener(Command cmd);

    Player setErrorListener(StringCallback cmd);

    void setVolume(int volume);

    void setPlayingAt(long value);

    void addItem(PlayListItem item);

    void addItems(List<PlayListItem> items);

    void setShuffle(boolean shuffle);

    Player setProgressListener(StringCallback aProgressListener);

    void clear();

    void seekTo(int aValue);

    void pause();

    void previous();

    void next();

    long getPlayingAt();

    int getPosition();

    int getDuration();

    String getCurrentKey();

    boolean isPlaying();

    PlayListItem getCurrentItem();

    int getItemCount();

    void play();
}
