/*
 * Runs the app's audio edits end to end through DartSide and checks what they write, read back
 * with HostMedia. Each test starts a fresh app in start(). The edit helper sends
 * operate_audio_file, waits for the cut_file_result push and reads the WAV beside dst. The
 * assertions show that type 0 keeps the range, type 1 keeps what lies outside it, and type 12
 * merges the two paths given in selfParam. waveData sends export_wave_data_async, expects the
 * immediate answer "running", then takes a push of the same name carrying the bar values as JSON.
 */
package com.gardatro.easyaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.lanrenor.audio.AudioEditUtils;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.FileExtractor.class)
public class EditTest {
    private DartSide dart;
    private File dir;

    @Before
    public void start() {
        // A null music folder sets up no MediaStore provider; only the app's external works folder
        // is used.
        dart = new DartSide(null);
        dir = dart.works();
    }

    /** Cuts or deletes startTs..endTs of src into dst; answers the WAV written, whose path swaps dst's extension. */
    private HostMedia.Pcm edit(int type, int startTs, int endTs, File src) throws Exception {
        File dst = new File(dir, "out" + type + ".mp3");
        // The reply is true and a push still follows even when nothing is written, as
        // emptyRangesAndSourcesWithoutAudioWriteNothing relies on.
        assertEquals(true, dart.call("operate_audio_file", DartSide.operate(type, startTs, endTs, src, dst, 0, "")));
        MethodCall pushed = dart.takePush("cut_file_result", 30000);
        assertNotNull(pushed);
        assertEquals(dst.getPath(), pushed.arguments);
        // The output lands beside dst with dst's .mp3 swapped for .wav, so a missing WAV means the
        // edit wrote nothing and null is returned.
        File wav = new File(dir, "out" + type + ".wav");
        return wav.exists() ? HostMedia.read(wav.getPath()) : null;
    }

    private static double seconds(HostMedia.Pcm pcm) {
        // durationUs counts whole frames, so this is frames divided by the rate.
        return pcm.durationUs() / 1e6;
    }

    @Test
    public void cutKeepsTheRangeAsStereo44k() throws Exception {
        HostMedia.Pcm cut = edit(0, 1000, 2000, DartSide.tone(new File(dir, "src.wav"), 44100, 2, 3.0));
        assertEquals(44100, cut.rate);
        assertEquals(2, cut.channels);
        // Keeping 1000..2000 ms of a 3 s tone should leave 1.0 s, give or take 60 ms.
        assertEquals(1.0, seconds(cut), 0.06);
    }

    @Test
    public void cutResamplesAndUpmixesOtherFormats() throws Exception {
        HostMedia.Pcm cut = edit(0, 500, 1500, DartSide.tone(new File(dir, "mono.wav"), 22050, 1, 2.0));
        assertEquals(44100, cut.rate);
        assertEquals(2, cut.channels);
        assertEquals(1.0, seconds(cut), 0.1);
        // the 441 Hz tone keeps its pitch and level: 882 zero crossings a second, peak near half scale
        int crossings = 0;
        int peak = 0;
        short last = 0;
        // Steps one 4-byte stereo frame at a time and reads only the left sample, skipping 2000
        // frames (about 45 ms) at each end.
        for (int i = 4 * 2000; i + 4 <= cut.data.length - 4 * 2000; i += 4) {
            // Builds the little-endian sample: the low byte is masked to unsigned, and the high
            // byte's sign carries through the shift.
            short s = (short) ((cut.data[i] & 0xff) | (cut.data[i + 1] << 8));
            if ((s >= 0) != (last >= 0)) {
                crossings++;
            }
            peak = Math.max(peak, Math.abs(s));
            last = s;
        }
        // Seconds left after dropping those 4000 frames; for 1.0 s, (176400 - 16000) / 4 = 40100
        // frames, about 0.909 s, so about 802 crossings are expected, plus or minus 10.
        double kept = (cut.data.length - 4 * 4000) / 4 / 44100.0;
        assertEquals(882 * kept, crossings, 10);
        // 16384 is half of 16-bit full scale, which is what DartSide.tone writes.
        assertEquals(16384, peak, 600);
    }

