/*
 * Turns audio into an MP4 video that shows a fixed cover image, optionally mixing in a background
 * track first. Work runs on a ThreadUtils worker. AudioEditUtils decodes inputs to WAV files in
 * the cache work directory, and mixMp3 combines them with WavUtil. exportToMp4 copies the WAV into
 * the MP4 directory, runs ffmpeg to pair it with the cover, copies the result to the requested
 * path and deletes the temporary files. Outcomes reach the caller through ConvertCallback from
 * background threads, except the up-front missing-input check in convertMp3ToMp4.
 */
package com.lanrenor.audio;

import android.media.MediaScannerConnection;
import android.os.SystemClock;

import com.gardatro.easyaudio.MyApplication;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;
import java.io.IOException;

public class Mp3Utils {

    static final String LOG_TAG = "Mp3Utils";

    /**
     * A missing input is reported on the caller's thread before any work is queued; everything
     * else runs on a worker.
     */
    public static void convertMp3ToMp4(final String inputMp3,final String outputMp4, final ConvertCallback callback) {
        if (!new File(inputMp3).exists()) {
            if (callback != null) {
                callback.onFileNotFound();
            }
            return;
        }
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug(LOG_TAG, "convertMp4 inputMp3:" + inputMp3 + ", outputMp4:" + outputMp4);
                String inputBaseName = getFileBaseName(inputMp3);
                // The WAV is named after the input's base name, so /a/song.mp3 becomes song.wav in
                // the cache work directory; recreateFile empties any leftover from an earlier run
                // with the same name.
                String wavPath = FileUtils.getCacheWorkPath(MyApplication.getAppContext(),inputBaseName + ".wav");
                recreateFile(wavPath);

                long startTime = SystemClock.elapsedRealtime();

                long durationUs = AudioEditUtils.getDurationUs(inputMp3);
                LogUtils.logDebug(LOG_TAG, "convertMp4 during:" + durationUs);
                // The decode range ends half a second (500000 µs) past the reported duration.
                AudioEditUtils.decodeAudioToPcm(inputMp3, wavPath, true,0,durationUs+500000);

                long cutTime = SystemClock.elapsedRealtime();
                try {
                    // next put wav file for encode
                    exportToMp4(wavPath, outputMp4, callback);

                    long encodeTime = SystemClock.elapsedRealtime();
                    LogUtils.logDebug(LOG_TAG, "convertMp4 cut1:" + (cutTime - startTime) + ", encode:" + (encodeTime - cutTime));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onIoError();
                    }
                }
            }
        });
    }

    private static void exportToMp4(String wavPath, final String outputMp4, final ConvertCallback callback) {
        if (!new File(wavPath).exists()) {
            if (callback != null) {
                callback.onFileNotFound();
            }
            return;
        }
        final long startTime = SystemClock.elapsedRealtime();

        // Takes the text after the last slash, e.g. /cache/work/song.wav gives song.wav; a path
        // without a slash is used whole.
        final String inputName = wavPath.split("/")[wavPath.split("/").length - 1];
        final String outputName = outputMp4.split("/")[outputMp4.split("/").length - 1];
        LogUtils.logDebug(LOG_TAG, "exportMp3Or4 inputName -> " + inputName + ", outputName -> " + outputName);

        // ffmpeg reads and writes copies under the MP4 directory with the same file names, while
        // the WAV in the cache work directory is left in place.
        final File tempInputWav = new File( FileUtils.getMp4Path(MyApplication.getAppContext(),inputName));
        final File tempOutputMp4 = new File(FileUtils.getMp4Path(MyApplication.getAppContext(),outputName));

        FileUtils.copyFile(new File(wavPath), tempInputWav);

        LogUtils.logDebug(LOG_TAG, "exportMp3Or4 during:" + AudioEditUtils.getDurationUs(wavPath));
        String coverPath = getCoverImagePath();
        // Only logged; the array below is what runs.
        String cmd = "ffmpeg" +
                " -loop 1 -i " + coverPath + " -i " +  tempInputWav.getAbsolutePath() + " -shortest " +
                tempOutputMp4.getAbsolutePath();
        LogUtils.logDebug(LOG_TAG, "exportMp3Or4 inputName -> " + inputName + ", outputName -> " + outputName);
        LogUtils.logDebug(LOG_TAG, "exportMp3Or4 inputWav -> " + wavPath + ", outputMp3Or4 -> " + outputMp4);
        LogUtils.logDebug(LOG_TAG, "exportMp3Or4 commands -> " + cmd);

        // paths are passed as single arguments so spaces in them are kept intact
        String[] commands = {"ffmpeg", "-loop", "1", "-i", coverPath, "-i", tempInputWav.getAbsolutePath(),
                "-shortest", tempOutputMp4.getAbsolutePath()};

        // -loop 1 repeats the single cover image as video frames and -shortest ends the output
        // when the audio input ends.
        RxFFmpegInvoke.getInstance().runCommand(commands, new RxFFmpegInvoke.IFFmpegListener() {
            @Override
            public void onFinish() {
                final long finishTime = SystemClock.elapsedRealtime();
                LogUtils.logDebug(LOG_TAG, "run commands onFinish useTime:" + (finishTime - startTime));

                // The copy to the requested path and the cleanup run on a worker, and onComplete
                // is called only after the copy.
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.copyFile(tempOutputMp4, new File(outputMp4));

                        try {
                            tempInputWav.delete();
                            tempOutputMp4.delete();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        long copyTime = SystemClock.elapsedRealtime();
                        LogUtils.logDebug(LOG_TAG, "run commands onFinish copyFinish useTime:" + (copyTime - startTime));

                        if (callback != null){
                            callback.onComplete();
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progress, long progressTime) {
            }

            @Override
            public void onCancel() {
                LogUtils.logDebug(LOG_TAG, "run commands onCancel ");
                // Cancel and error are both reported as onIoError, so callers see a single failure
                // path.
                if (callback != null) {
                    callback.onIoError();
                }
            }

            @Override
            public void onError(String message) {
                LogUtils.logDebug(LOG_TAG, "run commands onError " + message);
                if (callback != null) {
                    callback.onIoError();
                }
            }
        });
        LogUtils.logDebug(LOG_TAG, "exportMp3Or4 finish");
    }

    // copies the cover image out of the assets on first use
    private static String getCoverImagePath() {
        // The cover sits in the MP4 directory beside the temporary files; copyAssetFile is given
        // that parent directory as its target.
        String coverPath = FileUtils.getMp4Path(MyApplication.getAppContext(),"mp4cover.jpg");
        File coverFile = new File(coverPath);
        if (!coverFile.exists()) {
            FileUtils.copyAssetFile(MyApplication.getAppContext().getAssets(), "mp4cover.jpg", coverFile.getParent());
        }
        return coverPath;
    }

    /**
     * Strips the directories and only the last extension, e.g. /x/my.song.mp3 gives my.song.
     */
    static String getFileBaseName(String filePath) {
        String fileName = filePath.split("/")[filePath.split("/").length - 1];
        int lastDotPosition = fileName.lastIndexOf(".");
        // a name without an extension is its own base name
        return lastDotPosition < 0 ? fileName : fileName.substring(0, lastDotPosition);
    }

    /**
     * Deletes and recreates the file as empty; errors are swallowed, so the shown callers, which
     * ignore the result, carry on even if the file could not be recreated.
     */
    static File recreateFile(String path) {
        File file = null;

        try {
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (Exception e) {
        }
        return file;
    }

    public static void updateMediaStore(String outputMp4) {
        LogUtils.logDebug(LOG_TAG,"updateMedaiStore filePath:" + outputMp4);
        // Asks the system media scanner to index the new file so it shows up in the media store;
        // no MIME type or completion callback is given.
        MediaScannerConnection.scanFile(MyApplication.getAppContext(), new String[]{outputMp4}, null, null);
    }

    /**
     * 将背景音混入音频，再通过exportToMp4导出
     * @param mp3file1
     * @param bgmMp3file2
     * @param outputMp3file
     * @param callback
     */
    public static void mixMp3(final String mp3file1, final String bgmMp3file2, final String outputMp3file, final double bgVolume, final ConvertCallback callback) {
        LogUtils.logDebug(LOG_TAG, "mixMp3 mp3file1:" + mp3file1 + ", bgmMp3file2:" + bgmMp3file2 + ", outputMp3File:" + outputMp3file);
        // Unlike convertMp3ToMp4, the inputs are not checked for existence before the worker
        // starts.
        ThreadUtils.execute(new Runnable() {
            public void run() {
                String inputBaseName1 = getFileBaseName(mp3file1);
                String inputBaseName2 = getFileBaseName(bgmMp3file2);
                String outputBaseName = getFileBaseName(outputMp3file);

                String wavPath1 = FileUtils.getCacheWorkPath(MyApplication.getAppContext(), inputBaseName1 + ".wav");
                recreateFile(wavPath1);
                String wavPath2 = FileUtils.getCacheWorkPath(MyApplication.getAppContext(), inputBaseName2 + ".wav");
                recreateFile(wavPath2);

                long startTime = SystemClock.elapsedRealtime();

                long durationUs1 = AudioEditUtils.getDurationUs(mp3file1);
                long durationUs2 = AudioEditUtils.getDurationUs(bgmMp3file2);
                LogUtils.logDebug(LOG_TAG, "mixMp3 mp3 during:" + durationUs1 + ", bgm during:" + durationUs2);

                // The main audio is decoded over its full duration, which also sets the length the
                // background is cut to.
                AudioEditUtils.decodeAudioToPcm(mp3file1, wavPath1, true, 0, durationUs1);

                long cut1Time = SystemClock.elapsedRealtime();

                // a shorter bgm is repeated until it covers the whole audio
                if (durationUs2 >= durationUs1) {
                    // A background at least as long as the main audio is simply cut to the main
                    // audio's length.
                    AudioEditUtils.decodeAudioToPcm(bgmMp3file2, wavPath2, true, 0, durationUs1);
                } else {
                    String bgOnceWavPath = FileUtils.getCacheWorkPath(MyApplication.getAppContext(), inputBaseName2 + "_temp.wav");
                    String bgRepeatedWavPath = FileUtils.getCacheWorkPath(MyApplication.getAppContext(),inputBaseName2 + "_totaltemp.wav");

                    AudioEditUtils.decodeAudioToPcm(bgmMp3file2, bgOnceWavPath, true, 0, durationUs2-1000000);
                    // The background is decoded once without its last second and repeated
                    // (durationUs1 / durationUs2) + 2 times; with 25 s of audio and 10 s of
                    // background that is 2 + 2 = 4 copies of a 9 s clip, 36 s in all, then cut to
                    // 25 s.
                    int numbers = (int) (durationUs1 / durationUs2) + 2;
                    LogUtils.logDebug(LOG_TAG, "mixMp3 numbers:" + numbers);
                    try {
                        // A failed repeat reports onIoError and ends the job before any mixing.
                        WavUtil.repeatFile(new File(bgOnceWavPath), numbers, new File(bgRepeatedWavPath));
                    } catch(Exception e){
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onIoError();
                        }
                        return;
                    }

                    AudioEditUtils.decodeAudioToPcm(bgRepeatedWavPath, wavPath2, true, 0, durationUs1);
                }

                long cut2Time = SystemClock.elapsedRealtime();

                // The mixed WAV is named after the output's base name, so it sits beside the two
                // input WAVs in the cache work directory.
                String mixedWavPath = FileUtils.getCacheWorkPath(MyApplication.getAppContext(), outputBaseName + ".wav");
                recreateFile(mixedWavPath);

                try {
                    // bgVolume is passed unchanged to WavUtil.mixWavFiles with the main and
                    // background WAVs.
                    WavUtil.mixWavFiles(new File(wavPath1), new File(wavPath2), new File(mixedWavPath), bgVolume);

                    long mixTime = SystemClock.elapsedRealtime();

                    // The wrapping callback only adds timing logs and forwards each outcome to the
                    // caller's callback.
                    exportToMp4(mixedWavPath, outputMp3file, new ConvertCallback() {
                        @Override
                        public void onIoError() {
                            LogUtils.logDebug(LOG_TAG, "mixMp3 encodeMp3 onIOExecption");
                            if (callback != null) {
                                callback.onIoError();
                            }
                        }

                        @Override
                        public void onFileNotFound() {
                            LogUtils.logDebug(LOG_TAG, "mixMp3 encodeMp3 onFileNotFound");
                            if (callback != null) {
                                callback.onFileNotFound();
                            }
                        }

                        @Override
                        public void onComplete() {
                            long encodeTime = SystemClock.elapsedRealtime();
                            LogUtils.logDebug(LOG_TAG, "mixMp3 cut1:" + (cut1Time - startTime) + ", cut2:" + (cut2Time - cut1Time) + ", mix:" + (mixTime - cut2Time) + ", encode:" + (encodeTime - mixTime));
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                } catch (IOException e) {
                    // An IOException from the mix lands here and is reported as onIoError.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onIoError();
                    }
                }
            }
        });
    }

    /**
     * Outcome callbacks; they may arrive on background threads, so implementations must not assume
     * the thread that started the conversion.
     */
    public interface ConvertCallback {
        void onFileNotFound();
        void onIoError();
        void onComplete();
    }
}
