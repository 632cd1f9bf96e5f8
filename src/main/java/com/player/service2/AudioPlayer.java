/*
 * Plays a list of local audio files through one Android MediaPlayer, advancing in order or at
 * random and remembering where each paused item should resume. Playback is started only
 * indirectly: play and selectItem enqueue a value on a one-worker TaskQueue built around this
 * player, and its test method loads the item at index through playCurrent. MediaPlayer callbacks
 * drive the rest: onPrepared seeks to the saved position and starts, while onCompletion and
 * onError clear that position and move on through next, which enqueues again. The items list and
 * index are shared by all these paths.
 */
package com.player.service2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.app.base.common.Command;
import com.app.base.common.Logger;
import com.app.base.common.StringCallback;
import com.app.util.TaskQueue;
import com.app.core.util.FileUtils;
import com.player.model.PlayListItem;
import com.player.model.Player;
import com.player.model.TypedPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, TypedPlayer<Integer> {

    /**
     * logger is used without a null check on error paths and in onCompletion, so it must be
     * assigned before playback starts.
     */
    public static Logger logger = null;
    public static String logTag;
    private MediaPlayer mediaPlayer;
    /**
     * index points into items and is brought back within bounds by selectItem, previous and next;
     * lastPosition is the seek target in onPrepared when the item is null.
     */
    private int index = 0, volume = 100, lastPosition = 0;
    private boolean shuffle, released = false;
    private Random random;
    private List<PlayListItem> items = new ArrayList<>();
    private StringCallback errorListener, progressListener;
    private TaskQueue<Integer> ticker = null;
    public long  playingAt = -1;
    private Command stateListener;
    private Context context;

    public AudioPlayer(Context aContext) {
        context = aContext;
        index = 0;
        random = new Random();
        initPlayer();

        initLogTag();
        // The queue is built around this player and given one worker; play and selectItem only
        // enqueue onto it.
        ticker = new TaskQueue<>(this, logger, logTag);
        ticker.startWorkers(1);
    }

    public static void initLogTag() {
        logTag = FileUtils.lookupMessage("");
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Loads the item at index: reset first puts the player back in the state where setDataSource
     * is accepted, then prepare runs synchronously. A missing path or a directory skips to next,
     * and any exception clears the item's resume position and also moves on, so one bad file does
     * not stop the list.
     */
    private void playCurrent() {
        if (items.size() <= 0)
            return;
        PlayListItem pfile = null;
        try {
            mediaPlayer.reset();
            pfile = items.get(index);
            if (pfile == null)
                return;
            File fFile = new File(pfile.filePath);
            if (!fFile.exists() || fFile.isDirectory()) {
                next();
                return;
            }
            mediaPlayer.setDataSource(pfile.filePath);
            mediaPlayer.prepare();
            if (progressListener != null)
                progressListener.accept(pfile.key);

        } catch (Exception ex) {
            logger.error(logTag, ex.getMessage());
            if (pfile != null)
                pfile.resumePosition = 0;
            next();
        }
    }

    public Player setStateListener(Command cmd) {
        stateListener = cmd;
        return this;
    }

    public Player setErrorListener(StringCallback cmd) {
        errorListener = cmd;
        return this;
    }

    public void finish() {
        release();
    }

    public void setVolume(int aValue) {
        volume = aValue;
        if (mediaPlayer == null)
            return;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes mute the player whatever volume was requested.
        switch (manager.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT:
                mediaPlayer.setVolume(0, 0);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                mediaPlayer.setVolume(0, 0);
                break;
            default:
                // Maps 0–100 to a logarithmic level: 100 gives 1.0, 90 gives 1 - ln 10 / ln 100 =
                // 0.5, 50 gives about 0.15, and 0 gives 0. Math.max keeps the logarithm's argument
                // at 1 or more, so 99 and above all give full volume.
                float level = (float) (1.0 - Math.log(Math.max(1, 100 - aValue)) / Math.log(100));
                mediaPlayer.setVolume(level, level);
                break;
        }

    }

    public void setPlayingAt(long aValue) {
        playingAt = aValue;
    }

    /**
     * An item whose key already exists is selected rather than added again; either way the
     * selected item is scheduled to play.
     */
    public void addItem(PlayListItem aItem) {
        for (int i = 0; i < items.size(); i++) {
            if (aItem.sameKeyAs(items.get(i))) {
                selectItem(i);
                return;
            }
        }
        items.add(aItem);
        selectItem(items.size() - 1);
    }

    public void scheduleStart(Integer aValue) {
        ticker.enqueue(aValue);
    }

    /**
     * Appends without starting playback and renumbers every item's index to its list position, so
     * adding two items to a list of three gives them 3 and 4.
     */
    public void addItems(List<PlayListItem> aItems) {
        try {
            items.addAll(aItems);
            for (int i=0; i<items.size(); i++){
                items.get(i).index = i;
            }
        } catch (Exception ex) {
            logger.error(logTag, ex.getMessage());
        }
    }

    public void setShuffle(boolean flag) {
        shuffle = flag;
    }

    public boolean onInfo(int what, int extra) {
        return false;
    }

    public boolean test(Integer anItem, int aTag) {
        playCurrent();
        return true;
    }

    public Player setProgressListener(StringCallback aProgressListener) {
        progressListener = aProgressListener;
        return this;
    }

    public void clear() {
        try {
            items.clear();
            index = 0;
        } catch (Exception ex) {
            logger.error(logTag, ex.getMessage());
        }
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    /**
     * Saves the position into the item only while playing, so pausing twice does not overwrite it;
     * onPrepared later seeks back to it.
     */
    public void pause() {
        if (mediaPlayer.isPlaying()) {
            PlayListItem item = items.get(index);
            if (item != null) {
                item.resumePosition = mediaPlayer.getCurrentPosition();
            }
        }
        mediaPlayer.pause();
    }

    public void selectItem(int aIndex) {
        index = aIndex;
        if (index >= items.size() || index < 0)
            index = 0;
        scheduleStart(0);
    }

    public void previous() {
        if (items.size() <= 0)
            return;
        // Wraps from the first item to the last: with three items, index 0 becomes 2.
        index--;
        if (index < 0)
            index = items.size() - 1;
        if (index >= items.size() || index < 0)
            index = 0;
        play();
    }

    public void next() {
        if (items.size() <= 0)
            return;
        // Shuffle needs at least two items, otherwise the loop could never draw an index different
        // from the current one.
        if (items.size() > 1 && shuffle) {
            int i = index;
            while (i == index)
                i = random.nextInt(items.size());
            index = i;
        } else {
            index++;
            if (index >= items.size() || index < 0)
                index = 0;
        }
        play();
    }

    public long getPlayingAt() {
        return playingAt;
    }

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public String getCurrentKey() {
        PlayListItem item = getCurrentItem();
        return item != null ? item.key : "";
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public PlayListItem getCurrentItem() {
        if (items.size() == 0 || index < 0 || index > items.size() - 1)
            return null;
        return items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public void play() {
        scheduleStart(0);
    }

    /**
     * stop can fail in some player states, so its exception is logged and release still runs; the
     * ticker is stopped afterwards.
     */
    public void release() {
        try {
            mediaPlayer.stop();
        } catch (Exception ex) {
            logger.error(logTag, ex.getMessage());
        }
        mediaPlayer.release();
        ticker.stop();
        released = true;
    }

    /**
     * Clears the resume position so the finished item starts from the beginning next time, then
     * advances and calls the hook.
     */
    public void onCompletion(MediaPlayer player) {
        logger.debug("onCompletion");
        PlayListItem item = items.get(index);
        if (item != null) {
            item.resumePosition = 0;
        }
        next();
        onPlayEnded();
    }

    /**
     * Each step has its own try block, so a failure while reporting does not prevent the reset and
     * advance. Returning true marks the error as handled, so MediaPlayer does not also call
     * onCompletion, which would advance a second time.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PlayListItem item = null;

        try {
            logger.error(logTag, "onError");
            item = items.get(index);
            File fFile = new File(item.filePath);
            String message = String.format("", item.key, fFile.getName(), what, extra, mp.getCurrentPosition(), mp.getDuration());
            logger.error(logTag, message);
            if (errorListener != null)
                errorListener.accept(message);
        } catch (Exception ex) {
            logger.error(logTag, ex.getMessage());
        }

        try {
            if (item != null) {
                item.resumePosition = 0;
            }
            mp.reset();
            logger.error(logTag, "onError reset");
        } catch (Exception ex) {
            logger.error(logTag, ex.getMessage());
        }

        try {
            next();
            logger.error(logTag, "onError playNext");
        } catch (Exception ex) {
            logger.error(logTag, ex.getMessage());
        }

        onInfo(what, extra);
        return true;
    }

    /**
     * Seeks to the item's saved position, 0 for a fresh item, before starting; this is how pause
     * and resume connect across reloads.
     */
    public void onPrepared(MediaPlayer player) {
        PlayListItem item = items.get(index);
        if (item != null) {
            player.seekTo(item.resumePosition);
        } else {
            player.seekTo(lastPosition);
        }
        player.start();
        onPlayStarted();
    }

    // Hook called once playback has started; does nothing by default.
    public void onPlayStarted() {
    }

    // Hook called after a track completes; does nothing by default.
    public void onPlayEnded() {
    }
}
