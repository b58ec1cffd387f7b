/*
 * Tests Resampler on 16-bit little-endian stereo PCM held in memory. The constructor alone writes
 * the output, which is decoded back to shorts and checked for length, pitch (zero crossings of the
 * left channel), level (peak), attenuation and scaling of output that would clip.
 */
package com.lanrenor.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class ResamplerTest {

    /**
     * Both channels get the same sample per four-byte frame; square takes the sign of the sine.
     * 22050 Hz for 1.0 s gives 88200 bytes.
     */
    private static byte[] stereo(int rate, double seconds, double freq, double amplitude, boolean square) {
        int frames = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            double s = Math.sin(2 * Math.PI * freq * i / rate);
            short v = (short) Math.round(amplitude * (square ? Math.signum(s) : s));
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    private static short[] resample(byte[] pcm, int from, int to, double attenuation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Resampler(new ByteArrayInputStream(pcm), out, from, to, 2, 2, 2, Integer.MAX_VALUE, attenuation, 0, true);
        ShortBuffer s = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] samples = new short[s.remaining()];
        s.get(samples);
        return samples;
    }

    /** Zero crossings and peak of the left channel, away from the edges. */
    private static double[] measure(short[] samples, int margin) {
        int crossings = 0;
        int peak = 0;
        for (int i = 2 * margin + 2; i < samples.length - 2 * margin; i += 2) {
            if ((samples[i] >= 0) != (samples[i - 2] >= 0)) {
                crossings++;
            }
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return new double[]{crossings, peak};
    }

    @Test
    public void upAndDownKeepPitchLevelAndLength() throws Exception {
        int[][] rates = {{22050, 44100}, {48000, 44100}, {8000, 44100}};
        for (int[] r : rates) {
            short[] out = resample(stereo(r[0], 1.0, 1000, 16000, false), r[0], r[1], 0.0);
            assertEquals(r[1] * 2, out.length, 4);
            assertEquals(out[0], out[1]);
            double[] m = measure(out, 1000);
            // Drops the 2000 margin frames. 88200 shorts give 44100 frames, and 42100 / 44100 ≈
            // 0.955 s, so about 1909 crossings of a 1000 Hz sine.
            double seconds = (out.length / 2 - 2000) / (double) r[1];
            assertEquals(2000 * seconds, m[0], 4);
            assertEquals(16000, m[1], 200);
        }
    }

    @Test
    public void attenuationLowersTheLevel() throws Exception {
        // 6.0206 dB is a factor of one half (20·log10 2), so a 16000 peak becomes 8000.
        short[] out = resample(stereo(22050, 0.5, 500, 16000, false), 22050, 44100, 6.0206);
        assertEquals(8000, measure(out, 1000)[1], 150);
    }

    @Test
    public void secondPassScalesDownWhatWouldClip() throws Exception {
        // a full-scale square wave rings above full scale once filtered; the same wave at half
        // scale does not, so the full one must come out as the half one scaled to a peak of 32767
        short[] full = resample(stereo(48000, 0.5, 440, 32767, true), 48000, 44100, 0.0);
        short[] half = resample(stereo(48000, 0.5, 440, 16383.5, true), 48000, 44100, 0.0);
        double halfPeak = 0;
        for (short s : half) {
            halfPeak = Math.max(halfPeak, Math.abs(s));
        }
        // The half-scale output rings above its input peak without clipping.
        assertTrue("half peak " + halfPeak, halfPeak > 16384 && halfPeak < 32767);
        for (int i = 0; i < full.length; i++) {
            // Every full-scale sample must equal the half-scale one times 32767 / halfPeak, within
            // 3.
            assertEquals(half[i] * 32767 / halfPeak, full[i], 3.0);
        }
    }
}
