/*
 * Decodes audio files with Android's MediaExtractor and MediaCodec into raw PCM. Each decoded
 * chunk is brought toward 16-bit samples with AppConfig.CHANNEL_COUNT channels, the whole file is
 * resampled to AppConfig.SAMPLE_RATE when the decoder's rate differs, and the result can be
 * wrapped as a WAV file. decodeAudioToPcm keeps one time range and decodeAudioSegment drops one;
 * both pick the first audio track, validate it, configure a decoder and hand the extractor and
 * codec to decodeToPcmFile, which owns and releases them. cutAudioAsync and mergeAudioFiles run
 * this work on a new thread and report the output path through NativeBridge. exportVolumeData runs
 * its own decode loop and turns each chunk into FFT magnitudes stored in a VolumeData.
 */
package com.lanrenor.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanrenor.NativeBridge;
import com.lanrenor.math.Resampler;
import com.lanrenor.media.VolumeData;
import com.gardatro.easyaudio.AppConfig;
import com.gardatro.easyaudio.MyApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * 音频编辑工具类
 */
public class AudioEditUtils {
    /**
     * Tag passed to every LogUtils call in this class.
     */
    private final static String logTag = "AudioEditUtils";

    /**
     * decodeToPcmFile calls this with a percentage at most about once a second, and with 100 when
     * it finishes; the body is empty, so these calls have no effect here.
     */
    private static void onProgress(int percent) {
    }

    /**
     * Rewrites a PCM file from sampleRate to AppConfig.SAMPLE_RATE. Output first goes to a sibling
     * file named pcmFilePath plus the suffix new, so out.pcm gives out.pcmnew, and both paths are
     * then passed to FileUtils.replaceFile. No method is called on the Resampler after it is
     * built, so both streams are closed as soon as its constructor returns.
     */
    private static void resample(int sampleRate, String pcmFilePath) {
        LogUtils.logDebug(logTag, "Resample sampleRate:" + sampleRate);
        String dstFilePath = pcmFilePath + "new";

        try {
            FileInputStream pcmInputStream = new FileInputStream(new File(pcmFilePath));
            FileOutputStream resampleOutputStream = new FileOutputStream(new File(dstFilePath));
            new Resampler(pcmInputStream, resampleOutputStream, sampleRate, AppConfig.SAMPLE_RATE, 2
                    , 2, AppConfig.CHANNEL_COUNT, Integer.MAX_VALUE, 0.0, 0, true);
            pcmInputStream.close();
            resampleOutputStream.close();
            FileUtils.replaceFile(dstFilePath, pcmFilePath);
        } catch (IOException e) {
            LogUtils.logError(logTag, "关闭bufferedOutputStream异常" + e);
        }

    }

    /**
     * 收集音频当前采样频率的音量大小
     *
     * @param volumeData 存储音量数据的容器
     * @param audioData  音频数据
     */
    public static void collectVolumeSamples(VolumeData volumeData, byte[] audioData) {
        // computeSpectrum treats neighbouring bytes as the real and imaginary parts of one complex
        // point, so n bytes give n / 2 magnitudes. A 4096-byte chunk yields 2048 values, each
        // truncated to int and appended in order, so volumes grows by half the byte count per
        // decoded chunk.
        double[] volumes = computeSpectrum(audioData, audioData.length);
        for (int i = 0; i < audioData.length / 2; i++) {
            volumeData.volumes.add((int) volumes[i]);
        }
    }

    /**
     * 计算PCM数据的均方根音量
     */
    public static int calculateVolume(short[] data) {
        // Worked example: {3, -4} gives a sum of 25, a mean of 12.5 and a square root of 3.54,
        // which is truncated to 3.
        long sum = 0;
        //对所有数据的平方求和
        for (int i = 0; i < data.length; i++) {
            // Each product is computed in int, whose largest value here is 32768 squared, about
            // 1.07 billion, so it fits; the long sum takes the accumulation.
            sum += data[i] * data[i];
        }
        //计算振幅
        int volume = (int) Math.sqrt((sum / (double) data.length));
        LogUtils.logDebug(logTag, "calculateVolume -> " + volume);
        // A zero result is replaced by 2. An empty array also ends here, because 0 divided by 0.0
        // is NaN and NaN casts to 0. Any positive result is returned as is, so 1 stays 1.
        if (volume <= 0) volume = 2;
        return volume;
    }

