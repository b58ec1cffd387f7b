/*
 * Turns a packed byte message from Flutter into one WAV file by running an ONNX Runtime model over
 * each mel chunk. synthesizeAsync hands the call to the ThreadUtils pool, and synthesize parses
 * the bytes with SpeakerInput. It then runs runInference per chunk with that chunk's speaker
 * condition, merges each result followed by a cached silent clip, and the reply goes back on the
 * main thread. The session, its environment and the path it came from are static and shared by
 * every call, so a call with a different model path closes and replaces the session.
 */
package com.lanrenor.audio;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.gardatro.easyaudio.MyApplication;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * 模型接口
 *
 */
public class VoiceInference {

    private static final String LOG_TAG = "PyTorchUtils";

    private static final boolean DEBUG_ENABLED = true;

    private static OrtSession ortSession;
    private static OrtEnvironment ortEnvironment;

    /**
     * Empty until the first load; it is set before loading is tried, so it names the path of the
     * last attempt, even a failed one.
     */
    private static String loadedModelPath = "";

    /**
     * 从assets拷贝文件到files目录，已存在且非空时直接返回路径
     */
    public static String extractAsset(Context context, String asset) {
        File outputFile = new File(context.getFilesDir(), asset);

        // A zero-length file counts as missing and is copied again, so an earlier empty copy does
        // not stick.
        if (outputFile.exists() && outputFile.length() > 0) {
            return outputFile.getAbsolutePath();
        }

        try (InputStream assetInputStream = context.getAssets().open(asset);
             OutputStream outputStream = new FileOutputStream(outputFile)) {

            byte[] buffer = new byte[4 * 1024];
            int read;

            while ((read = assetInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
            return outputFile.getAbsolutePath();

        } catch (IOException e) {
            // 拷贝失败时删除不完整的文件并返回 null
            outputFile.delete();
        }

        return null;
    }


    public static String getSilentWavPath() {
        String silentWav = FileUtils.getCacheWorkPath(MyApplication.getAppContext(), "silent.wav");
        // Built once per cache directory: the asset MP3 is copied beside silent.wav and decoded
        // into it, and later calls return the existing file. synthesize places this clip after
        // every chunk.
        if (!new File(silentWav).exists()) {
            File writeFile = new File(FileUtils.getCacheWorkPath(MyApplication.getAppContext(), "silent.mp3"));

            FileUtils.copyAssetFile(MyApplication.getAppContext().getAssets(), "silent.mp3", writeFile.getParent());

            AudioEditUtils.decodeAudioToPcm(writeFile.getAbsolutePath(), silentWav, true, 0, 1000 * 60 * 5);
        }

        return silentWav;
    }

    /**
     * Converts one mel chunk into a WAV file at output and returns that path, or "" when the model
     * fails to load, a tensor fails to build, inference fails or the file write fails. spkConds
     * must be non-null; synthesize drops chunks that have none.
     */
    public static String runInference(String modulePath, String output, MelChunk melChunk, byte[] spkConds) {
        if (DEBUG_ENABLED) {
            LogUtils.logWarn(LOG_TAG, "inference【modulePath】:" + modulePath + ", 【output】:" + output + ", 【spkConds】：" + (spkConds == null ? 0 : spkConds.length));
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Loads when there is no session, or when a model was loaded before from another path; the
        // first call finds loadedModelPath empty and loads because the session is null.
        if (ortSession == null || (!loadedModelPath.isEmpty() && !loadedModelPath.equals(modulePath))) {
            loadedModelPath = modulePath;

            LogUtils.logWarn(LOG_TAG, "inference 【modulePath】:" + modulePath);

            try {
                // The previous model's session is closed first, so a failed load leaves none to
                // run with and the next call loads again.
                if (ortSession != null) {
                    ortSession.close();
                    ortSession = null;
                }
                ortEnvironment = OrtEnvironment.getEnvironment();

                OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();

                // NNAPI is asked for first; if adding it throws, the options are rebuilt so the
                // session is created without it.
                try {
                    sessionOptions.addNnapi();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.logWarn(LOG_TAG, "inference addNnapi failed");
                    sessionOptions.close();
                    sessionOptions = new OrtSession.SessionOptions();
                }

                ortSession = ortEnvironment.createSession(modulePath, sessionOptions);
                sessionOptions.close();

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        byte[] melBuffer = melChunk.data;

        FloatBuffer inputFloatBuffer = FloatBuffer.allocate(melBuffer.length / 4);

        int cursor = 0;
        // Reads the mel bytes as little-endian 32-bit floats, four bytes per value; for example 00
        // 00 80 3F assembles to 0x3F800000, which is 1.0f. The length is taken to be a multiple of
        // four, since a trailing partial group would index past the array and throw.
        while (cursor < melBuffer.length) {
            // 每四个字节转换为一个 float
            int x = 0;
            x |= (melBuffer[cursor + 0] & 0xFF) << 0;
            x |= (melBuffer[cursor + 1] & 0xFF) << 8;
            x |= (melBuffer[cursor + 2] & 0xFF) << 16;
            x |= (melBuffer[cursor + 3] & 0xFF) << 24;
            float f = Float.intBitsToFloat(x);

            stringBuilder.append(f + ", ");
            inputFloatBuffer.put(f);

            cursor += 4;  // 每次读取 4 个字节转换为 1 个 float
        }

        // Rewind resets the position to zero after the puts so the tensor reads from the first
        // float.
        inputFloatBuffer.rewind();

        if (DEBUG_ENABLED) {
            LogUtils.logWarn(LOG_TAG, "inference inputFloatBuffer -> " + inputFloatBuffer.limit());
        }

        if (DEBUG_ENABLED) {
            LogUtils.logWarn(LOG_TAG, "inference inputFloatBuffer -> " + stringBuilder.toString());
        }

        // 重置 StringBuilder 来记录 condbuffer
        stringBuilder = new StringBuilder();
        // Same decoding for the speaker condition; the cond tensor below has shape [1, 512, 1], so
        // this must hold 512 floats, which is 2048 bytes.
        FloatBuffer condInputFloatBuffer = FloatBuffer.allocate(spkConds.length / 4);
        cursor = 0;
        while (cursor < spkConds.length) {
            // 每四个字节转换为一个 float
            int x = 0;
            x |= (spkConds[cursor + 0] & 0xFF) << 0;
            x |= (spkConds[cursor + 1] & 0xFF) << 8;
            x |= (spkConds[cursor + 2] & 0xFF) << 16;
            x |= (spkConds[cursor + 3] & 0xFF) << 24;
            float f = Float.intBitsToFloat(x);

            stringBuilder.append(f + ", ");
            condInputFloatBuffer.put(f);

            cursor += 4;  // 每次读取 4 个字节转换为 1 个 float
        }

        condInputFloatBuffer.rewind();

        Map<String, OnnxTensor> tensorMap = new HashMap<>();
        // Tensors are built only for inputs named mel and cond; any other model input gets none
        // and is left out of the map.
        Set<String> keys = ortSession.getInputNames();
        for (String key : keys) {
            if (DEBUG_ENABLED) {
                LogUtils.logWarn(LOG_TAG, "inference inputName -> " + key);
            }

            OnnxTensor onnxTensor = null;
            if (key.equals("mel")) {
                try {
                    // The mel floats are viewed as 192 rows of frames: 768,000 bytes give 192,000
                    // floats and a shape of [1, 192, 1000], so the float count should be a
                    // multiple of 192.
                    onnxTensor = OnnxTensor.createTensor(ortEnvironment, inputFloatBuffer, new long[]{1, 192, inputFloatBuffer.limit() / 192});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return "";
                }
            } else if (key.equals("cond")) {
                try {
                    onnxTensor = OnnxTensor.createTensor(ortEnvironment, condInputFloatBuffer, new long[]{1, 512, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return "";
                }
            }

            if (onnxTensor != null) {
                tensorMap.put(key, onnxTensor);
            }
        }

        FloatBuffer outputFloatBuffer;
        long elapsed = SystemClock.elapsedRealtime();

        try {

            OrtSession.Result results = ortSession.run(tensorMap);
            // The first output is taken to be a 3-D float array; its size is computed from the
            // first row at each level, so [1, 1, 24000] gives 24000 samples.
            float[][][] outputData = (float[][][]) results.get(0).getValue();

            int totalLength = outputData.length * outputData[0].length * outputData[0][0].length;

            if (DEBUG_ENABLED) {
                LogUtils.logWarn(LOG_TAG, "inference outputData length -> " + outputData.length + ", total length -> " + totalLength);
            }

            outputFloatBuffer = FloatBuffer.allocate(totalLength);

            // 将三维数组中的数据逐一放入 FloatBuffer
            for (int i = 0; i < outputData.length; i++) {
                for (int j = 0; j < outputData[i].length; j++) {
                    for (int k = 0; k < outputData[i][j].length; k++) {
                        outputFloatBuffer.put(outputData[i][j][k]);
                    }
                }
            }

            outputFloatBuffer.rewind();
            results.close();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // the input tensors hold native buffers
            for (OnnxTensor tensor : tensorMap.values()) {
                tensor.close();
            }
        }

        if (DEBUG_ENABLED) {
            LogUtils.logWarn(LOG_TAG, "inference during -> " + (SystemClock.elapsedRealtime() - elapsed));
        }

        if (DEBUG_ENABLED) {
            LogUtils.logWarn(LOG_TAG, "inference outputFloatBuffer.length: " + outputFloatBuffer.limit());
        }

        // 输出数据拼成日志字符串
        float[] outputArray = outputFloatBuffer.array();
        // outputArray is the array behind outputFloatBuffer, which FloatBuffer.allocate made
        // heap-backed, so it holds exactly totalLength samples.
        stringBuilder = new StringBuilder();
        for (int i = 0; i < outputArray.length; i++) {
            stringBuilder.append(outputArray[i] + ", ");
        }

        if (DEBUG_ENABLED) {
            LogUtils.logWarn(LOG_TAG, "inference outputFloatBuffer " + stringBuilder.toString());
        }

        // 将 float[] 转换为 byte[]
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(output);
            // 写入WAV文件头
            byte[] header = WavUtil.buildWavHeader(outputArray.length * 4, 24000, 1, 32, 3);
            // The header is written as 44 bytes, and the data length it is given is four bytes per
            // output float, matching writeData below.
            outputStream.write(header, 0, 44);
            // 写入数据部分
            byte[] writeData = new byte[outputArray.length * 4];
            if (DEBUG_ENABLED) {
                LogUtils.logWarn(LOG_TAG, "writeData len -> " + (outputArray.length * 4));
            }
            boolean isBigEndian = ByteUtils.isBigEndian();
            for (int i = 0; i < outputArray.length; i++) {
                int floatAsInt = Float.floatToIntBits(outputArray[i]);
                for (int k = 0; k < 4; k++) {
                    // The shift is 24 - 8k because subtraction binds tighter than >>, so k = 0..3
                    // emits the bytes most significant first; 1.0f (0x3F800000) gives 3F 80 00 00.
                    writeData[i * 4 + k] = (byte) (floatAsInt >> 24 - 8 * k);
                }

                // On a host that ByteUtils reports as little-endian the four bytes are reversed,
                // so 3F 80 00 00 becomes 00 00 80 3F.
                if (!isBigEndian) {
                    byte temp = writeData[i * 4];
                    writeData[i * 4] = writeData[i * 4 + 3];
                    writeData[i * 4 + 3] = temp;

                    temp = writeData[i * 4 + 1];
                    writeData[i * 4 + 1] = writeData[i * 4 + 2];
                    writeData[i * 4 + 2] = temp;
                }
            }
            outputStream.write(writeData);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns the same path it was given; callers treat an empty string as failure.
        return output;
    }

    /**
     * Decoded form of the Flutter byte message: condition bytes per speaker id and the mel chunks
     * in their sent order.
     */
    public static class SpeakerInput {
        public Map<Short, byte[]> speakerConds;
        public List<MelChunk> melChunks;

        public SpeakerInput() {
            speakerConds = new HashMap<>();
            melChunks = new ArrayList<>();
        }

        /**
         * Reads a little-endian layout: a short speaker count; for each speaker a short id, a
         * short length and that many condition bytes; then a short chunk count; and for each chunk
         * a short speaker id, an int length and the mel bytes. Returns true only if at least one
         * chunk was read, so a message with speakers but no chunks fails. A repeated speaker id
         * replaces the earlier bytes. Data shorter than the counts claim makes ByteBuffer throw,
         * and a condition length of 0x8000 or more reads as negative, which new byte[] rejects.
         */
        public boolean parse(byte[] data) {
            StringBuilder stringBuilder = new StringBuilder();
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            short spkCnt = byteBuffer.getShort();

            // 迭代speakerConds
            for (int i = 0; i < spkCnt; i++) {
                short spkId = byteBuffer.getShort();
                short condLen = byteBuffer.getShort();

                byte[] condContent = new byte[condLen];
                byteBuffer.get(condContent);

                speakerConds.put(spkId, condContent);

                stringBuilder.append("##spkId -> " + spkId + ", condContent:" + condLen + "\n");
            }

            short melCount = byteBuffer.getShort();

            boolean success = false;
            for (int i = 0; i < melCount; i++) {
                short spkId = byteBuffer.getShort();
                int melLen = byteBuffer.getInt();

                byte[] content = new byte[melLen];
                byteBuffer.get(content);

                MelChunk melChunk = new MelChunk();
                melChunk.speakerId = spkId;
                melChunk.data = content;
                melChunks.add(melChunk);

                stringBuilder.append("##spkMel -> " + melChunk.toString() + "\n");
                success = true;
            }

            return success;
        }
    }

    public static class MelChunk {
        /**
         * Zero until parse sets it; synthesize uses it to look up the chunk's condition bytes.
         */
        public short speakerId = 0;
        public byte[] data;

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("##spkId -> " + speakerId + ", mel -> ");
            stringBuilder.append((data == null ? 0 : data.length) + "\n");
            return stringBuilder.toString();
        }
    }

    /**
     * Returns output on success and an empty string when parsing finds no chunk, when no chunk
     * produces audio, or when merging throws.
     */
    public static String synthesize(String modulePath, String output, byte[] byteData) {

        SpeakerInput speakerInput = new SpeakerInput();

        boolean parseRet = speakerInput.parse(byteData);

        if (!parseRet) {
            return "";
        }

        String silentWavPath = getSilentWavPath();

        List<File> outputList = new ArrayList<>();
        for (int i = 0; i < speakerInput.melChunks.size(); i++) {
            MelChunk melChunk = speakerInput.melChunks.get(i);
            // The chunk's speaker id selects its condition bytes. An id missing from the map
            // yields null, and that chunk is dropped.
            byte[] spkConds = speakerInput.speakerConds.get(melChunk.speakerId);
            if (spkConds == null) {
                continue;
            }

            // Each chunk writes to its own temp file named by its index, deleted first so a
            // leftover from an earlier run is not merged.
            String tempOutput = FileUtils.getCacheWorkPath(MyApplication.getAppContext(), "temp_interface_" + i + ".wav");

            File tempFile = new File(tempOutput);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            String inferenceOutput = runInference(modulePath, tempOutput, melChunk, spkConds);

            // A successful chunk is followed by the silent clip, so three good chunks merge as
            // chunk, silence, chunk, silence, chunk, silence; failed chunks add nothing.
            if (!inferenceOutput.isEmpty()) {
                outputList.add(new File(inferenceOutput));
                outputList.add(new File(silentWavPath));
            }
        }

        // 将outputlist列表的文件合并为output
        if (outputList.size() > 0) {
            try {
                WavUtil.mergeWavFiles(outputList, new File(output));
                return output;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public static void synthesizeAsync(final String modulePath, final String output, @NonNull MethodCall call, @NonNull final MethodChannel.Result callback) {
        // The "meldata" argument carries the bytes that SpeakerInput.parse decodes.
        final byte[] melData = call.argument("meldata");
        // Synthesis runs on the pool so model loading and inference stay off the platform thread
        // that delivers Flutter method calls; the pool runs at most three such tasks at once.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // 处理耗时操作，可以访问参数
                final String result = synthesize(modulePath, output, melData);
                // 处理完成后，在主线程返回结果
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.success(result);
                    }
                });
            }
        });
    }
}
