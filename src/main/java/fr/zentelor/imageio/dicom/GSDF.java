/*
 * Maps between relative display luminance, 12-bit pixel values on a scale derived from a
 * polynomial just-noticeable-difference curve, and 8-bit sRGB, using three 4096-entry tables held
 * by one shared instance. The class initializer loads that instance from a serialized resource, or
 * computes it for luminances 0.2 to 80 when the resource is absent, and initialize can rebuild it
 * for another range. The static lookups all dereference instance.
 */
package fr.zentelor.imageio.dicom;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

class GSDF implements Serializable {
	private static final long serialVersionUID = 1L;

	private double LUM_MIN, LUM_RNG, JND_MIN, JND_RNG;
	private static volatile GSDF instance;
	private int[] REL_LUM_TO_PV;
	private float[] PV_TO_REL_LUM;
	private int[] PV_TO_SRGB;
	
	static {
		InputStream is = GSDF.class.getResourceAsStream("gsdf.ser");
		if (is == null) {
			System.err.println("Computing GSDF");
			initialize(0.2f, 80f);
		} else {
			try {
				ObjectInputStream ois = new ObjectInputStream(is);
				instance = (GSDF)ois.readObject();
				ois.close();
				is.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private GSDF(float lumMin, float lumMax) {
		LUM_MIN = lumMin;
		// JND_MIN and JND_RNG are the curve's values at the two ends of the luminance range; they
		// normalize indices to 0..4095.
		LUM_RNG = lumMax - lumMin;
		JND_MIN = jndForLuminance(0);
		JND_RNG = jndForLuminance(1) - JND_MIN;
	}

	static void initialize(float lumMin, float lumMax) {
		int i;
		// This is the GSDF; it is published once its tables are filled.
		GSDF that = new GSDF(lumMin, lumMax);
		that.REL_LUM_TO_PV = new int[4096];
		that.PV_TO_REL_LUM = new float[4096];
		that.PV_TO_SRGB = new int[4096];
		for (i = 0; i < 4096; ++i) {
			// Conforms to the GSDF curve, normalized between 0 and 12 bits
			that.REL_LUM_TO_PV[i] = (int) (4095.0 * (that.jndForLuminance(i / 4095.) - that.JND_MIN) / that.JND_RNG + 0.5);
			// Clamped because rounding can leave the range; i = 0 yields exactly 0, and i = 4095
			// yields 4095.5 truncated to 4095.
			if (that.REL_LUM_TO_PV[i] < 0)
				that.REL_LUM_TO_PV[i] = 0;
			else
				that.REL_LUM_TO_PV[i] = Math.min(that.REL_LUM_TO_PV[i], 4095);

			// Luminance of the JND index, relative to the display luminance range
			double JND = that.JND_MIN + i * that.JND_RNG / 4095f;
			double L;
			if (JND <= 0.0)
				L = 0.0;
			else {
				// The index, spaced linearly between JND_MIN and JND_MIN + JND_RNG, goes through a
				// rational polynomial in its natural log to give log10 of absolute luminance. That
				// value is then made relative to LUM_MIN and LUM_RNG and clamped to 0..1.
				L = Math.pow(10,
						(-1.3011877 + 0.080242636 * Math.log(JND) + 0.13646699 * Math.pow(Math.log(JND), 2)
								- 0.025468404 * Math.pow(Math.log(JND), 3)
								+ 0.0013635334 * Math.pow(Math.log(JND), 4))
								/ (1.0 - 0.025840191 * Math.log(JND) - 0.10320229 * Math.pow(Math.log(JND), 2)
										+ 0.02874562 * Math.pow(Math.log(JND), 3)
										- 0.0031978977 * Math.pow(Math.log(JND), 4)
										+ 0.00012992634 * Math.pow(Math.log(JND), 5)));
				L = (L - that.LUM_MIN) / that.LUM_RNG;
				if (L < 0.0)
					L = 0.0;
				else if (L > 1.0)
					L = 1.0;
			}
			float relLum = (float) L;
			that.PV_TO_REL_LUM[i] = relLum;
			double c;
			// sRGB transfer curve, linear below 0.0031308 and a power curve above it; relLum 1
			// gives c = 1 and 255, and relLum 0 gives 0.
			if (relLum <= 0.0031308)
				c = relLum * 12.92;
			else
				c = 1.055 * Math.pow(relLum, 1 / 2.4) - 0.055;
			that.PV_TO_SRGB[i] = (int) (c * 255 + 0.5);
			if (that.PV_TO_SRGB[i] < 0)
				that.PV_TO_SRGB[i] = 0;
			else
				that.PV_TO_SRGB[i] = that.PV_TO_SRGB[i] > 255 ? 255 : that.PV_TO_SRGB[i];

		}
		instance = that;
	}

	private double jndForLuminance(double luminance) {
		// Converts relative luminance back to absolute; a non-positive luminance has no logarithm,
		// so it maps to index 0.
		double L = luminance * LUM_RNG + LUM_MIN;
		if (L <= 0)
			return 0.0;
		return 71.498068 + 94.593053 * Math.log10(L) + 41.912053 * Math.pow(Math.log10(L), 2)
				+ 9.8247004 * Math.pow(Math.log10(L), 3)
				+ 0.28175407 * Math.pow(Math.log10(L), 4)
				- 1.1878455 * Math.pow(Math.log10(L), 5)
				- 0.18014349 * Math.pow(Math.log10(L), 6)
				+ 0.14710899 * Math.pow(Math.log10(L), 7)
				- 0.017046845 * Math.pow(Math.log10(L), 8);
	}

	static int pixelValueFor(double level) {
		int[] lut = instance.REL_LUM_TO_PV;
		if (level >= 1.0)
			return lut[4095];
		if (level <= 0.0)
			return lut[0];
		// Linear interpolation between neighbouring entries: level 0.5 gives idx 2047 and a value
		// halfway between lut[2047] and lut[2048]. Because level is below 1 here, idx + 1 is at
		// most 4095.
		int idx = (int) (level * 4095);
		return (int) (lut[idx] + (lut[idx + 1] - lut[idx]) * (level * 4095 - idx) + 0.5);
	}

	/**
	 * pv must lie in 0..4095; srgbOf has the same range.
	 */
	static float relLuminanceOf(int pv) {
		return instance.PV_TO_REL_LUM[pv];
	}

	static int srgbOf(int pv) {
		return instance.PV_TO_SRGB[pv];
	}
}
