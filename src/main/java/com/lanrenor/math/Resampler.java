package com.lanrenor.math;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts interleaved little-endian PCM to another sample rate with a windowed-sinc filter. The
 * window is a Kaiser window, whose Bessel I0 comes from PolynomialApprox. The first pass filters
 * into a temporary file of floats and finds the peak; the second scales the samples down only when
 * that peak would clip, then writes them. The work is done in the constructor.
 */
public class Resampler {
	// zero crossings of the sinc on each side, at the narrower of the two bands
	private static final int ZERO_CROSSINGS = 32;
	// filter table entries per input sample, read with linear interpolation
	private static final int TABLE_STEPS = 256;
	// stop-band attenuation of the Kaiser window: beta = 0.1102 * (96 - 8.7)
	private static final double KAISER_BETA = 0.1102 * (96 - 8.7);
	// the pass band ends a little below the lower Nyquist frequency
	private static final double PASS_BAND = 0.95;
	private static final int BLOCK_FRAMES = 4096;

	private final int channels;
	private final double[] table;
	private final double halfWidth;

	/**
	 * @param srcBytes    bytes per source sample (16-bit only)
	 * @param dstBytes    bytes per output sample (16-bit only)
	 * @param maxSamples  the most source frames read
	 * @param attenuation output attenuation in dB
	 * @param dither      dither type (none only)
	 * @param twoPass     normalise against clipping in a second pass (two-pass only)
	 */
	public Resampler(InputStream in, OutputStream out, int srcRate, int dstRate, int srcBytes, int dstBytes,
					 int channels, int maxSamples, double attenuation, int dither, boolean twoPass) throws IOException {
		if (srcBytes != 2 || dstBytes != 2 || dither != 0 || !twoPass) {
			throw new IllegalArgumentException("only 16-bit two-pass resampling without dither");
		}
		this.channels = channels;
		double cutoff = PASS_BAND * Math.min(1.0, (double) dstRate / srcRate);
		halfWidth = ZERO_CROSSINGS / cutoff;
		table = new double[(int) Math.ceil(halfWidth * TABLE_STEPS) + 2];
		double i0Beta = PolynomialApprox.evaluate(KAISER_BETA);
		for (int i = 0; i < table.length; i++) {
			double x = (double) i / TABLE_STEPS;
			double u = x / halfWidth;
			double window = u >= 1.0 ? 0.0 : PolynomialApprox.evaluate(KAISER_BETA * Math.sqrt(1.0 - u * u)) / i0Beta;
			double arg = Math.PI * cutoff * x;
			table[i] = cutoff * (i == 0 ? 1.0 : Math.sin(arg) / arg) * window;
		}

		File temp = File.createTempFile("resample", ".f32");
		try {
			DataOutputStream floats = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			double peak;
			try {
				peak = filter(in, floats, (double) srcRate / dstRate, maxSamples, Math.pow(10.0, -attenuation / 20.0));
			} finally {
				floats.close();
			}
			double scale = peak > 32767.0 ? 32767.0 / peak : 1.0;
			DataInputStream samples = new DataInputStream(new BufferedInputStream(new FileInputStream(temp)));
			try {
				writeSamples(samples, out, scale);
			} finally {
				samples.close();
			}
		} finally {
			temp.delete();
		}
	}

	private double tap(double distance) {
		double pos = Math.abs(distance) * TABLE_STEPS;
		int i = (int) pos;
		if (i + 1 >= table.length) {
			return 0.0;
		}
		double frac = pos - i;
		return table[i] + (table[i + 1] - table[i]) * frac;
	}

	/**
	 * First pass: each output frame m lies at source position m * step; its samples are the source
	 * frames within halfWidth of it, weighted by the filter. Returns the largest magnitude written.
	 */
	private double filter(InputStream in, DataOutputStream out, double step, long maxFrames, double gain) throws IOException {
		int reach = (int) Math.ceil(halfWidth);
		double[][] buf = new double[channels][BLOCK_FRAMES + 2 * reach + 2];
		byte[] bytes = new byte[BLOCK_FRAMES * channels * 2];
		long bufStart = 0;
		int bufLen = 0;
		long total = -1;
		double peak = 0.0;
		for (long m = 0; ; m++) {
			double t = m * step;
			if (total >= 0 && t >= total) {
				break;
			}
			long centre = (long) Math.floor(t);
			long lo = centre - reach + 1;
			long hi = centre + reach;
			while (total < 0 && bufStart + bufLen <= hi) {
				// drop the frames that no later output reaches, then read a block behind the rest
				int drop = (int) Math.max(0, Math.min(bufLen, lo - bufStart));
				for (int c = 0; c < channels; c++) {
					System.arraycopy(buf[c], drop, buf[c], 0, bufLen - drop);
				}
				bufStart += drop;
				bufLen -= drop;
				int want = (int) Math.min(buf[0].length - bufLen, maxFrames - (bufStart + bufLen));
				int got = readFrames(in, bytes, Math.min(want, BLOCK_FRAMES));
				for (int f = 0; f < got; f++) {
					for (int c = 0; c < channels; c++) {
						int b = (f * channels + c) * 2;
						buf[c][bufLen + f] = (short) ((bytes[b] & 0xff) | (bytes[b + 1] << 8));
					}
				}
				bufLen += got;
				if (got == 0) {
					total = bufStart + bufLen;
				}
			}
			long first = Math.max(lo, bufStart);
			long last = Math.min(hi, bufStart + bufLen - 1);
			for (int c = 0; c < channels; c++) {
				double sum = 0.0;
				for (long k = first; k <= last; k++) {
					sum += buf[c][(int) (k - bufStart)] * tap(t - k);
				}
				sum *= gain;
				peak = Math.max(peak, Math.abs(sum));
				out.writeFloat((float) sum);
			}
		}
		return peak;
	}

	private int readFrames(InputStream in, byte[] bytes, int frames) throws IOException {
		int frameBytes = channels * 2;
		int want = Math.max(0, frames) * frameBytes;
		int got = 0;
		while (got < want) {
			int n = in.read(bytes, got, want - got);
			if (n < 0) {
				break;
			}
			got += n;
		}
		return got / frameBytes;
	}

	/**
	 * Second pass: scales, rounds and writes the floats as 16-bit little-endian samples.
	 */
	private void writeSamples(DataInputStream in, OutputStream out, double scale) throws IOException {
		BufferedOutputStream buffered = new BufferedOutputStream(out);
		try {
			while (true) {
				long s = Math.round(in.readFloat() * scale);
				s = Math.max(-32768, Math.min(32767, s));
				buffered.write((int) s & 0xff);
				buffered.write((int) (s >> 8) & 0xff);
			}
		} catch (EOFException end) {
			buffered.flush();
		}
	}
}
