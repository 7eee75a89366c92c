/*
 * Buffers the name/value pairs reported to it, in arrival order, so that replayTo can later pass
 * them unchanged to another sink; hasEntries tells whether anything was recorded.
 */
package fr.zentelor.imageio.dicom;

import java.util.ArrayList;

final class AttributeRecorder implements AttributeSink {

	static final class NameValuePair {

		final String name, value;

		NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}

	}

	private final ArrayList<NameValuePair> entries = new ArrayList<NameValuePair>();

	final boolean hasEntries() {
		return entries.size() != 0;
	}

	final void replayTo(AttributeSink callback) {
		for (NameValuePair pair : entries) {
			callback.report(pair.name, pair.value);
		}
	}

	@Override
	public final void report(String name, String value) {
		entries.add(new NameValuePair(name, value));
	}

	/**
	 * The index is discarded, so a replay cannot restore it.
	 */
	@Override
	public final void report(int index, String name, String value) {
		report(name, value);
	}

}