    /**
     * pcm采样大小转换
     *
     * @param srcSampleSize 源采样大小
     * @param dstSampleSize 目标要转换的采样大小
     * @param pcmData       pcm数据
     * @return 转换后的pcm数据
     */
    public static byte[] convertSampleWidth(int srcSampleSize, int dstSampleSize, byte[] pcmData) {
        // Only the 1-to-2 and 2-to-1 byte conversions are done. Equal sizes and every other pair,
        // such as a width of 0 or 3, return the same array object, not a new one.
        if (srcSampleSize == dstSampleSize) {
            return pcmData;
        }

        if (srcSampleSize == 1) {
            if (dstSampleSize == 2) {
                // Widening doubles the length. Each byte is read as a signed value from -128 to
                // 127 and multiplied by 256, so 64 becomes 16384 and -128 becomes -32768. Byte
                // order follows ByteUtils.isBigEndian().
                byte[] newData = new byte[pcmData.length * 2];
                for (int i = 0; i < pcmData.length; i++) {
                    byte[] bytes = ByteUtils.shortToBytes((short) (pcmData[i] * 256), ByteUtils.isBigEndian());
                    int position = i * 2;
                    newData[position] = bytes[0];
                    newData[position + 1] = bytes[1];
                }
                return newData;
            }
        } else if (srcSampleSize == 2) {
            if (dstSampleSize == 1) {
                // Narrowing halves the length, rounding down, so a trailing odd byte is dropped.
                // Division by 256 truncates toward zero, so 300 becomes 1 and -300 becomes -1.
                byte[] newData = new byte[pcmData.length / 2];
                for (int i = 0, len = newData.length; i < len; i++) {
                    int index = i * 2;
                    short s = ByteUtils.bytePairToShort(pcmData[index], pcmData[index + 1], ByteUtils.isBigEndian());
                    newData[i] = (byte) (s / 256);
                }
                return newData;
            }
        }
        return pcmData;
    }

    /**
     * pcm格式声道转换
     *
     * @param srcChannels pcm源音频声道数
     * @param dstChannels 目标要转的音频声道数
     * @param sampleSize  采样大小
     * @param pcmData     pcm数据
     * @return 转换后的pcm数据
     */
    public static byte[] convertChannelCount(int srcChannels, int dstChannels, int sampleSize, byte[] pcmData) {
        // Only mono-to-stereo and stereo-to-mono are converted, and only for 1- or 2-byte samples;
        // every other combination returns the input array unchanged.
        if (srcChannels == dstChannels) {
            return pcmData;
        }
        if (sampleSize != 1 && sampleSize != 2) {
            return pcmData;
        }
        byte[] newData;
        if (srcChannels == 1) {
            if (dstChannels == 2) {
                // Mono to stereo copies each sample into both channels, doubling the length.
                newData = new byte[pcmData.length * 2];
                if (sampleSize == 1) {  //pcm_8bit
                    for (int i = 0; i < pcmData.length; i++) {
                        byte b = pcmData[i];
                        newData[2 * i] = b;
                        newData[2 * i + 1] = b;
                    }
                } else if (sampleSize == 2) {    //pcm_16bit
                    // i walks the input two bytes at a time, and output frame i starts at 2 * i:
                    // input bytes 0-1 fill output 0-3, and input bytes 2-3 fill output 4-7.
                    for (int i = 0; i < pcmData.length; i += 2) {
                        byte b1 = pcmData[i];
                        byte b2 = pcmData[i + 1];
                        newData[2 * i] = b1;    //左声道
                        newData[2 * i + 1] = b2;

                        newData[2 * i + 2] = b1;    //右声道
                        newData[2 * i + 3] = b2;
                    }
                }
                return newData;
            }
        } else if (srcChannels == 2) {
            if (dstChannels == 1) {
                // Stereo to mono halves the length. The 8-bit case averages the left and right
                // byte of each frame with an arithmetic shift, so 100 and 50 give 75, while -3 and
                // 0 give -2 because the shift rounds toward negative infinity.
                newData = new byte[pcmData.length / 2];
                if (sampleSize == 1) {  //pcm_8bit
                    for (int i = 0; i < newData.length; i++) {
                        newData[i] = (byte) (((short) pcmData[2 * i] + ((short) pcmData[2 * i + 1])) >> 1);
                    }
                } else if (sampleSize == 2) {    //pcm_16bit
                    // Here i steps over the output two bytes at a time, and output bytes i and i +
                    // 1 come from the frame at input bytes 2 * i to 2 * i + 3: output 0-1 comes
                    // from input 0-3, and output 2-3 from input 4-7. ByteUtils.averageBytes
                    // receives both samples' bytes plus the byte order and returns the two output
                    // bytes.
                    for (int i = 0; i < newData.length; i += 2) {
                        byte[] averageBytes = ByteUtils.averageBytes(pcmData[2 * i], pcmData[2 * i + 1], pcmData[2 * i + 2], pcmData[2 * i + 3], ByteUtils.isBigEndian());
                        newData[i] = averageBytes[0];
                        newData[i + 1] = averageBytes[1];
                    }
                }
                return newData;
            }
        }
        return pcmData;
    }

    /**
     * pcm文件转换为wav文件
     *
     * @param pcmFileName     pcm文件完整路径
     * @param wavFileName     wav文件完整路径
     * @param sampleRate      采样率
     * @param channels        通道数
     * @param bitNum          位宽
     */
    private static void convertToWav(String pcmFileName, String wavFileName, int sampleRate, int channels, int bitNum) {
        // Both decode methods call this with AppConfig.SAMPLE_RATE, AppConfig.CHANNEL_COUNT and 16
        // bits, the format decodeToPcmFile converts toward.
        WavUtil.pcmFileToWav(pcmFileName, wavFileName, sampleRate, channels, bitNum);
    }

