/*
 * Fits an autoregressive model to a simulated second-order series and checks the fitted
 * coefficients and the shape of their frequency response. It also checks that a series too short
 * for the order, or one with no variance, is rejected.
 */
package com.telbevex.as70xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Random;

public class AutoRegressionTest {

    @Test
    public void fitsAnAr2ProcessAndItsResponsePeaksAtItsFrequency() {
        // x[n] = 1.0 x[n-1] - 0.5 x[n-2] + e[n]: its spectrum peaks where cos(2 pi f) = 0.75
        Random random = new Random(1);
        double[] series = new double[50000];
        // The series runs around a level of 1000, so the fit has to cope with a non-zero mean. The
        // two starting deviations are zero.
        series[0] = series[1] = 1000;
        for (int n = 2; n < series.length; n++) {
            // Each deviation follows the recurrence plus unit Gaussian noise. The fixed seed makes
            // every run produce the same series.
            series[n] = 1000 + 1.0 * (series[n - 1] - 1000) - 0.5 * (series[n - 2] - 1000) + random.nextGaussian();
        }

        double[] coefficients = AutoRegression.calculateARCoefficients(series, 2, true);
        assertEquals(1.0, coefficients[0], 0.02);
        assertEquals(-0.5, coefficients[1], 0.02);

        // A step of 0.01 up to 0.25 gives 25 points, so index i stands for frequency i × 0.01.
        double[] response = AutoRegression.getFrequencyResponse(coefficients, 0.01, 0.25);
        assertEquals(25, response.length);
        int peak = 0;
        for (int i = 1; i < response.length; i++) {
            if (response[i] > response[peak]) {
                peak = i;
            }
        }
        // acos(0.75) / 2π ≈ 0.115, so the tolerance accepts a peak at index 11 or 12.
        assertEquals(Math.acos(0.75) / (2 * Math.PI), peak * 0.01, 0.01);
        // At f = 0 the expected value is 1 / |1 − 1.0 + 0.5| = 2, which is the magnitude rather
        // than its square (4).
        assertEquals(1 / (1 - 1.0 + 0.5), response[0], 0.2);
    }

    @Test
    public void aSeriesTooShortOrWithoutVarianceHasNoModel() {
        assertThrows(IllegalArgumentException.class,
                () -> AutoRegression.calculateARCoefficients(new double[] {800, 820, 810}, 3, true));
        assertThrows(IllegalArgumentException.class,
                () -> AutoRegression.calculateARCoefficients(new double[] {800, 800, 800, 800, 800}, 2, true));
    }
}
