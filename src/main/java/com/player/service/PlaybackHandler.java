/*
 * Runs the playback side of a service by taking looper messages, dispatching them by their what
 * code, and replying through message.replyTo with a "true" or "false" argument. The handlers load
 * play lists from the file store into an AudioPlayer and drive play, pause, next, previous, seek,
 * status and export. Player callbacks wired in setupPlayerCallbacks become broadcasts, and a
 * ServiceRestarter built with 500 repeatedly runs checkPlayerProgress. The playingStateEnabled
 * flag gates the progress and playing broadcasts, and playingPaused records whether focus or error
 * handling paused the player. clearTasks undoes what the constructor set up.
 */
package com.player.service;

import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.app.base.common.Command;
import com.app.base.common.StringCallback;
import com.app.base.common.Worker;
import com.app.player.config.AppConstants;
import com.app.util.BackgroundTask;
import com.app.core.util.FileUtils;
import com.app.util.ResourceLookup;
import com.app.util.ServiceHandler;
import com.app.util.ServiceRestarter;
import com.player.db.PlayListFileDao;
import com.player.model.ErrorListener;
import com.player.model.PlayListItem;
import com.player.model.TypedPlayer;
import com.player.service2.AudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ui.widget.BroadcastReceiverService;

public class PlaybackHandler extends ServiceHandler implements AudioManager.OnAudioFocusChangeListener, ErrorListener
{

    /**
     * True only after onAudioFocusChange or onErrorMessage paused a playing player, so a later
     * gain resumes that playback but never one the user paused.
     */
    private boolean playingPaused = false;
    private static String EMPTY_TITLE = "";
    /**
     * Created in the constructor. Every handler except onAudioFocusChange uses it without a null
     * check.
     */
    public TypedPlayer<Integer> playerController = null;
    private ServiceRestarter<Service> delayedTask = null;

    /**
     * Order matters: initLibraries sets AudioPlayer's static logger before the player is built,
     * and the player exists before the poller that reads it is created.
     */
    public PlaybackHandler(Looper looper, Service service)
    {
        super(looper, service);
        initLibraries();
        setupPlayerController();

        // The command runs checkPlayerProgress on each cycle. clearTasks finishes this task before
        // finishing the player.
        this.delayedTask = new ServiceRestarter<Service>(
            this.service, 500, new Command(){
            public void execute(){
                checkPlayerProgress();
            }
        });
        // The static logger is assigned before the receiver is constructed, so it is available
        // from the start.
        BroadcastReceiverService.logger = PlaybackHandler.this.logger;
        this.receiver = new BroadcastReceiverService();
        // Back reference the receiver uses to reach this handler. clearTasks sets it to null
        // before unregistering.
        this.receiver.handler = this;

        // Only the phone-state action is filtered. The application context is used both here and
        // in clearTasks, so register and unregister match.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        Context context = service.getApplicationContext();
        context.registerReceiver(this.receiver, filter);
    }

    private static String PROGRESS_FORMAT = "";
    /**
     * Gates the 210 progress and 207 playing broadcasts. Code 250 and most control messages set it
     * true; only code 251 sets it false.
     */
    private boolean playingStateEnabled = false;
    private RemoteViews notification = null;
    private BroadcastReceiverService receiver = null;

    @Override
    public void clearTasks(){
        // The poller stops first so it cannot query a finished player. The receiver is detached
        // and unregistered before the base class cleans up.
        this.delayedTask.finish();
        this.playerController.finish();
        this.receiver.handler = null;
        this.service.getApplicationContext().unregisterReceiver(this.receiver);
        super.clearTasks();
    }

    /**
     * Shares this handler's logger with AudioPlayer's static state. A failure is only logged, and
     * construction continues.
     */
    public void initLibraries()
    {
        try{
            AudioPlayer.logger = PlaybackHandler.this.logger;
            AudioPlayer.initLogTag();
        }
        catch(Exception ex){
            logException(ex);
        }
    }

