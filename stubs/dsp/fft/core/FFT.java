// Stand-in for dsp.fft.core.FFT (not served): hands on to JTransforms.
package dsp.fft.core;

import org.jtransforms.fft.DoubleFFT_1D;

public class FFT {
    private final DoubleFFT_1D fft;

    public FFT(int n) {
        fft = new DoubleFFT_1D(n);
    }

    /** Transforms in place n complex values, interleaved real and imaginary. */
    public void transform(double[] data) {
        fft.complexForward(data);
    }
}
