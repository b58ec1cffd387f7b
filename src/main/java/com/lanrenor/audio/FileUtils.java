/*
 * Builds file paths in the app's internal files and cache folders and, for several kinds of
 * output, in the app's external files folder when external storage is mounted. It also copies,
 * moves, deletes and opens files. The works, edit, TTS, recording, cloud, mp4, logs and TTS-module
 * getters create their folder before returning, while the audios, musics and ttsbgm getters only
 * build a string. Generated names get a month_day_time stamp from formatTimeStamp, which has
 * one-second resolution. Both copy methods stream through transfer, and most failures are printed
 * or logged instead of thrown.
 */
package com.lanrenor.audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    /**
     * Tag shared by formatTimeStamp, replaceFile and openOutputStream for their log lines.
     */
    private static String logTag = "file_save_path";
    // 删除缓存目录下的works目录及其全部内容
    public static void clearCacheFiles(final Context context) {
        try {
            // This is the folder getCacheWorkPath hands out paths in, so every file returned there
            // is removed; a missing folder makes deleteRecursively do nothing.
            String workPath = context.getCacheDir().getAbsolutePath() + File.separator + "works";
            File file = new File(workPath);
            deleteRecursively(file);
            LogUtils.logWarn("tag", "clearCacheFile => " + file.getAbsolutePath());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean copyAssetFile(final AssetManager assetManager, final String assetFile,
                                        final String targetDir) {
        // The asset name is taken as a relative path, so "a/b.wav" lands in targetDir/a/b.wav, and
        // the mkdirs below creates targetDir/a.
        final File out = new File(targetDir, assetFile);
        Log.e("tag", "outFile => " + out.getAbsolutePath());
        // An existing file counts as success without comparing its content, so a file already
        // present is left as it is.
        if (out.exists()) {
            return true;
        }
        InputStream in = null;
        OutputStream stream = null;
        try {
            in = assetManager.open(assetFile);
            out.getParentFile().mkdirs();
            stream = new FileOutputStream(out);
            transfer(in, stream);
            // Closing inside the try and then nulling each reference tells the finally block these
            // streams are done; if an exception hits earlier, finally closes whichever are still
            // open.
            in.close();
            in = null;
            stream.flush();
            stream.close();
            stream = null;
        } catch (IOException ex) {
            // Removes the partly written file, so the exists check on the next call won't take a
            // broken copy for a finished one.
            out.delete();
            Log.e("tag", "Failed to copy asset file: " + assetFile, ex);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Overwrites targetFile; exceptions are only printed, so the caller gets no signal that a copy
     * failed.
     */
    public static void copyFile(final File sourceFile, final File targetFile) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output =  new FileOutputStream(targetFile);
            transfer(input, output);
            input.close();
            output.close();

        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies up to 1024 bytes per read until read returns -1; neither stream is closed here, so
     * the callers close them.
     */
    private static void transfer(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    /**
     * Depth first: children go before their folder because File.delete cannot remove a non-empty
     * directory; a path that doesn't exist is left alone.
     */
    public static void deleteRecursively(final File file) {
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            for (int i = 0; i < files.length; ++i) {
                deleteRecursively(files[i]);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    public static String getAudiosDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "audios";
    }

    public static String getMusicPath(final Context context, String filename) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "musics" + File.separator + filename;
    }

    /**
     * The cache works folder is created on each call, so the returned path can be opened for
     * writing at once.
     */
    public static String getCacheWorkPath(final Context context, String filename) {
        String dir = context.getCacheDir().getAbsolutePath() + File.separator + "works";
        File file = new File(dir);
        if (!file.exists()){
            file.mkdirs();
        }
        return context.getCacheDir().getAbsolutePath() + File.separator + "works" + File.separator + filename;
    }

    public static String getCloudWorkPath(final Context context, String filename) {
        String dir = context.getFilesDir().getAbsolutePath() + File.separator + "works/cloud";
        String path = dir;
        // Cloud names get the stamp and an underscore in front, so "a.mp3" becomes
        // "MM_dd_HHmmss_a.mp3" with the current time.
        filename = formatTimeStamp() + "_" + filename;
        try {
            // When mounted, the app-specific external folder replaces the internal one; any
            // exception here, including one from a null getExternalFilesDir result, leaves the
            // internal path.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = context.getExternalFilesDir("works/cloud").getAbsolutePath();
            }
        } catch (Exception e) {
        }
        File file = new File(path);
        if (!file.exists()){
            // mkdirs also creates missing parent folders, such as works for works/cloud.
            file.mkdirs();
        }

        String filePath = file.getAbsolutePath() + File.separator + filename;
        return filePath;
    }

    public static String getEditWorkPath(final Context context, String filename) {

        String dir = context.getFilesDir().getAbsolutePath() + File.separator + "works";
        String path = dir;
        // The stamp is joined to filename with no separator: "x.wav" becomes
        // "编辑_MM_dd_HHmmssx.wav".
        filename = "编辑" + "_" + formatTimeStamp() + filename;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = context.getExternalFilesDir("works").getAbsolutePath();
            }
        } catch (Exception e) {
        }

        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }

        String filePath = file.getAbsolutePath() + File.separator + filename;
        return filePath;
    }

    public static String getMp4Path(final Context context, String filename) {

        // The filename is used unchanged, with no stamp, so the same name always maps to the same
        // path here.
        String dir = context.getFilesDir().getAbsolutePath() + File.separator + "mp4";
        String path = dir;

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = context.getExternalFilesDir("mp4").getAbsolutePath();
            }
        } catch (Exception e) {
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = file.getAbsolutePath() + File.separator + filename;
        return filePath;
    }


    public static String getLogsDir(final Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator +  "logs";
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = context.getExternalFilesDir("logs").getAbsolutePath();
            }
        } catch (Exception e) {
        }

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The trailing separator lets callers append a file name directly.
        return file.getAbsolutePath() + File.separator;
    }


    public static String newRecordingPath(final Context context) {
        String dir = context.getFilesDir().getAbsolutePath() + File.separator + "works";
        String path = dir;
        // Two recordings started in the same second get the same path.
        String name = "录音" + "_" + formatTimeStamp() + ".wav";
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = context.getExternalFilesDir("works").getAbsolutePath();
            }
        } catch (Exception e) {
        }

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = file.getAbsolutePath() + File.separator + name;
        return filePath;
    }

    private static String formatTimeStamp() {
        // A new formatter each call keeps this free of shared formatter state; it uses the default
        // time zone, and the pattern has no year.
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM_dd_HHmmss");
        String time = timeFormat.format(new Date());
        LogUtils.logWarn(logTag, "getTimeStr:" + time);
        return time;
    }

    public static String getTtsBgmPath(final Context context, String filename) {
        // No folder is created here; the caller must make sure ttsbgm exists before writing.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "ttsbgm";
        return path + File.separator + filename;
    }


    public static String getTtsWorkPath(final Context context, String filename) {

        String dir = context.getFilesDir().getAbsolutePath() + File.separator + "works";
        String path = dir;
        // Same naming as edit works, with a "TTS_" prefix: "y.wav" becomes
        // "TTS_MM_dd_HHmmssy.wav".
        filename = "TTS" + "_" + formatTimeStamp() + filename;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = context.getExternalFilesDir("works").getAbsolutePath();
            }
        } catch (Exception e) {
        }

        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }

        String filePath = file.getAbsolutePath() + File.separator + filename;
        return filePath;
    }

    public static String getTtsModulePath(final Context context, String filename) {
        // Internal storage only, with no external fallback.
        String path =  context.getFilesDir().getAbsolutePath() + File.separator + "works/ttsmodule";
        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }

        return file.getAbsolutePath() + File.separator + filename;
    }

    /**
     * Moves src over dst, replacing the old file.
     */
    public static boolean replaceFile(String src, String dst) {
        File dstFile = new File(dst);
        // The old dst is deleted before the rename, so if the rename then fails, dst is gone and
        // src stays where it was.
        dstFile.delete();
        // renameTo moves the file only within one file system and returns false when it cannot.
        boolean ret = new File(src).renameTo(dstFile);
        if (!ret) {
            LogUtils.logError(logTag, "replaceFile failed: " + src + " -> " + dst);
        }
        return ret;
    }

    /**
     * Opens path for writing, or returns null when it can't be opened.
     */
    public static BufferedOutputStream openOutputStream(String path) {
        try {
            // FileOutputStream truncates an existing file; the caller owns the stream and must
            // close it, which also flushes the buffer.
            return new BufferedOutputStream(new FileOutputStream(path));
        } catch (Exception e) {
            LogUtils.logError(logTag, "openOutputStream failed: " + path, e);
            return null;
        }
    }
}
