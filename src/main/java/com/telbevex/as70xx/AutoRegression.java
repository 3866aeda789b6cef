package com.telbevex.as70xx;

/**
 * Autoregressive model of a series and its frequency response.
 * <p>
 * The model is x[n] = a1*x[n-1] + ... + ap*x[n-p] + e[n]; its coefficients come from the
 * Yule-Walker equations, solved by the Levinson-Durbin recursion.
 */
public class AutoRegression {

    /**
     * Fits an autoregressive model of the given order to the series.
     *
     * @param series     the samples, oldest first
     * @param order      the number of coefficients p
     * @param removeMean whether the series' mean is taken off first
     * @return the coefficients a1..ap
     * @throws IllegalArgumentException when the series is not longer than the order or has no
     *                                  variance
     */
    public static double[] calculateARCoefficients(double[] series, int order, boolean removeMean) {
        int length = series.length;
        if (order < 1 || length <= order) {
            throw new IllegalArgumentException("series of " + length + " samples is too short for order " + order);
        }

        double mean = 0.0;
        if (removeMean) {
            for (double value : series) {
                mean += value;
            }
            mean /= length;
        }
        double[] x = new double[length];
        for (int n = 0; n < length; n++) {
            x[n] = series[n] - mean;
        }

        // autocorrelation for the lags 0..order
        double[] r = new double[order + 1];
        for (int lag = 0; lag <= order; lag++) {
            double sum = 0.0;
            for (int n = lag; n < length; n++) {
                sum += x[n] * x[n - lag];
            }
            r[lag] = sum / length;
        }
        if (r[0] <= 0.0) {
            throw new IllegalArgumentException("series has no variance");
        }

        // Levinson-Durbin recursion; a[k] holds the coefficient of lag k
        double[] a = new double[order + 1];
        double[] previous = new double[order + 1];
        double error = r[0];
        for (int m = 1; m <= order; m++) {
            double acc = r[m];
            for (int k = 1; k < m; k++) {
                acc -= a[k] * r[m - k];
            }
            double reflection = acc / error;
            System.arraycopy(a, 0, previous, 0, m);
            a[m] = reflection;
            for (int k = 1; k < m; k++) {
                a[k] = previous[k] - reflection * previous[m - k];
            }
            error *= 1.0 - reflection * reflection;
        }

        double[] coefficients = new double[order];
        System.arraycopy(a, 1, coefficients, 0, order);
        return coefficients;
    }

    /**
     * Magnitude response |1 / (1 - sum a_k e^(-i 2 pi f k))| of the model at f = 0, resolution,
     * 2 * resolution, ... below maxFreq, f in cycles per sample.
     */
    public static double[] getFrequencyResponse(double[] coefficients, double resolution, double maxFreq) {
        int count = (int) Math.ceil(maxFreq / resolution - 1e-9);
        double[] response = new double[count];
        for (int i = 0; i < count; i++) {
            double omega = 2.0 * Math.PI * i * resolution;
            double re = 1.0;
            double im = 0.0;
            for (int k = 1; k <= coefficients.length; k++) {
                re -= coefficients[k - 1] * Math.cos(omega * k);
                im += coefficients[k - 1] * Math.sin(omega * k);
            }
            response[i] = 1.0 / Math.hypot(re, im);
        }
        return response;
    }
}
