package fr.zentelor.imageio.dicom;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Makes new UIDs in the UUID-derived form of PS3.5 B.2.
 */
final class UID {

	private UID() {
	}

	/**
	 * Returns "2.25." followed by a random (version 4) UUID read as an unsigned 128-bit decimal.
	 *
	 * @param kind the use of the UID: 1 SOP instance, 2 series, 3 study; it does not enter the
	 *             value
	 */
	static String generate(int kind) {
		UUID uuid = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, bytes);
	}

}