    /**
     * 裁剪音频
     *
     * @param startTime 裁剪开始时间 毫秒
     * @param endTime   裁剪结束时间 毫秒
     */
    public static void cutAudioAsync(final long startTime, final long endTime,
                                     final String inAudioPath, final String outAudioPath, final boolean originalMode) {
        //异步处理音频裁剪
        new Thread(new Runnable() {
            // Times arrive in milliseconds and are multiplied by 1000 for the decoders, so 1500 ms
            // becomes 1,500,000 microseconds. When originalMode is false only the range between
            // the two times is kept; when it is true decodeAudioSegment keeps the audio before
            // startTime and after endTime.
            @Override
            public void run() {
                //耗时操作
                if (!originalMode)
                    decodeAudioToPcm(inAudioPath, outAudioPath, true, startTime * 1000, endTime * 1000);
                else decodeAudioSegment(inAudioPath, outAudioPath, true, startTime * 1000, endTime * 1000);
                // The decoders' boolean result is ignored, so this notification follows every
                // attempt, successful or not, and carries outAudioPath as given. The file actually
                // written is outAudioPath with the text after its last dot replaced by wav.
                NativeBridge.Companion.getInstance().notifyCutFileResult(outAudioPath);
            }
        }).start();
    }

    /**
     * 原始模式下将文件解码为Pcm
     *
     * @param startMicroseconds 裁剪开始时间 微秒
     * @param endMicroseconds   裁剪结束时间 微秒
     * @return 文件解码成功与否
     */
    private static boolean decodeAudioSegment(String srcPath, String dstPath, boolean isWav, long startMicroseconds, long endMicroseconds) {
        // Unlike decodeAudioToPcm, the times are not clamped. A negative time, or a start that is
        // not before the end, returns false. On success the extractor and codec are released
        // inside decodeToPcmFile.
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(srcPath);
        } catch (Exception e) {
            e.printStackTrace();
            // When the path form of setDataSource throws, the file is opened and its descriptor
            // passed instead, and the stream is closed once setDataSource returns. If both
            // attempts fail the error is only logged and execution goes on to the track scan.
            try {
                FileInputStream fileInputStream = new FileInputStream(srcPath);
                FileDescriptor fd = fileInputStream.getFD();
                mediaExtractor.setDataSource(fd);
                fileInputStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.logError(logTag, "设置解码音频文件路径错误");
            }
        }