    @Test
    public void deleteKeepsWhatIsOutsideTheRange() throws Exception {
        HostMedia.Pcm rest = edit(1, 1000, 2000, DartSide.tone(new File(dir, "src.wav"), 44100, 2, 3.0));
        // Removing 1000..2000 ms from 3 s leaves 2.0 s.
        assertEquals(2.0, seconds(rest), 0.08);
    }

    @Test
    public void emptyRangesAndSourcesWithoutAudioWriteNothing() throws Exception {
        File src = DartSide.tone(new File(dir, "src.wav"), 44100, 2, 1.0);
        // A range whose start equals its end is empty.
        assertEquals(null, edit(0, 800, 800, src));
        // An end before the start is treated as empty too.
        assertEquals(null, edit(1, 900, 300, src));
        File text = new File(dir, "notes.mp3");
        Files.write(text.toPath(), "not audio".getBytes());
        // A text file named .mp3 makes HostMedia.read throw, so the extractor has no track.
        assertEquals(null, edit(0, 0, 500, text));
        assertEquals(null, edit(1, 0, 500, text));
    }

    @Test
    public void mergeWritesBothFilesInOrder() throws Exception {
        // a recording of over 500 s is merged whole
        File a = DartSide.tone(new File(dir, "a.wav"), 44100, 1, 501.0);
        // The second source is a 0.5 s, 22050 Hz MP3, so the merge has to join different formats
        // and rates.
        File b = DartSide.mp3(DartSide.tone(new File(dir, "b.src"), 22050, 1, 0.5), new File(dir, "b.mp3"));
        File none = new File(dir, "x.wav");
        // src and dst name a file that does not exist; the sources travel in selfParam, separated
        // by " | ".
        assertEquals(true, dart.call("operate_audio_file", DartSide.operate(12, 0, 0, none, none, 0, a + " | " + b)));
        MethodCall pushed = dart.takePush("merge_file_result", 30000);
        assertNotNull(pushed);
        String merged = (String) pushed.arguments;
        assertTrue(merged, merged.startsWith(dir + "/编辑_") && merged.endsWith(".wav"));
        HostMedia.Pcm pcm = HostMedia.read(merged);
        assertEquals(44100, pcm.rate);
        // 501 s plus 0.5 s gives 501.5 s, at 44100 Hz.
        assertEquals(501.5, seconds(pcm), 0.1);
    }

    @Test
    public void spectrumTakesEachBinsRealAndImaginaryParts() {
        // a single 1 has the same magnitude in all four bins
        double[] spectrum = AudioEditUtils.computeSpectrum(new byte[]{1, 0, 0, 0, 0, 0, 0, 0}, 8);
        assertArrayEquals(new double[]{1, 1, 1, 1}, Arrays.copyOf(spectrum, 4), 1e-9);
    }

    private JSONObject waveData(File src, boolean cutMode) throws Exception {
        assertEquals("running", dart.call("export_wave_data_async",
                "{\"srcPath\":\"" + src + "\",\"isCutMode\":" + cutMode + "}"));
        MethodCall pushed = dart.takePush("export_wave_data_async", 60000);
        assertNotNull(pushed);
        JSONObject json = new JSONObject((String) pushed.arguments);
        assertEquals(src.getPath(), json.getString("srcPath"));
        assertEquals(cutMode, json.getBoolean("isCutMode"));
        int length = json.getInt("length");
        // Between 50 and 99 values come back under keys "0" up to length - 1, each non-negative,
        // and no key follows the last one.
        assertTrue("length " + length, length >= 50 && length < 100);
        for (int i = 0; i < length; i++) {
            assertTrue(json.getInt("" + i) >= 0);
        }
        assertFalse(json.has("" + length));
        return json;
    }

    @Test
    public void waveDataOfAShortFileDecodedWhole() throws Exception {
        JSONObject json = waveData(DartSide.tone(new File(dir, "short.wav"), 44100, 2, 3.0), true);
        // totalTime is in milliseconds: 3 s gives 3000.
        assertEquals(3000, json.getInt("totalTime"));
    }

    @Test
    public void waveDataOfALongFileFromSeekPoints() throws Exception {
        JSONObject json = waveData(DartSide.tone(new File(dir, "long.wav"), 8000, 1, 125.0), false);
        // A 125 s, 8 kHz mono tone in non-cut mode gives 125000 ms.
        assertEquals(125000, json.getInt("totalTime"));
    }
}
