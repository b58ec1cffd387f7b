/*
 * Lists the .wav, .mp4 and .mp3 files directly inside one directory as MediaInfo records.
 * getFileName takes each record's name from the last segment of the absolute path.
 */
package com.lanrenor.audio;

import com.lanrenor.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFileScanner {

    /**
     * Appending "" turns null into "null" instead of throwing. split drops trailing empty parts,
     * so "/music/a/b.mp3" gives "b.mp3" and "a/b/" gives "b".
     */
    public static String getFileName(String filePath) {
        String[] array = (filePath + "").split("/");
        return array[array.length - 1];
    }

    /**
     * Not recursive, and suffix matching is case-sensitive, so "A.MP3" is skipped. A path that is
     * not a readable directory makes listFiles return null, which yields an empty list.
     */
    public static List<MediaInfo> listMediaFiles(String directory) {
        List<MediaInfo> fileLists = new ArrayList<MediaInfo>();
        File fileDir = new File(directory);
        File[] files = fileDir.listFiles();   // 读取文件夹下文件
        // 判断是否有文件
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                    if (files[i].isFile() && files[i].getAbsolutePath() != null) {
                        if (files[i].getAbsolutePath().endsWith(".wav")
                                || files[i].getAbsolutePath().endsWith(".mp4")
                        || files[i].getAbsolutePath().endsWith(".mp3")
                        ) {}
                        else {
                            continue;
                        }
                        MediaInfo info = new MediaInfo();
                        info.path = files[i].getAbsolutePath();
                        info.size = files[i].length();
                        info.name = getFileName(info.path);
                        // reserved holds the last-modified time in epoch milliseconds, and an
                        // entry that throws is skipped.
                        info.reserved =  files[i].lastModified();
                        fileLists.add(info);
                    }
                }catch(Exception e) {}
            }
        }
        return fileLists;
    }
}