        MediaFormat mediaFormat = null;
        int audioTrackIndex = 0;
        String mime;
        // Takes the first track whose mime starts with audio/ and ignores any later audio tracks;
        // if none matches, the method returns false below.
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
            mime = trackFormat.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio/")) {
                mediaFormat = trackFormat;
                audioTrackIndex = i;
                break;
            }
        }

        if (mediaFormat == null) {
            LogUtils.logError(logTag, "没有音频轨道");
            return false;
        }

        LogUtils.logDebug(logTag, "mediaFormat -> " + mediaFormat);

        // These are the fallbacks when the format lacks a key: 44100 Hz and 1 channel. They seed
        // decodeToPcmFile, which replaces them if the decoder reports an output format change.
        int sampleRate = 44100;
        if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        int channels = 1;
        if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        long duration = 0;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        String mimeName = "";
        if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
            mimeName = mediaFormat.getString(MediaFormat.KEY_MIME);
        }
        LogUtils.logDebug(logTag, "歌曲信息Track info: mime:" + mimeName + " 采样率" +
                "sampleRate:" + sampleRate + " channels:" + channels + " duration:" + duration);


        if (TextUtils.isEmpty(mimeName) || !mimeName.startsWith("audio/")) {
            LogUtils.logError(logTag, "解码文件不是音频文件mime:" + mimeName);
            return false;
        }

        MediaCodec codec = null;

        //audio/ffmpeg 按 audio/mpeg 解码
        if (mimeName.equals("audio/ffmpeg")) {
            mimeName = "audio/mpeg";
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        }

        // A positive duration is required because it becomes the end of the second pass in
        // decodeToPcmFile.
        if (duration <= 0) {
            LogUtils.logError(logTag, "音频文件duration为" + duration);
            return false;
        }

        // With a start of 2,000,000 and an end of 5,000,000 all three checks pass. A start of -1,
        // or an end equal to the start, returns false.
        if (startMicroseconds >= endMicroseconds) return false;
        if (startMicroseconds < 0) return false;
        if (endMicroseconds < 0) return false;

        try {
            codec = MediaCodec.createDecoderByType(mimeName);
            codec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            LogUtils.logError(logTag, "解码器configure出错");
            return false;
        }

        // dstPath must contain a dot: otherwise lastIndexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. For /music/out.mp3 the paths become /music/out.pcm and
        // /music/out.wav. A dot that appears only in a directory name cuts the path at that
        // directory.
        String dstPcmPath = dstPath.substring(0, dstPath.lastIndexOf(".")) + ".pcm";
        String dstWavPath = dstPath.substring(0, dstPath.lastIndexOf(".")) + ".wav";

        // Selecting the track makes the extractor's reads in decodeToPcmFile come from this audio
        // track.
        mediaExtractor.selectTrack(audioTrackIndex);
        // In this mode the first pass writes from 0 up to startMicroseconds, and the second pass
        // then writes from endMicroseconds up to the track duration.
        decodeToPcmFile(mediaExtractor, codec, dstPcmPath, sampleRate, channels,
                0, startMicroseconds, endMicroseconds, duration);
        // When isWav is false, the .pcm file at dstPcmPath is the result and is kept. When it is
        // true, that file is wrapped into dstWavPath and then deleted.
        if (isWav) {
            convertToWav(dstPcmPath, dstWavPath, AppConfig.SAMPLE_RATE, AppConfig.CHANNEL_COUNT, 16);
            new File(dstPcmPath).delete();
        }

        return true;
    }

    /**
     * 将文件解码为Pcm  & 裁剪
     *
     * @param startMicroseconds pcm文件开始裁剪时间 微秒
     * @param endMicroseconds   pcm文件结束裁剪时间  微秒
     * @return 文件解码成功与否
     */
    public static boolean decodeAudioToPcm(String srcPath, String dstPath, boolean isWav, long startMicroseconds, long endMicroseconds) {
        // Keeps only the range from startMicroseconds to endMicroseconds. Every early return
        // releases the extractor, and on success decodeToPcmFile releases both the extractor and
        // the codec.
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(srcPath);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                FileInputStream fileInputStream = new FileInputStream(srcPath);
                FileDescriptor fd = fileInputStream.getFD();
                mediaExtractor.setDataSource(fd);
                fileInputStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.logError(logTag, "设置解码音频文件路径错误");
            }
        }
        int audioTrackIndex = 0;
        MediaFormat mediaFormat = null;
        String mime;
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
            mime = trackFormat.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio/")) {
                mediaFormat = trackFormat;
                audioTrackIndex = i;
                break;
            }
        }

        if (mediaFormat == null) {
            LogUtils.logError(logTag, "没有音频轨道");
            mediaExtractor.release();
            return false;
        }

        LogUtils.logDebug(logTag, "mediaFormat -> " + mediaFormat);

        int sampleRate = 44100;
        if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        int channels = 1;
        if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        long duration = 0;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        String mimeName = "";
        if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
            mimeName = mediaFormat.getString(MediaFormat.KEY_MIME);
        }
        LogUtils.logDebug(logTag, "歌曲信息Track info: mime:" + mimeName + " 采样率" +
                "sampleRate:" + sampleRate + " channels:" + channels + " duration:" + duration);


        if (TextUtils.isEmpty(mimeName) || !mimeName.startsWith("audio/")) {
            LogUtils.logError(logTag, "解码文件不是音频文件mime:" + mimeName);
            mediaExtractor.release();
            return false;
        }

        MediaCodec codec = null;

        //audio/ffmpeg 按 audio/mpeg 解码
        if (mimeName.equals("audio/ffmpeg")) {
            mimeName = "audio/mpeg";
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        }

        if (duration <= 0) {
            LogUtils.logError(logTag, "音频文件duration为" + duration);
            mediaExtractor.release();
            return false;
        }

        // 裁剪预处理
        startMicroseconds = Math.max(startMicroseconds, 0);
        //结束时间为负数则设为音频总时长，否则取结束时间和音频总时长的最小值
        endMicroseconds = endMicroseconds < 0 ? duration : Math.min(endMicroseconds, duration);
        // Example for a 60-second file: a start of -5 becomes 0 and an end of 90,000,000 becomes
        // 60,000,000. A start of 70,000,000 is then not below the end of 60,000,000, so the method
        // returns false.
        if (startMicroseconds < endMicroseconds) {
            try {
                codec = MediaCodec.createDecoderByType(mimeName);
                codec.configure(mediaFormat, null, null, 0);
            } catch (Exception e) {
                LogUtils.logError(logTag, "解码器configure出错");
                // createDecoderByType may have succeeded before configure threw, so the codec is
                // released whenever it exists.
                if (codec != null) {
                    codec.release();
                }
                mediaExtractor.release();
                return false;
            }
        } else {
            mediaExtractor.release();
            return false;
        }

        // The same naming rule as in decodeAudioSegment applies: the text after dstPath's last dot
        // is replaced, and a dstPath without a dot throws here.
        String dstPcmPath = dstPath.substring(0, dstPath.lastIndexOf(".")) + ".pcm";
        String dstWavPath = dstPath.substring(0, dstPath.lastIndexOf(".")) + ".wav";

        mediaExtractor.selectTrack(audioTrackIndex);
        decodeToPcmFile(mediaExtractor, codec, dstPcmPath, sampleRate, channels,
                startMicroseconds, endMicroseconds, -1, -1);
        if (isWav) {
            convertToWav(dstPcmPath, dstWavPath, AppConfig.SAMPLE_RATE, AppConfig.CHANNEL_COUNT, 16);
            new File(dstPcmPath).delete();
        }
        return true;
    }

    /**
     * 对PCM字节数据做FFT并计算各频点幅值
     *
     * @param pcmData         PCM字节数据
     * @param audioBufferSize 参与计算的字节数
     * @return 频谱幅值
     */
    public static double[] computeSpectrum(byte[] pcmData, int audioBufferSize) {
        // The transform size is audioBufferSize / 2 complex points read from an interleaved array,
        // so byte 2k is the real part and byte 2k + 1 the imaginary part of point k. Each byte is
        // used as a signed value from -128 to 127, not combined into 16-bit samples. pcmData must
        // hold at least audioBufferSize bytes; for example, 8 bytes give a 4-point transform with
        // magnitudes at indices 0 to 3.
        DoubleFFT_1D fft = new DoubleFFT_1D(audioBufferSize / 2);
        double[] fftData = new double[audioBufferSize];

        for (int i = 0; i < audioBufferSize; i++) {
            fftData[i] = pcmData[i];
        }
        // FFT Calculation
        fft.complexForward(fftData);

        // Bin i's real and imaginary parts sit at 2 * i and 2 * i + 1; its magnitude goes to index
        // i. Only indices below audioBufferSize / 2 are replaced here, and collectVolumeSamples
        // reads only that half.
        fftData[0] = Math.hypot(fftData[0], fftData[1]);
        // Working in place is valid because point i reads slots 2i and 2i + 1. For i of 1 or more
        // these lie beyond every slot already overwritten, and no later point reads slot i again.
        for (int i = 1; i < audioBufferSize / 2; i++) {
            fftData[i] = Math.hypot(fftData[2 * i], fftData[2 * i + 1]);
        }

        return fftData;
    }

    /**
     * 导出音频的音量数据
     *
     * @param path         音频文件路径
     * @param originalMode 是否原始模式
     */
    public static VolumeData exportVolumeData(String path, boolean originalMode) throws IOException {
        // Files longer than 120,000 ms are sampled at up to 300 seek points; shorter ones are
        // decoded from start to end. Every non-empty decoded chunk passes through
        // collectVolumeSamples. There is no descriptor fallback here, so a failing setDataSource
        // throws IOException to the caller. A file without an audio track returns a VolumeData
        // with srcPath and isCutMode set and nothing collected.
        VolumeData volumeData = new VolumeData();
        volumeData.srcPath = path;
        volumeData.isCutMode = originalMode;
        MediaExtractor mediaExtractor = new MediaExtractor();
        int trackIndex = 0;
        String mime;
        MediaFormat mediaFormat = null;

        mediaExtractor.setDataSource(path);
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
            mime = trackFormat.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio/")) {
                mediaFormat = trackFormat;
                trackIndex = i;
                // The track is selected inside the loop, just before break, so the extractor reads
                // only this track.
                mediaExtractor.selectTrack(trackIndex);
                break;
            }
        }

        if (mediaFormat == null) {
            mediaExtractor.release();
            return volumeData;
        }

        mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        volumeData.totalTime = (int) (mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
        // totalTime is in milliseconds (microseconds divided by 1000), so sampling starts above
        // two minutes.
        final boolean needSample = volumeData.totalTime > 120 * 1000;
        final int maxSampleCount = 300;
        // For a 10-minute file, totalTime is 600,000 and the interval is 600,000 * 1000 / 300 =
        // 2,000,000 microseconds, one seek point every 2 seconds.
        final int intervalMicroseconds = (int) ((volumeData.totalTime * 1000L) / maxSampleCount);
        long currentTime = SystemClock.elapsedRealtime();
        LogUtils.logDebug(logTag, "exportVolumeData totalTime:" + volumeData.totalTime + ", needSample:" + needSample);
        MediaCodec mediaCodec = MediaCodec.createDecoderByType(mime);
        mediaCodec.configure(mediaFormat, null, null, 0);
        mediaCodec.start();

        // These arrays are indexed by the buffer numbers the codec returns. The output array is
        // fetched again on INFO_OUTPUT_BUFFERS_CHANGED so those indices stay valid.
        ByteBuffer[] decodeInputBuffers = mediaCodec.getInputBuffers();
        ByteBuffer[] decodeOutputBuffers = mediaCodec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        try {
            if (needSample) {
                long nextSampleTime = 0;

                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                // Each pass seeks to the sync frame closest to nextSampleTime, feeds input until
                // at least one non-empty chunk has been collected, then moves nextSampleTime
                // forward. sawInputEOS and sawOutputEOS are never reset, so once output reaches
                // END_OF_STREAM the remaining passes only seek and collect nothing.
                for (int sampleCount = 0; sampleCount < maxSampleCount; sampleCount++) {
                    LogUtils.logDebug(logTag, "exportVolumeData seekTo:" + nextSampleTime);
                    mediaExtractor.seekTo(nextSampleTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    boolean hasOutputData = false;
                    while (!sawOutputEOS) {
                        if (!sawInputEOS) {
                            //读数据
                            if (hasOutputData) {
                                //已经有点数据了，直接退出
                                //更新下一次采集的时间点
                                nextSampleTime = mediaExtractor.getSampleTime() + intervalMicroseconds;
                                // Capped at the track end in microseconds; for example, 150,000 ms
                                // caps it at 150,000,000.
                                if (nextSampleTime > volumeData.totalTime * 1000L) {
                                    nextSampleTime = volumeData.totalTime * 1000L;
                                }
                                break;
                            } else {
                                // Waits up to 5 ms. A negative index means no input buffer is free
                                // yet, and the loop goes on to drain output.
                                int inIndex = mediaCodec.dequeueInputBuffer(5000);
                                if (inIndex >= 0) {
                                    ByteBuffer buffer = decodeInputBuffers[inIndex];
                                    int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                                    if (sampleSize < 0) {
                                        // End of input is signalled with an empty buffer flagged
                                        // END_OF_STREAM, so the decoder flushes what it holds and
                                        // later returns an output buffer carrying the same flag.
                                        mediaCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        sawInputEOS = true;
                                    } else {
                                        long presentationTimeUs = mediaExtractor.getSampleTime();
                                        mediaCodec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                                        mediaExtractor.advance();
                                    }
                                }
                            }
                        }

                        //读数据到buffer
                        int outIndex = mediaCodec.dequeueOutputBuffer(info, 5000);
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                                decodeOutputBuffers = mediaCodec.getOutputBuffers();
                                break;
                            }
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                break;
                            }
                            default: {
                                if (outIndex >= 0) {
                                    // Codec-config buffers hold setup data rather than decoded
                                    // audio, so they are released without being measured; break
                                    // leaves only the switch.
                                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        mediaCodec.releaseOutputBuffer(outIndex, false);
                                        break;
                                    }
                                    if (info.size != 0) {
                                        // The bytes from info.offset, info.size of them, are
                                        // copied out before releaseOutputBuffer hands the buffer
                                        // back to the codec, which may then overwrite it.
                                        ByteBuffer outBuf = decodeOutputBuffers[outIndex];
                                        outBuf.position(info.offset);
                                        outBuf.limit(info.offset + info.size);
                                        byte[] data = new byte[info.size];
                                        outBuf.get(data);

                                        collectVolumeSamples(volumeData, data);
                                        hasOutputData = true;
                                    }
                                    mediaCodec.releaseOutputBuffer(outIndex, false);
                                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        sawOutputEOS = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //读数据
                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                // Full decode: each turn takes one input step and one output step, until a buffer
                // flagged END_OF_STREAM comes out, and every non-empty chunk is collected.
                while (!sawOutputEOS) {
                    if (!sawInputEOS) {
                        int inIndex = mediaCodec.dequeueInputBuffer(5000);
                        if (inIndex >= 0) {
                            ByteBuffer buffer = decodeInputBuffers[inIndex];
                            int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                            if (sampleSize < 0) {
                                mediaCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEOS = true;
                            } else {
                                long presentationTimeUs = mediaExtractor.getSampleTime();
                                mediaCodec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                                mediaExtractor.advance();
                            }
                        }
                    }

                    int outIndex = mediaCodec.dequeueOutputBuffer(info, 5000);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                            decodeOutputBuffers = mediaCodec.getOutputBuffers();
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            break;
                        }
                        default: {
                            if (outIndex >= 0) {
                                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    mediaCodec.releaseOutputBuffer(outIndex, false);
                                    break;
                                }
                                if (info.size != 0) {
                                    ByteBuffer outBuf = decodeOutputBuffers[outIndex];
                                    outBuf.position(info.offset);
                                    outBuf.limit(info.offset + info.size);
                                    byte[] data = new byte[info.size];
                                    outBuf.get(data);

                                    collectVolumeSamples(volumeData, data);
                                }
                                mediaCodec.releaseOutputBuffer(outIndex, false);
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    sawOutputEOS = true;
                                }
                            }
                        }
                    }
                }
            }
            LogUtils.logDebug(logTag, "exportVolumeData useTime:" + (SystemClock.elapsedRealtime() - currentTime));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaCodec.stop();
            mediaCodec.release();
            mediaExtractor.release();
        }
        LogUtils.logDebug(logTag, "exportVolumeData useTime2:" + (SystemClock.elapsedRealtime() - currentTime));
        return volumeData;
    }

    /**
     * Decodes the selected track into a PCM file at path and resamples it to 44100 Hz. The first
     * pass writes from startMicroseconds until the input time passes endMicroseconds. A positive
     * secondStartMicroseconds adds a second pass that writes from secondStartMicroseconds until
     * secondEndMicroseconds.
     */
    private static void decodeToPcmFile(MediaExtractor mediaExtractor, MediaCodec mediaCodec, String path, int sampleRate, int channels,
                                        long startMicroseconds,
                                        long endMicroseconds, final long secondStartMicroseconds, final long secondEndMicroseconds) {
        // Ownership of mediaExtractor and mediaCodec passes to this method, which stops and
        // releases both at the end. The caller must have selected the track and configured the
        // codec, but not started it. Write and stop decisions compare sampleTime, the timestamp of
        // the latest queued input sample rather than of the decoded chunk, so each boundary falls
        // on the chunk being output when the input crosses it.
        LogUtils.logDebug(logTag, "getDecodeData startMicroseconds:" + startMicroseconds + ", endMicroseconds:" + endMicroseconds);
        long lastUpdateTime = System.currentTimeMillis();

        // Dividing bit-width by 8 gives bytes per sample: 16 gives 2 and 8 gives 1, while a
        // missing key yields 0.
        MediaFormat mediaFormat = mediaCodec.getOutputFormat();
        // 每个采样的字节数
        int bytesPerSample = (mediaFormat.containsKey("bit-width") ?
                mediaFormat.getInteger("bit-width") : 0) / 8;

        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        // start must come before getInputBuffers and getOutputBuffers, which only return usable
        // arrays for a started codec.
        mediaCodec.start();
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
        MediaCodec.BufferInfo decodeBufferInfo = new MediaCodec.BufferInfo();

        // If openOutputStream returns null, the loops still decode to the end but every write is
        // skipped.
        BufferedOutputStream bufferedOutputStream = FileUtils.openOutputStream(path);
        long sampleTime = 0;
        decodeLoop:
        while (!sawOutputEOS) {
            long nowTime = System.currentTimeMillis();
            // Progress is reported at most once per second of wall-clock time, and the percentage
            // divides by endMicroseconds. With a start of 10 s, an end of 30 s and a sampleTime of
            // 20 s, it is 10,000,000 * 100 / 30,000,000 = 33.
            if (nowTime - lastUpdateTime > 1000) {
                if (endMicroseconds > 0) {
                    int progress = (int) ((sampleTime - startMicroseconds) * 100L / endMicroseconds);
                    if (progress > 0) {
                        onProgress(progress);
                    }
                }
                lastUpdateTime = nowTime;
            }

            if (!sawInputEOS) {
                try {
                    // Waits of 100 microseconds keep the loop turning; a negative index just skips
                    // input for this turn.
                    int inIndex = mediaCodec.dequeueInputBuffer(100);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        int sampleSize = mediaExtractor.readSampleData(buffer, 0);

                        // At end of input an empty buffer is queued with END_OF_STREAM. sampleTime
                        // keeps the last sample's time, so the write and stop checks go on using
                        // it.
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            sampleTime = mediaExtractor.getSampleTime();
                        }

                        mediaCodec.queueInputBuffer(inIndex, 0, sampleSize, sampleTime,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!sawInputEOS) {
                            mediaExtractor.advance();
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logError(logTag, "getDecodeData异常" + e);
                    continue;
                }

            }

            try {
                int outIndex = mediaCodec.dequeueOutputBuffer(decodeBufferInfo, 100);
                byte[] outArray;
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                        outputBuffers = mediaCodec.getOutputBuffers();
                        LogUtils.logError(logTag, "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                        break;
                    }
                    // A format change updates sampleRate, channels and bytesPerSample, so later
                    // chunks are converted with the new values and the final resample uses the
                    // rate the decoder last reported.
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                        mediaFormat = mediaCodec.getOutputFormat();
                        if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                        if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                        bytesPerSample = (mediaFormat.containsKey("bit-width") ?
                                mediaFormat.getInteger("bit-width") : 0) / 8;
                        LogUtils.logError(logTag, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + mediaCodec.getOutputFormat());
                        break;
                    }
                    default: {
                        if (outIndex >= 0) {
                            // The chunk is copied and the buffer released before any check, so
                            // dropped chunks are still returned to the codec. buf.clear() resets
                            // position and limit before the buffer is reused.
                            ByteBuffer buf = outputBuffers[outIndex];
                            outArray = new byte[decodeBufferInfo.size];
                            buf.get(outArray);
                            buf.clear();

                            mediaCodec.releaseOutputBuffer(outIndex, false);
                            if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                sawOutputEOS = true;
                            }

                            if (decodeBufferInfo.size > 0 && bufferedOutputStream != null) {
                                // break leaves only the switch. Chunks decoded while the latest
                                // input time is still before startMicroseconds are dropped,
                                // decoding goes on, and the end check below is skipped for that
                                // chunk.
                                if (sampleTime < startMicroseconds) {
                                    break;
                                }
                                // Chunks are converted toward 16-bit stereo. With bytesPerSample 0
                                // the width step returns the bytes unchanged, and channel counts
                                // other than 1 or 2 also pass unchanged.
                                byte[] data = convertSampleWidth(bytesPerSample, 2, outArray);
                                data = convertChannelCount(channels, AppConfig.CHANNEL_COUNT, 2, data);
                                try {
                                    bufferedOutputStream.write(data);
                                } catch (Exception e) {
                                    LogUtils.logError(logTag, "输出解压音频数据异常" + e);
                                }
                            }
                            // 超过结束时间后停止解码
                            if (sampleTime > endMicroseconds) {
                                break decodeLoop;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.logError(logTag, "getDecodeData异常" + e);
            }
        }

        // The second pass runs only when secondStartMicroseconds is positive, and decodeAudioToPcm
        // passes -1. It continues with the same codec, extractor and end-of-stream flags exactly where
        // the first pass stopped. Each pass runs until the decoder's output ends, so what it still
        // holds after the input ended is written too.
        if (secondStartMicroseconds > 0) {
            writeLoop:
            while (!sawOutputEOS) {
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastUpdateTime > 1000) {
                    if (endMicroseconds > 0) {
                        int progress = (int) ((sampleTime - secondStartMicroseconds) * 100L / endMicroseconds);
                        if (progress > 0) {
                            onProgress(progress);
                        }
                    }
                    lastUpdateTime = nowTime;
                }

                if (!sawInputEOS) {
                    try {
                        int inIndex = mediaCodec.dequeueInputBuffer(100);
                        if (inIndex >= 0) {
                            ByteBuffer buffer = inputBuffers[inIndex];
                            int sampleSize = mediaExtractor.readSampleData(buffer, 0);

                            if (sampleSize < 0) {
                                sawInputEOS = true;
                                sampleSize = 0;
                            } else {
                                sampleTime = mediaExtractor.getSampleTime();
                            }

                            mediaCodec.queueInputBuffer(inIndex, 0, sampleSize, sampleTime,
                                    sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!sawInputEOS) {
                                mediaExtractor.advance();
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logError(logTag, "getDecodeData异常" + e);
                        continue;
                    }

                }

                try {
                    int outIndex = mediaCodec.dequeueOutputBuffer(decodeBufferInfo, 100);

                    byte[] outArray;
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            outputBuffers = mediaCodec.getOutputBuffers();
                            LogUtils.logError(logTag,
                                    "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            mediaFormat = mediaCodec.getOutputFormat();
                            if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                                sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                                channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            }
                            bytesPerSample = (mediaFormat.containsKey("bit-width") ?
                                    mediaFormat.getInteger("bit-width") : 0) / 8;
                            LogUtils.logError(logTag, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + mediaCodec.getOutputFormat());
                            break;
                        default:
                            if (outIndex >= 0) {
                                ByteBuffer buf = outputBuffers[outIndex];
                                outArray = new byte[decodeBufferInfo.size];
                                buf.get(outArray);
                                buf.clear();
                                mediaCodec.releaseOutputBuffer(outIndex, false);
                                if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    sawOutputEOS = true;
                                }

                                if (decodeBufferInfo.size > 0 && bufferedOutputStream != null) {
                                    // Chunks whose latest input time lies before
                                    // secondStartMicroseconds are decoded but not written, which
                                    // is how the range between the two passes is left out of the
                                    // file.
                                    if (sampleTime < secondStartMicroseconds) {
                                        break;
                                    }
                                    byte[] data = convertSampleWidth(bytesPerSample, 2, outArray);
                                    data = convertChannelCount(channels, AppConfig.CHANNEL_COUNT, 2, data);
                                    try {
                                        LogUtils.logDebug(logTag, "bufferedOutputStream.write");
                                        bufferedOutputStream.write(data);
                                    } catch (Exception e) {
                                        LogUtils.logError(logTag, "输出解压音频数据异常" + e);
                                    }
                                }
                                // 超过停止写入时间后停止解码
                                if (sampleTime > secondEndMicroseconds) {
                                    break writeLoop;
                                }
                            }
                    }
                } catch (Exception e) {
                    LogUtils.logError(logTag, "getDecodeData异常" + e);
                }
            }
        }

        // Closing flushes the buffered bytes, so the file is complete before resample reads it.
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                LogUtils.logError(logTag, "关闭bufferedOutputStream异常" + e);
            }
        }

        LogUtils.logDebug(logTag, "getDecodeData sampleRate:" + sampleRate + ", ExportSampleRate:44100");
        // resample reads the file at sampleRate, the last rate the decoder reported, and rewrites
        // it at AppConfig.SAMPLE_RATE; when the two match the file is left as written.
        if (sampleRate != AppConfig.SAMPLE_RATE) {
            resample(sampleRate, path);
        }
        onProgress(100);

        // Releases the codec and extractor the caller passed in, so the caller's references must
        // not be used afterwards.
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
        }

        if (mediaExtractor != null) {
            mediaExtractor.release();
        }
    }

    /*
     * 获取时长 - 微秒
     *
     * @param audioPath 音频文件路径
     */
    public static long getDurationUs(String audioPath) {
        // Returns the first audio track's duration in microseconds, or -1 when there is no audio
        // track or its format has no duration key. The extractor is released before the null
        // check, so it is freed on both return paths.
        long duration = -1;

        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(audioPath);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                FileInputStream fileInputStream = new FileInputStream(audioPath);
                FileDescriptor fd = fileInputStream.getFD();
                mediaExtractor.setDataSource(fd);
                fileInputStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.logError(logTag, "设置解码音频文件路径错误");
            }
        }

        MediaFormat mediaFormat = null;
        String mime;
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
            mime = trackFormat.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio/")) {
                mediaFormat = trackFormat;
                break;
            }
        }

        mediaExtractor.release();
        if (mediaFormat == null) {
            LogUtils.logError(logTag, "没有音频轨道");
            return duration;
        }

        LogUtils.logDebug(logTag, "mediaFormat -> " + mediaFormat);

        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        return duration;
    }

    // 音乐合并
    public static void mergeAudioFiles(final List<String> paths) {
        //异步合并音频
        new Thread(new Runnable() {
            // Inputs are decoded one after another on this thread. Each cache name is the
            // timestamp string followed by the index, so with time t the third file is t2.wav;
            // because a String comes first, i is appended as text rather than added as a number.
            @Override
            public void run() {
                //耗时操作
                String time = System.currentTimeMillis() + "";
                List<File> list = new ArrayList<>();
                for (int i = 0; i < paths.size(); i++) {
                    String outAudioPath = FileUtils.getCacheWorkPath(MyApplication.getAppContext(), time + i + ".wav");
                    // Each file is decoded whole: decodeAudioToPcm takes an end of -1 as the file's
                    // own duration. Files that fail are left out of the merge.
                    boolean ret = AudioEditUtils.decodeAudioToPcm(paths.get(i), outAudioPath, true, 0, -1);
                    if (ret) {
                        list.add(new File(outAudioPath));
                    }
                }
                // The merged file goes to a path from getEditWorkPath, and list keeps the order of
                // paths. notifyMergeFileResult receives that path from finally, so the
                // notification is sent even when mergeWavFiles throws an IOException.
                String endFilePath = FileUtils.getEditWorkPath( MyApplication.getAppContext(), ".wav");
                try {
                    WavUtil.mergeWavFiles(list, new File(endFilePath));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    NativeBridge.Companion.getInstance().notifyMergeFileResult(endFilePath);
                }
            }
        }).start();
    }
}
