// Stand-in for AiSound (io.microshow.aisound, not served): a voice-effect player and renderer, that is a
// device and an effects engine, so it applies no effect and plays no sound. playSound holds the calling
// thread while a position clock runs over the sound's duration, until it has played out or is stopped;
// pause holds the clock. saveSoundAsync writes the source to the output file, then tells the listener.
package io.microshow.aisound;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AiSound {

    public interface IAiSoundListener {
        void onFinish();
    }

    private static final Object lock = new Object();
    private static boolean playing;
    private static boolean paused;
    private static int generation;
    private static int duration;
    private static long startPosition;
    private static long startTime;
    private static long bgOffset;

    public static void init(Context context) {
    }

    public static boolean isPlay() {
        synchronized (lock) {
            return playing;
        }
    }

    public static void playSound(String path, int type, int seekPosition, boolean hasBg, String bgPath,
                                 int bgType, int bgSeekPosition, String selfParam) {
        int soundDuration = durationOf(path);
        synchronized (lock) {
            int mine = ++generation;
            playing = true;
            duration = soundDuration;
            seek(seekPosition, bgSeekPosition);
            try {
                while (generation == mine && position() < duration) {
                    lock.wait(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (generation == mine) {
                playing = false;
            }
        }
    }

    public static void changePlaySound(String path, int type, int seekPosition, boolean hasBg, String bgPath,
                                       int bgType, int bgSeekPosition, String selfParam) {
        synchronized (lock) {
            seek(seekPosition, bgSeekPosition);
            lock.notifyAll();
        }
    }

    public static void stopSound() {
        synchronized (lock) {
            generation++;
            playing = false;
            paused = false;
            lock.notifyAll();
        }
    }

    public static void pauseSound() {
        synchronized (lock) {
            if (!paused) {
                startPosition = position();
                paused = true;
            }
        }
    }

    public static void resumeSound() {
        synchronized (lock) {
            if (paused) {
                startTime = SystemClock.uptimeMillis();
                paused = false;
            }
        }
    }

    public static int getPosition() {
        synchronized (lock) {
            return playing ? (int) position() : 0;
        }
    }

    public static int getBgPosition() {
        synchronized (lock) {
            return playing ? (int) (position() + bgOffset) : 0;
        }
    }

    public static void saveSoundAsync(final String path, final String outputPath, int type, boolean hasBg,
                                      String bgPath, int bgType, String selfParam, final IAiSoundListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Files.copy(new File(path).toPath(), new File(outputPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onFinish();
            }
        }).start();
    }

    private static void seek(int seekPosition, int bgSeekPosition) {
        startPosition = seekPosition;
        startTime = SystemClock.uptimeMillis();
        bgOffset = bgSeekPosition - seekPosition;
        paused = false;
    }

    private static long position() {
        return paused ? startPosition : startPosition + SystemClock.uptimeMillis() - startTime;
    }

    private static int durationOf(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }
}
