package fr.zentelor.imageio.dicom;

import java.io.Serializable;

/**
 * One dictionary entry: tag, VR (or the pseudo-VRs ox, xs, ws), PS3.6 name and keyword. The
 * serialized dictionary resource is written with this class.
 */
final class Attribute implements Serializable {

	private static final long serialVersionUID = 1L;

	/** For a repeating group, the lowest tag of the pattern. */
	int tag;
	String VR;
	String name;
	/** The keyword. */
	String shortName;

	public Attribute() {
	}

}
