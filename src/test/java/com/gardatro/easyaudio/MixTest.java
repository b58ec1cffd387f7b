/*
 * Checks the app's mix_audio, export_mp4, torch_inference and media_scan handlers through
 * DartSide, with a fresh app per test. Inputs are generated tones, written as WAV or encoded to
 * MP3 by ffmpeg. Outputs are read back with HostMedia, or their WAV header fields are checked by
 * byte offset. torch_inference gets two arguments: a JSON "msg" naming an ONNX model under
 * src/test/data and the output file, and a "meldata" byte array built by melData.
 */
package com.gardatro.easyaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.FileExtractor.class)
public class MixTest {
    private DartSide dart;
    private File dir;

    @Before
    public void start() {
        dart = new DartSide(null);
        dir = dart.works();
    }

    /**
     * The answer must be the output path; the duration is then read back in seconds.
     */
    private double mix(File voice, File bgm, File out) throws Exception {
        Object answer = dart.call("mix_audio", "{\"mp3file\":\"" + voice + "\",\"bgmfile\":\"" + bgm
                + "\",\"outputFile\":\"" + out + "\",\"bgmVolume\":0.5}");
        assertEquals(out.getPath(), answer);
        return HostMedia.read(out.getPath()).durationUs() / 1e6;
    }

    @Test
    public void mixRepeatsOrCutsTheMusicToTheVoice() throws Exception {
        File voice = DartSide.tone(new File(dir, "voice.wav"), 44100, 2, 2.0);
        File shortBgm = DartSide.mp3(DartSide.tone(new File(dir, "bgm1.src"), 22050, 1, 0.7), new File(dir, "short.mp3"));
        File longBgm = DartSide.tone(new File(dir, "long.wav"), 44100, 2, 3.0);
        // 0.7 s of music under 2 s of voice still gives a 2.0 s mix.
        assertEquals(2.0, mix(voice, shortBgm, new File(dir, "mixed1.mp4")), 0.1);
        // the short music is repeated into one WAV: one header, then only audio
        byte[] repeated = Files.readAllBytes(new File(dart.activity.getCacheDir(), "works/short_totaltemp.wav").toPath());
        // Decoding as ISO-8859-1 maps each byte to one character, so any later "RIFF" would be
        // found at its byte position.
        assertEquals(-1, new String(repeated, 4, repeated.length - 4, StandardCharsets.ISO_8859_1).indexOf("RIFF"));
        // In a 44-byte header, offset 40 holds the data size, which must cover every byte after
        // the header.
        assertEquals(repeated.length - 44, ByteBuffer.wrap(repeated).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        // 3 s of music under 2 s of voice is cut to 2.0 s.
        assertEquals(2.0, mix(voice, longBgm, new File(dir, "mixed2.mp4")), 0.1);
    }

    @Test
    public void exportMp4KeepsTheAudioOrAnswersFalse() throws Exception {
        File input = DartSide.mp3(DartSide.tone(new File(dir, "in.src"), 44100, 2, 1.5), new File(dir, "in.mp3"));
        File output = new File(dir, "out.mp4");
        assertEquals(true, dart.call("export_mp4", "{\"inputmp3\":\"" + input + "\",\"outputmp4\":\"" + output + "\"}"));
        assertEquals(1.5, HostMedia.read(output.getPath()).durationUs() / 1e6, 0.1);
        // A missing input answers false instead of an error.
        assertEquals(false, dart.call("export_mp4", "{\"inputmp3\":\"" + new File(dir, "none.mp3") + "\",\"outputmp4\":\"" + output + "\"}"));
    }

    /** SpeakerInput bytes: speaker 7 with a condition of 512 floats, then one mel chunk of each length. */
    private static byte[] melData(float cond, float mel, int... frames) {
        // The header is 6 bytes (three shorts), 2048 condition bytes and a 2-byte chunk count.
        // Each chunk adds a 2-byte speaker, a 4-byte length and 192 floats per frame.
        int size = 2 + 4 + 2048 + 2;
        for (int t : frames) {
            size += 6 + 192 * t * 4;
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).putShort((short) 7).putShort((short) 2048);
        for (int i = 0; i < 512; i++) {
            b.putFloat(cond);
        }
        b.putShort((short) frames.length);
        for (int t : frames) {
            // Each chunk carries its speaker and its byte length; the first chunk's speaker
            // therefore starts at 6 + 2048 + 2 = 2056.
            b.putShort((short) 7).putInt(192 * t * 4);
            for (int i = 0; i < 192 * t; i++) {
                b.putFloat(mel);
            }
        }
        return b.array();
    }

    /**
     * Resolved against the working directory, so the tests must run from the project root.
     */
    private static final File MODEL = new File("src/test/data/tiny_tts.onnx").getAbsoluteFile();

    private Object infer(File model, File output, byte[] melData) {
        Map<String, Object> args = new HashMap<>();
        args.put("msg", "{\"modulepath\":\"" + model + "\",\"outputfile\":\"" + output + "\"}");
        args.put("meldata", melData);
        DartSide.Reply reply = dart.send(DartSide.CHANNEL, new MethodCall("torch_inference", args), 60000);
        assertTrue(reply.done);
        return reply.value;
    }

    @Test
    public void torchInferenceWritesEachChunkFollowedBySilence() throws Exception {
        File output = new File(dir, "tts.wav");
        // Two chunks of 100 and 50 frames; on success the answer is the output path.
        assertEquals(output.getPath(), infer(MODEL, output, melData(0.5f, 0.25f, 100, 50)));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(output.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Format tag 3 is IEEE float, and the sample rate is 24000 Hz.
        assertEquals(3, wav.getShort(20));
        assertEquals(24000, wav.getInt(24));
        // The silence length is the cached silent.wav minus its 44-byte header.
        int silence = (int) new File(dart.activity.getCacheDir(), "works/silent.wav").length() - 44;
        assertTrue(silence > 0);
        // 150 frames give 150 four-byte floats, one per frame, and each of the two chunks is
        // followed by one silence.
        assertEquals(150 * 4 + 2 * silence, wav.getInt(40));
        for (int i = 0; i < 100; i++) {
            assertEquals(0.75f, wav.getFloat(44 + 4 * i), 1e-6f);
        }
        // The first chunk's 100 floats take 400 bytes; the zero-filled gap follows, and then the
        // second chunk begins.
        byte[] gap = Arrays.copyOfRange(wav.array(), 44 + 400, 44 + 400 + silence);
        assertTrue(Arrays.equals(new byte[silence], gap));
        assertEquals(0.75f, wav.getFloat(44 + 400 + silence), 1e-6f);

        // Four zero bytes are not usable meldata, and failure answers an empty string.
        assertEquals("", infer(MODEL, new File(dir, "none.wav"), new byte[]{0, 0, 0, 0}));
        byte[] otherSpeaker = melData(0.5f, 0.25f, 10);
        otherSpeaker[2056] = 8; // the chunk names speaker 8, which has no condition
        assertEquals("", infer(MODEL, new File(dir, "none.wav"), otherSpeaker));
        // a model that fails to load leaves no other model to run in its place
        File missing = new File(dir, "missing.onnx");
        assertEquals("", infer(missing, output, melData(0.5f, 0.25f, 10)));
        assertEquals("", infer(missing, output, melData(0.5f, 0.25f, 10)));
    }

    @Test
    public void mediaScanHandsTheFileToTheScanner() throws Exception {
        File file = DartSide.tone(new File(dir, "scan.wav"), 44100, 2, 0.2);
        assertEquals(true, dart.call("media_scan", "{\"filepath\":\"" + file + "\"}"));
        // ShadowMediaScannerConnection records each path handed to the scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }
}
