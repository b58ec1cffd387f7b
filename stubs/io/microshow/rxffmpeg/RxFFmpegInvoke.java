// Stand-in for RxFFmpeg (not served): hands the command on to Debian's ffmpeg program, which does the
// real work. It overwrites the output and reads nothing from a terminal.
package io.microshow.rxffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RxFFmpegInvoke {

    public interface IFFmpegListener {
        void onFinish();

        void onProgress(int progress, long progressTime);

        void onCancel();

        void onError(String message);
    }

    private static final RxFFmpegInvoke instance = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return instance;
    }

    /** Runs the command to its end, then tells the listener. */
    public void runCommand(String[] command, IFFmpegListener listener) {
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-v", "error"));
        args.addAll(Arrays.asList(command).subList(1, command.length));
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (process.waitFor() == 0) {
                listener.onFinish();
            } else {
                listener.onError(out.toString().trim());
            }
        } catch (Exception e) {
            listener.onError(String.valueOf(e.getMessage()));
        }
    }
}