    @Override
    protected void onStop(Message message)
    {
        try
        {
            // Pauses only a playing player, then lets the base class handle the stop. Exceptions
            // are logged and not rethrown.
            if(this.playerController.isPlaying()){
                this.playerController.pause();
            }
            super.onStop(message);
        }catch(Exception ex){
            logException(ex);
        }
    }

    public void onPlayerStarted(){
    }

    /**
     * The player's error text is forwarded unchanged as broadcast code 203.
     */
    public void onPlayerError(String message)
    {
        this.broadcast(AppConstants.broadcastAction, 203, message);
    }

    /**
     * Called by delayedTask, so it returns quietly unless broadcasting is enabled and the player
     * is playing. Duration and position are formatted with PROGRESS_FORMAT and sent as code 210
     * only when the position is not past the duration. For example, position 180500 with duration
     * 180000 sends nothing.
     */
    public void checkPlayerProgress()
    {
        int duration = 0;
        int progress = 0;
        String info = "";
        try
        {
            if(!this.playingStateEnabled || !this.playerController.isPlaying())
            {
                return;
            }
            duration = this.playerController.getDuration();
            progress = this.playerController.getPosition();
            if(progress <= duration)
            {
                info = String.format(PROGRESS_FORMAT, duration, progress);
                this.broadcast(AppConstants.broadcastAction, 210, info);
            }
        }
        catch(Exception ex)
        {
            logException(ex);
        }
    }

    /**
     * Progress callback from the player. The key is forwarded as code 207 only while
     * playingStateEnabled is true.
     */
    public void onPlayerPlaying(String key)
    {
        if(this.playingStateEnabled)
        {
            this.broadcast(AppConstants.broadcastAction, 207, key);
        }
    }

    /**
     * Applies the stored shuffle setting once at start; handleStatusMessage reapplies it later.
     */
    private void setupPlayerController()
    {
        this.playerController = new AudioPlayer(service);
        setupPlayerCallbacks();
        boolean shuffle = this.fileStore.getBooleanSetting(AppConstants.shuffleKey);
        playerController.setShuffle(shuffle);
    }

