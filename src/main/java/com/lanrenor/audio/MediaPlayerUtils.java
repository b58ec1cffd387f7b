/*
 * Drives two kinds of playback from static state: a MediaPlayer for media files, and AiSound for
 * sound effects with an optional background track. Both kinds share currentPath. Starting an
 * effect releases the media player, and effect loads are posted to the sound handler, where only
 * the newest pending load is kept. One progress runnable, re-armed every 50 ms, reports the effect
 * position while soundEffectPlaying is set and otherwise the player's position. NativeBridge
 * receives position and play-state updates, and effect parameters are kept in fields so an effect
 * can be replayed or resumed from saved positions.
 */
package com.lanrenor.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.lanrenor.NativeBridge;

import io.microshow.aisound.AiSound;

import java.io.File;

public class MediaPlayerUtils {

    public static final String LOG_TAG = "MediaPlayerUtils";

    /**
     * Path of the media file or sound effect started last; playMedia and playSoundEffect compare
     * against it to choose between adjusting the current playback and starting over.
     */
    private static String currentPath = "";
    private static String bgPath = "";
    private static MediaPlayer player;

    private static int seekPosition;
    /**
     * End point for media playback, in the same unit as MediaPlayer.getCurrentPosition; the
     * progress runnable releases the player once the position reaches it.
     */
    private static int duration;
    /**
     * Each run re-arms itself via scheduleProgressUpdate, so polling goes on until there is
     * neither an effect flag nor a player; effect mode takes priority even when a player exists.
     */
    private static Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (soundEffectPlaying) {
                int pos = AiSound.getPosition();
                if (pos > 0) {
                    NativeBridge.Companion.getInstance().notifyPlayPosition(pos);
                }

                scheduleProgressUpdate();
            } else if (player != null) {
                int pos = player.getCurrentPosition();
                NativeBridge.Companion.getInstance().notifyPlayPosition(pos);
                scheduleProgressUpdate();

                // stop once the expected duration has been reached
                if (pos >= duration) {
                    // The update scheduled just above still fires once, finds player null, and if
                    // no effect is playing it stops re-arming.
                    releasePlayer(true);
                }
            }
        }
    };

    /**
     * 1. stop previous sound effect play
     * 2. change or play sound effect
     */
    private static void doPlaySoundEffect(final String path, final int type, final int seekPosition, final String bgPath, final int bgType, final int bgSeekPosition, final String selfParam){
        LogUtils.logDebug(LOG_TAG, "doPlaySoundEffect type:" + type + ", seekPositon:" + seekPosition +
                ", bgPath:" + bgPath + ", bgType:" + bgType + ", bgSeekPosition:" + bgSeekPosition);
        // close when playing media
        releasePlayer(false);
        // 如果播放的是相同的音效文件，则使用新的参数替换正在播放的音效
        if (AiSound.isPlay() && currentPath.equals(path)) {
            // The background flag comes from bgPath, so a null or empty bgPath plays the effect
            // alone; the running effect takes the new parameters instead of being reloaded.
            AiSound.changePlaySound(path, type, seekPosition, !TextUtils.isEmpty(bgPath), bgPath, bgType, bgSeekPosition, selfParam);
            scheduleProgressUpdate();
            return;
        }

        /*
         * 如果是切换另外的音效就重新加载并播放。
         * 1.异步执行；
         * 2.仅保留最新的Runnable
         */
        if (pendingRunnable != null) {
            ThreadUtils.getSoundHandler().removeCallbacks(pendingRunnable);
        }

        // Runs on the sound handler thread; the code after playSound reads the static fields, not
        // the captured arguments, so it replays whatever playSoundEffect stored last.
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug(LOG_TAG,"doPlaySoundEffect callback");
                // 先停止旧的音效
                if (AiSound.isPlay()) {
                    AiSound.stopSound();
                }

                scheduleProgressUpdate();

                AiSound.playSound(path, type, seekPosition, !TextUtils.isEmpty(bgPath), bgPath, bgType, bgSeekPosition, selfParam);
                LogUtils.logDebug(LOG_TAG,"doPlaySoundEffect AiSound.playSound sIsSoundEffectPlaying -> " + soundEffectPlaying);

                // 仍处于音效播放状态时重新播放，否则停止并重置进度
                if (soundEffectPlaying) {
                    stopSoundEffectAudio(false);

                    // 仅恢复或直接播放
                    if (soundEffectPaused) {
                        soundEffectPaused = false;
                        // Re-enters doPlaySoundEffect, so a new load replaces pendingRunnable
                        // unless AiSound still reports the same path playing, in which case only
                        // the parameters change.
                        doPlaySoundEffect(currentPath, soundEffectType, savedSeekPosition,
                                MediaPlayerUtils.bgPath, MediaPlayerUtils.bgType, savedBgSeekPosition, MediaPlayerUtils.selfParam);
                    } else {
                        doPlaySoundEffect(currentPath, soundEffectType, 0, MediaPlayerUtils.bgPath, MediaPlayerUtils.bgType, 0, MediaPlayerUtils.selfParam);
                    }
                    NativeBridge.Companion.getInstance().notifyPlayState(true);
                } else {
                    stopSoundEffectAudio(true);
                    NativeBridge.Companion.getInstance().notifyPlayPosition(0);
                    NativeBridge.Companion.getInstance().notifyPlayState(false);
                }
            }
        };
        ThreadUtils.getSoundHandler().post(pendingRunnable);
        // stop any sound that is still playing
        if (AiSound.isPlay()) {
            AiSound.stopSound();
        }
    }

    /**
     * Newest effect load posted to the sound handler; doPlaySoundEffect and saveSoundEffect remove
     * it before posting their own work so a load still queued does not run after a newer request.
     */
    static Runnable pendingRunnable;

    /**
     * soundEffectPlaying is set by playSoundEffect and cleared only by resetSoundEffect;
     * soundEffectPaused is set by pauseSoundEffect and cleared on resume, reset or replay.
     */
    static boolean soundEffectPlaying = false;
    static boolean soundEffectPaused = false;

    /**
     * last sound effect parameters, reused when replaying
     */
    static int soundEffectType = 0;
    static int bgType = 0;

    /**
     *
     * @param path sound effect path
     */
    private static void savePosition(String path){

        // Both saved positions are overwritten on every call, so another path or an unpaused state
        // resets them to 0; a paused effect on the same path at 12000 with background at 3000
        // keeps those two values.
        int changePlaySoundSeekPosition = 0;
        int changePlaySoundBgSeekPosition = 0;

        /*
         * positions are only kept when the same sound effect is playing and paused,
         * otherwise playback starts from 0
         */
        if (soundEffectPlaying && soundEffectPaused && currentPath.equals(path)) {
            changePlaySoundSeekPosition = AiSound.getPosition();
            changePlaySoundBgSeekPosition = AiSound.getBgPosition();
        }

        savedSeekPosition = changePlaySoundSeekPosition;
        savedBgSeekPosition = changePlaySoundBgSeekPosition;
    }

    static int savedSeekPosition = 0;
    static int savedBgSeekPosition = 0;

    static String selfParam = "";

    public static void pauseMedia(){
        if (player != null) {
            player.pause();
        }
    }

    public static void pauseSoundEffect() {
        LogUtils.logDebug(LOG_TAG, "pauseSoundEffect sIsSoundEffectPlaying -> " + soundEffectPlaying);
        if (soundEffectPlaying) {
            soundEffectPaused = true;
            AiSound.pauseSound();
            // Must follow setting soundEffectPaused, because savePosition only captures the live
            // AiSound positions when the effect is marked paused on the same path.
            savePosition(currentPath);
            NativeBridge.Companion.getInstance().notifyPlayPosition(AiSound.getPosition());
            cancelProgressUpdate();
        }
    }

    /**
     * 当前位置，总时长，路径，是本地还是网络的
     * @param pos
     * @param _duration
     * @param path
     * @param selfParam
     */
    public static void playMedia(int pos, int _duration, String path, String selfParam){
        // A paused player is not playing, so asking for the same path after pauseMedia tears the
        // player down and prepares it again from pos instead of seeking.
        if (player != null && player.isPlaying() && currentPath.equals(path)) {
            player.seekTo(pos);
            return;
        }
        stopMedia();
        seekPosition = pos;
        duration = _duration;
        String filePath = path.trim();
        // TextUtils.isEmpty treats null as empty, so a null or empty selfParam marks a local file,
        // which must exist and be non-empty; any other selfParam skips the file checks.
        boolean isLocal = TextUtils.isEmpty(selfParam);
        LogUtils.logDebug(LOG_TAG, "playMedia path:" + filePath + "， selfParam：" + selfParam + ", isLocal:" + isLocal);
        File file = new File(filePath);
        if ((isLocal && file.exists() && file.length() > 0) || !isLocal) {
            try {
                if (player == null) {
                    player = new MediaPlayer();
                }

                currentPath = path;

                LogUtils.logDebug(LOG_TAG, "playMedia path:" + filePath + "， selfParam：" + selfParam + ", isLocal:" + isLocal);
                player.setDataSource(filePath);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        LogUtils.logDebug(LOG_TAG,"playMedia onPrepared");

                        // Seeking waits for preparation, since MediaPlayer cannot seek before it
                        // is prepared; polling starts at the same moment.
                        mediaPlayer.seekTo(pos);
                        mediaPlayer.start();
                        scheduleProgressUpdate();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        LogUtils.logDebug(LOG_TAG,"playMedia onCompletion");
                        releasePlayer(true);
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        LogUtils.logDebug(LOG_TAG,"playMedia onError");
                        releasePlayer(true);
                        return false;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                releasePlayer(true);
            }
        }
    }

    public static void playSoundEffect(String path, int type, String bgPath, int bgType, String selfParam){
        // Runs before currentPath changes, so savePosition compares the new path with the previous
        // one: replaying a paused effect keeps its positions, while a different effect starts at
        // 0.
        savePosition(path);
        soundEffectPlaying = true;
        currentPath = path;

        MediaPlayerUtils.bgPath = bgPath;
        soundEffectType = type;
        MediaPlayerUtils.bgType = bgType;
        MediaPlayerUtils.selfParam = selfParam;

        LogUtils.logDebug(LOG_TAG, "playSoundEffect type:" + type + ", seekPositon:" + savedSeekPosition +
                ", bgPath:" + bgPath + ", bgType:" + bgType + ", bgSeekPosition:" + savedBgSeekPosition);
        doPlaySoundEffect(currentPath, soundEffectType, savedSeekPosition, MediaPlayerUtils.bgPath, MediaPlayerUtils.bgType, savedBgSeekPosition, MediaPlayerUtils.selfParam);
    }

    public static void resumeSoundEffect(){
        if (soundEffectPlaying && soundEffectPaused) {
            soundEffectPaused = false;
            AiSound.resumeSound();
            scheduleProgressUpdate();
        }
    }

    public static void saveSoundEffect(String path, String outputPath, int type, int bgType, String bgPath, String selfParam, AiSound.IAiSoundListener listener){
        // Dropping the queued load and resetting the flags first keeps a pending playback from
        // starting after the save is requested.
        if (pendingRunnable != null) {
            ThreadUtils.getSoundHandler().removeCallbacks(pendingRunnable);
        }

        resetSoundEffect();

        LogUtils.logDebug(LOG_TAG, "saveSoundEffect -> " + type +", "+ outputPath + ", " + bgType + ", " + bgPath);

        ThreadUtils.getSoundHandler().post(new Runnable() {
            @Override
            public void run() {
                AiSound.saveSoundAsync(path, outputPath, type, !TextUtils.isEmpty(bgPath), bgPath, bgType, selfParam, listener);
            }
        });
    }

    private static void scheduleProgressUpdate(){
        // Cancelling before rescheduling keeps calls from several paths from stacking extra
        // progress callbacks.
        ThreadUtils.cancel(progressRunnable);
        ThreadUtils.runDelayed(progressRunnable, 50);
    }

    public static void stopMedia(){
        releasePlayer(false);
    }

    /**
     * notify is true when playback ended by itself or failed and false when the player is replaced
     * or stopped on request, so only the first case reports not-playing.
     */
    private static void releasePlayer(boolean notify){
        if (player != null) {
            // reset, unlike stop, is allowed in every state, also while preparing or after an error
            player.reset();
            player.release();
            player = null;
        }
        if (notify){
            NativeBridge.Companion.getInstance().notifyPlayState(false);
        }
    }

    private static void cancelProgressUpdate() {
        ThreadUtils.cancel(progressRunnable);
    }

    public static void resetSoundEffect(){
        // Progress polling is not cancelled here; its next tick sees soundEffectPlaying false and
        // falls back to the media player, or stops if there is none.
        soundEffectPlaying = false;
        soundEffectPaused = false;
        stopSoundEffectAudio(false);
    }

    private static void stopSoundEffectAudio(boolean stop) {
        LogUtils.logDebug(LOG_TAG,"stopSoundEffect -> " + stop);
        // With stop true the bridge also hears not-playing; callers pass false when another effect
        // starts right after or, as in resetSoundEffect, no report is wanted.
        AiSound.stopSound();

        if (stop) {
            NativeBridge.Companion.getInstance().notifyPlayState(false);
        }
    }
}
