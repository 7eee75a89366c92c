/*
 * Maps a normalized VOI output value in the range 0 to 1 to a presentation value in the same
 * range, and back. The factories choose identity (MONOCHROME2), inversion (MONOCHROME1) or a table
 * built from a Presentation LUT Sequence item; an unrecognized shape or interpretation falls back
 * to identity.
 */
package fr.zentelor.imageio.dicom;

public interface Presentation {

	static final Presentation MONOCHROME2 = new Monochrome2();
	static final Presentation MONOCHROME1 = new Monochrome1();

	static Presentation getInstanceFromPresentationLUTShape(String shape) {
		if ("INVERSE".equals(shape)) {
			return MONOCHROME1;
		}
		return MONOCHROME2;
	}

	static Presentation getInstanceFromPhotometricInterpretation(String pi) {
		if ("MONOCHROME1".equals(pi)) {
			return MONOCHROME1;
		}
		return MONOCHROME2;
	}

	/**
	 * Needs a three-value descriptor (0x00283002) and LUT data (0x00283006), and returns null if
	 * either is absent or the descriptor has another length; the third descriptor value sets the
	 * output bit depth.
	 */
	static Presentation getInstanceFromPresentationLUTSequence(DataSet dataSet) {
		Number[] values;
		if ((values = dataSet.getValueAs(0x00283002, Number[].class)) != null && values.length == 3) {
			int bits = values[2].intValue();
			short[] data;
			if ((data = DicomRasterOps.toShortArray(dataSet.getObject(0x00283006))) == null) {
				return null;
			}
			return new LUT(data, bits);
		}
		return null;
	}

	float VOIToPValue(float voi);

	float pValueToVOI(float pValue);


	final class Monochrome2 implements Presentation {

		@Override
		public final float VOIToPValue(float voi) {
			return voi;
		}

		@Override
		public final float pValueToVOI(float pValue) {
			return pValue;
		}

		@Override
		public final String toString() {
			return "Monochrome 2";
		}

	}


	final class Monochrome1 implements Presentation {

		@Override
		public final float VOIToPValue(float voi) {
			return 1- voi;
		}

		@Override
		public final float pValueToVOI(float pValue) {
			return 1- pValue;
		}

		@Override
		public final String toString() {
			return "Monochrome 1";
		}

	}


	final class LUT implements Presentation {

		private final short[] data;
		private final int maxValue, length;

		@Override
		public final String toString() {
			return "Presentation LUT";
		}

		LUT(short[] data, int bits) {
			this.data = data;
			maxValue = (1 << bits) -1;
			length = data.length;
		}

		@Override
		public final float VOIToPValue(float voi) {
			int index;
			// Rounds to the nearest entry and clamps the top: with 256 entries, voi 1.0 gives 256,
			// clamped to 255.
			if ((index = (int) (voi * length + .5)) >= length) {
				index = length -1;
			}
			// The mask reads entries as unsigned, so with 12 bits an entry of 4095 maps to 1.0.
			return (data[index] & 0xFFFF)/ (float) maxValue;
		}

		@Override
		public final float pValueToVOI(float pValue) {
			throw new UnsupportedOperationException("Inversion of Presentation LUT");
		}


	}

}