    @Override
    public void handleMessage(Message message)
    {
        try
        {
            // Code 0 is not logged.
            if(message.what != 0)
            {
                this.logDebug(String.format(
                    "", FileUtils.lookupMessage(""), 
                    Integer.valueOf(message.what), message.obj)
                );
            }
            // Codes 250 and 251 only switch the broadcast flag. Most playback commands switch it
            // on before running, so their later callbacks are broadcast; codes 3, 253 and 254
            // leave it unchanged. Unknown codes go to the base class, and any exception is logged
            // here.
            switch(message.what)
            {
                case 3:
                    this.onStop(message);
                    break;
                case 250:
                    this.playingStateEnabled = true;
                    break;
                case 251:
                    this.playingStateEnabled = false;
                    break;
                case 202:
                    this.playingStateEnabled = true;
                    this.handlePauseMessage(message);
                    break;
                case 204:
                    this.playingStateEnabled = true;
                    this.handleNextMessage(message);
                    break;
                case 205:
                    this.playingStateEnabled = true;
                    this.handlePreviousMessage(message);
                    break;
                case 206:
                    this.playingStateEnabled = true;
                    this.handlePlayListChangedMessage(message);
                    break;
                case 208:
                    this.playingStateEnabled = true;
                    this.handleInfoMessage(message);
                    break;
                case 209:
                    this.playingStateEnabled = true;
                    this.handleAddFileMessage(message);
                    break;
                case 211:
                    this.playingStateEnabled = true;
                    this.handleSeekMessage(message);
                    break;
                case 252:
                    this.playingStateEnabled = true;
                    this.handleTogglePlayMessage(message);
                    break;
                case 253:
                    this.handleStatusMessage(message);
                    break;
                case 254:
                    this.handleExportMessage(message);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
        catch(Exception ex)
        {
            logException(ex);
        }
    }

    /**
     * The decoded argument is a position parsed as an int. A seek happens only while playing and
     * only when the position is between 0 and the duration, so 5000 with duration 4000 is ignored
     * silently. A parse failure reaches replyError.
     */
    private void handleSeekMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            String arg = this.getMessageArg(message);
            int ms = Integer.parseInt(this.decodeArg(arg));
            if(this.playerController.isPlaying()){
                int duration = this.playerController.getDuration();
                if(ms >= 0 && ms <= duration){
                    this.playerController.seekTo(ms);
                }

            }
        }
        catch(Exception ex){
            logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * Positive values, the gain constants of AudioManager, resume playback only if this listener
     * paused it. Zero or negative values, the loss and duck constants, pause a playing player and
     * set playingPaused.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if(this.playerController != null){
            if(focusChange > 0){
                if (this.playingPaused){
                    this.playerController.play();
                }
                this.playingPaused = false;
            }
            else{
                if (this.playerController.isPlaying()) {
                    this.playingPaused = true;
                    this.playerController.pause();
                }
            }
        }
    }

    /**
     * Code 0 behaves like a focus gain, and codes 1 and 2 like a focus loss. Other codes are
     * ignored.
     */
    @Override
    public void onErrorMessage(int messageCode, String messageText) {
        try {
            switch (messageCode) {
                case 0:
                    if (this.playingPaused) {
                        this.playerController.play();
                    }
                    this.playingPaused = false;
                    break;
                case 1:
                    if (this.playerController.isPlaying()) {
                        this.playingPaused = true;
                        this.playerController.pause();
                    }
                    break;
                case 2:
                    if (this.playerController.isPlaying()) {
                        this.playingPaused = true;
                        this.playerController.pause();
                    }
                    break;
            }
        }
        catch(Exception ex){
            this.logException(ex);
        }
    }

    /**
     * The setters are chained on the value each returns. If wiring fails, the failure is only
     * logged and the player runs without the remaining callbacks.
     */
    private void setupPlayerCallbacks()
    {
        try {
            this.playerController.setStateListener(new Command() {
                @Override
                public void execute() {
                    PlaybackHandler.this.onPlayerStarted();
                }
            }).setErrorListener(new StringCallback() {
                @Override
                public void accept(String message) {
                    PlaybackHandler.this.onPlayerError(message);
                }
            }).setProgressListener(new StringCallback() {
                @Override
                public void accept(String message) {
                    PlaybackHandler.this.onPlayerPlaying(message);
                }
            });
        }
        catch(Exception ex){
            this.logException(ex);
        }
    }

    /**
     * The argument is a play list id, used only when the player's queue is empty. If loading that
     * list fails, the reply reports whether something is still playing. Otherwise the player steps
     * back and the reply is "true".
     */
    private void handlePreviousMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            String argstr = this.getMessageArg(message);
            String arg = this.decodeArg(argstr);
            long playListId = Long.parseLong(arg);
            boolean playing = this.playerController.getItemCount() > 0;
            if(!playing)
            {
                playing = this.loadPlayListFiles(playListId);
                if(!playing)
                {
                    if(this.playerController.isPlaying()){
                        this.setMessageArg(result, "true");
                    }
                    else{
                        this.setMessageArg(result, "false");
                    }
                    if(message.replyTo != null){
                        message.replyTo.send(result);
                    }
                    return;
                }
            }
            this.playerController.previous();
            this.setMessageArg(result, "true");
            if(message.replyTo != null){
                message.replyTo.send(result);
            }
            return;
        }
        catch(Exception ex){
            this.logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * Reloads only when the changed list is the one currently loaded. If the reload finds no
     * existing files, the queue is cleared. Either way the reply reports whether the player is
     * playing.
     */
    private void handlePlayListChangedMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            String argstr = this.getMessageArg(message);
            String arg = this.decodeArg(argstr);
            long playListId = Long.parseLong(arg);
            long playingAt = this.playerController.getPlayingAt();
            if(playingAt >= 0 && playListId == playingAt)
            {
                boolean success = this.loadPlayListFiles(playListId);
                if(!success){
                    this.playerController.clear();
                }
            }
            if(this.playerController.isPlaying()){
                this.setMessageArg(result, "true");
            }
            else{
                this.setMessageArg(result, "false");
            }
            if(message.replyTo != null){
                message.replyTo.send(result);
            }
        }
        catch(Exception ex){
            this.logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * The argument is a play list file row id. Its row gives the owning list, which is loaded
     * first when it is positive and differs from the loaded one; the result of that load is
     * ignored.
     */
    private void handleAddFileMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            String argstr = this.getMessageArg(message);
            String arg = this.decodeArg(argstr);
            long playListFileId = Long.parseLong(arg);
            Map<String, String> row = this.fileStore.getPlayListFile(playListFileId);
            // Throws if the row lacks the column or holds no number, which ends in replyError.
            long playListId = Long.parseLong(row.get(PlayListFileDao.playListIdColumn));
            long playingAt = this.playerController.getPlayingAt();
            if(playListId > 0
                && playListId != playingAt)
            {
                this.loadPlayListFiles(playListId);
            }
            String filePath = row.get(PlayListFileDao.filePathColumn);
            File audioFile = new File(filePath);
            // A file missing from disk is not queued, and the reply reports whether the player is
            // playing.
            if(!audioFile.exists())
            {
                if(this.playerController.isPlaying()){
                    this.setMessageArg(result, "true");
                }
                else{
                    this.setMessageArg(result, "false");
                }
                if(message.replyTo != null){
                    message.replyTo.send(result);
                }
                return;
            }
            PlayListItem playListItem = new PlayListItem(playListId, playListFileId, audioFile.getAbsolutePath());
            this.playerController.addItem(playListItem);
            this.setMessageArg(result, "true");
            if(message.replyTo != null){
                message.replyTo.send(result);
            }
        }
        catch(Exception ex){
            this.logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * While playing, the reply argument is built by formatting "true" and the current key with
     * EMPTY_TITLE. Otherwise it is "false".
     */
    private void handleInfoMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            if(this.playerController.isPlaying())
            {
                this.setMessageArg(result, String.format(
                    PlaybackHandler.EMPTY_TITLE, "true", this.playerController.getCurrentKey()
                ));
            }
            else
            {
                this.setMessageArg(result, "false");
            }
            if(message.replyTo != null){
                message.replyTo.send(result);
            }
        }
        catch(Exception ex)
        {
            logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * Same flow as handlePreviousMessage, but it advances with next().
     */
    private void handleNextMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            String argstr = this.getMessageArg(message);
            String arg = this.decodeArg(argstr);
            long playListId = Long.parseLong(arg);
            boolean playing = this.playerController.getItemCount() > 0;
            if(!playing)
            {
                playing = this.loadPlayListFiles(playListId);
                if(!playing)
                {
                    if(this.playerController.isPlaying()){
                        this.setMessageArg(result, "true");
                    }
                    else{
                        this.setMessageArg(result, "false");
                    }
                    if(message.replyTo != null){
                        message.replyTo.send(result);
                    }
                    return;
                }
            }
            this.playerController.next();
            this.setMessageArg(result, "true");
            if(message.replyTo != null){
                message.replyTo.send(result);
            }
            return;
        }
        catch(Exception ex){
            logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * Loads the requested list only when it differs from playingAt. A failed load or an empty
     * queue replies with the current playing state.
     */
    private void handleTogglePlayMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            long playListId = 0;
            String arg = "";
            String argstr = this.getMessageArg(message);
            arg = this.decodeArg(argstr);
            playListId = Long.parseLong(arg);
            long playingAt = this.playerController.getPlayingAt();
            boolean playing = true;
            if(playingAt != playListId)
            {
                playing = this.loadPlayListFiles(playListId);
            }
            if(!playing || this.playerController.getItemCount() <= 0)
            {
                if(this.playerController.isPlaying()){
                    this.setMessageArg(result, "true");
                }
                else{
                    this.setMessageArg(result, "false");
                }
                if(message.replyTo != null){
                    message.replyTo.send(result);
                }
                return;
            }
            // When already playing, it pauses and zeroes the current item's resumePosition before
            // play() is called again below.
            if(this.playerController.isPlaying())
            {
                PlayListItem listItem = this.playerController.getCurrentItem();
                this.playerController.pause();
                listItem.resumePosition = 0;
            }
            this.playerController.play();
            this.setMessageArg(result, "true");
            if(message.replyTo != null){
                message.replyTo.send(result);
            }
            return;
        }
        catch(Exception ex){
            logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * Rereads the shuffle and volume settings. A negative volume skips setVolume. The reply
     * carries the shuffle flag as "true" or "false".
     */
    private void handleStatusMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            boolean shuffle = this.fileStore.getBooleanSetting(AppConstants.shuffleKey);
            this.playerController.setShuffle(shuffle);
            int volume = this.fileStore.getIntSetting(AppConstants.volumeKey);
            if(volume >= 0){
                this.playerController.setVolume(volume);
            }
            this.setMessageArg(result, shuffle + "");
            if(message.replyTo != null){
                message.replyTo.send(result);
            }
        }
        catch(Exception ex){
            logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * A playing player is paused and the reply is "false", whatever the id. Otherwise the
     * requested list is loaded if needed and played when the queue has items. If loading fails,
     * the queue loaded before still plays.
     */
    private void handlePauseMessage(Message message)
    {
        try
        {
            Message result = Message.obtain();
            result.what = message.what;
            String argstr = this.getMessageArg(message);
            String arg = this.decodeArg(argstr);
            long playListId = Long.parseLong(arg);
            if(this.playerController.isPlaying())
            {
                this.playerController.pause();
                this.setMessageArg(result, "false");
                if(message.replyTo != null){
                    message.replyTo.send(result);
                }
                return;
            }
            long playingAt = this.playerController.getPlayingAt();
            if(playingAt != playListId){
                this.loadPlayListFiles(playListId);
            }
            if(this.playerController.getItemCount() > 0)
            {
                this.playerController.play();
                this.setMessageArg(result, "true");
                if(message.replyTo != null){
                    message.replyTo.send(result);
                }
            }
            else
            {
                this.setMessageArg(result, "false");
                if(message.replyTo != null){
                    message.replyTo.send(result);
                }
            }
            return;
        }
        catch(Exception ex){
            logException(ex);
            this.replyError(message, ex);
        }
    }

    // Packs the existing files of a play list into an archive in the download folder.
    private void handleExportMessage(Message message)
    {
        try
        {
            String argstr = this.getMessageArg(message);
            String arg = this.decodeArg(argstr);
            long playListId = Long.parseLong(arg);
            // Reads every file row of the list (limit Integer.MAX_VALUE). An empty or null result
            // ends the export without a reply.
            List<Map<String, String>> playListFiles = this.fileStore.queryPlayListFiles(Integer.MAX_VALUE, null, playListId);
            if(playListFiles == null || playListFiles.size() == 0){
                return;
            }
            List<String> files = new ArrayList<String>();
            for(Map<String, String> row : playListFiles)
            {
                try
                {
                    String filePath = row.get(PlayListFileDao.filePathColumn);
                    File file = new File(filePath);
                    // Only paths that exist and are regular files go into the archive. A bad row
                    // is logged and skipped.
                    if(file.exists() && file.isFile()){
                        files.add(row.get(PlayListFileDao.filePathColumn));
                    }
                }
                catch(Exception ex){
                    this.logException(ex);
                }
            }
            if(files == null || files.size() <= 0){
                return;
            }
            File fileDir;
            String downloadDir = "/storage/emulated/0/download/";
            fileDir = new File(downloadDir);
            // When the shared download folder is missing or is a file, the app's external files
            // directory is used instead. A trailing separator is added so the name can be appended
            // to it.
            if(!fileDir.exists() || fileDir.isFile()){
                downloadDir = this.service.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                if(!downloadDir.endsWith("/") && !downloadDir.endsWith("\\")){
                    downloadDir = downloadDir + "/";
                }
            }
            Map<String, String> playListRow = this.fileStore.getPlayListById(playListId);
            String playListName = playListRow.get(PlayListFileDao.titleColumn);
            // The list title and a UTC timestamp go into the base name passed to
            // FileUtils.getUniqueZipPath.
            String utcTimestamp = FileUtils.getUtcTimestamp(null);
            String baseName = String.format("", downloadDir, playListName, utcTimestamp);

            StringBuilder log = new StringBuilder();
            final String zipPath = FileUtils.getUniqueZipPath(baseName);
            // Final copies let the anonymous worker capture the path list.
            final List<String> paths = files;
            // Runs through BackgroundTask. It zips the files, asks the media scanner to index the
            // archive, and broadcasts code 254 with the localized result label.
            Worker<StringBuilder> worker = new Worker<StringBuilder>(){

                @Override
                public boolean test(StringBuilder builder, int eventCode)
                {
                    try
                    {
                        // Resets the static cancel flag shared by all FileUtils.zipFiles callers
                        // before each export.
                        FileUtils.cancelled = false;
                        FileUtils.zipFiles(zipPath, paths, log);
                        MediaScannerConnection.scanFile(PlaybackHandler.this.service.getApplicationContext(),
                                new String[]{zipPath}, null, null);
                        PlaybackHandler.this.broadcast(AppConstants.broadcastAction,
                            254,
                            String.format(ResourceLookup.getInstance().getLabel("msg_export_playlist_result"), zipPath));
                    }
                    catch(Exception ex){
                        PlaybackHandler.this.logException(ex);
                        PlaybackHandler.this.replyError(message, ex);
                    }
                    // Returns true whether or not the export succeeded; a failure is reported only
                    // through replyError.
                    return true;
                }
            };
            BackgroundTask task = new BackgroundTask<StringBuilder>(worker);
            task.start(log);
            return;
        }
        catch(Exception ex){
            this.logException(ex);
            this.replyError(message, ex);
        }
    }

    /**
     * Rows whose file is missing or unparsable are skipped. The player is changed only when at
     * least one item remains, so a false result leaves the previous queue and playingAt untouched.
     * Any exception also yields false.
     */
    private boolean loadPlayListFiles(long playListId)
    {
        try
        {
            List<PlayListItem> playListItems;
            List<Map<String, String>> playListFiles = this.fileStore.queryPlayListFiles(Integer.MAX_VALUE, null, playListId);
            if(playListFiles == null || playListFiles.size() == 0){
                return false;
            }
            playListItems = new ArrayList<PlayListItem>();
            for(Map<String, String> row : playListFiles)
            {
                try
                {
                    String filePath = row.get(PlayListFileDao.filePathColumn);
                    File audioFile = new File(filePath);
                    if(audioFile.exists()){
                        // Each item takes the row's own PlayListId column and its SQLite rowid as
                        // the file id.
                        playListItems.add(new PlayListItem(Long.parseLong(row.get(PlayListFileDao.playListIdColumn)),
                            Long.parseLong(row.get("rowid")
                            ), audioFile.getAbsolutePath()));
                    }
                }
                catch(Exception ex){
                    this.logException(ex);
                }
            }
            if(playListItems == null || playListItems.size() <= 0){
                return false;
            }
            // Clearing first means the queue holds only this list. setPlayingAt records the id
            // that the other handlers compare against.
            this.playerController.clear();
            this.playerController.addItems(playListItems);
            this.playerController.setPlayingAt(playListId);
            return true;
        }
        catch(Exception ex){
            logException(ex);
        }
        return false;
    }
}
