package fr.zentelor.imageio.dicom;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class is the Java representation for the PN Value Representation.
 */
public class PersonName implements Serializable {

	/**
	 * In DICOM, a person name group is made up of at most 5 name components.
	 *      0:   family name
	 *      1:   given name
	 *      2:   middle name
	 *      3:   name prefix
	 *      4:   name suffix
	 */
	private final String groups[][] = new String[3][];

	/**
	 * Number of groups in use. Slot 0 is alphabetic, 1 ideographic and 2 phonetic, and at most
	 * three fit.
	 */
	private int nb_groups = 0;

	/**
	 * Construct an empty PersonName.
	 */
	public PersonName() { }

	/**
	 * Construct a PersonName that is a copy of the given PersonName (deep copy)
	 *
	 * @param	pn	the PersonName to be copied
	 */
	PersonName(PersonName pn) {
		nb_groups = pn.nb_groups;
		for (int i = 0; i < nb_groups; ++i) {
			if (pn.groups[i] != null) {
				groups[i] = pn.groups[i].clone();
			}
		}
	}

	/**
	 * Returns a PersonName instance initialized with one alphabetic person name group.
	 *
	 * @param name	the alphabetic person name group
	 */
	public PersonName(String name) {
		groups[0] = new String[] { name, null, null, null, null };
		nb_groups = 1;
	}

	/**
	 * Returns a PersonName instance initialized with the given person name groups.
	 *
	 * @param a		the alphabetic person name group, or null
	 * @param i		the ideographic person name group, or null
	 * @param p		the phonetic person name group, or null
	 */
	public PersonName(String[] a, String[] i, String[] p) {
		// nb_groups ends as the highest supplied group plus one. So (a, null, p) counts three
		// groups, with the middle slot null.
		if (a != null) {
			groups[0] = a.clone();
			nb_groups = 1;
		}
		if (i != null) {
			groups[1] = i.clone();
			nb_groups = 2;
		}
		if (p != null) {
			groups[2] = p.clone();
			nb_groups = 3;
		}
	}

	/**
	 * Compare the given PersonName to this PersonName. Two PersonName instances are
	 * considered equal if they contain the same name components, ignoring case.
	 *
	 * @param	o	the PersonName to compare to this PersonName
	 * @return	a boolean indicating whether the person names are equal
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PersonName)) {
			return false;
		}
		PersonName pn = (PersonName) o;
		if (nb_groups != pn.nb_groups) {
			return false;
		}
		for (int j = 0; j < nb_groups; ++j) {
			// Compares the DICOM form of each group, so a null group equals an empty one and
			// missing trailing components equal null ones.
			if (!formatGroup(j).toString().equalsIgnoreCase(pn.formatGroup(j).toString())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hashes what equals compares: the DICOM form of each group, with each code point folded as
	 * equalsIgnoreCase folds it.
	 */
	@Override
	public int hashCode() {
		int h = nb_groups;
		for (int j = 0; j < nb_groups; ++j) {
			h = formatGroup(j).codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c)))
					.reduce(31*h, (a, c) -> 31*a + c);
		}
		return h;
	}

	/**
	 * Return a String representation of this PersonName, built from the Alphabetic Person Name
	 * Group. This will typically be of the form:
	 *
	 * prefix given middle FAMILY, suffix
	 *
	 * @return	a String representation of this PersonName
	 */
	@Override
	public synchronized String toString() {
		if (nb_groups == 0) {
			return "";
		}
		String[] g = groups[0] == null ? null : Arrays.copyOf(groups[0], Math.max(5, groups[0].length));
		StringBuilder sb = new StringBuilder();

		// Only the alphabetic group is shown. {"Doe","Jane",null,"Dr","MD"} gives "Dr Jane DOE,
		// MD".
		if (g != null) {
			// Prefixes (e.g. Dr)
			if (g[3] != null) {
				sb.append(g[3]);
			}
			// Given name
			if (g[1] != null) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(g[1]);
			}
			// Middle name
			if (g[2] != null) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(g[2]);
			}
			// Family name
			if (g[0] != null) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(g[0].toUpperCase());
			}
			// Suffixes (e.g. MD)
			if (g[4] != null) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(g[4]);
			}
		}
		return new String(sb);
	}

	/**
	 * Writes the DICOM form, with groups separated by '='. Group 0 is always written, even when
	 * empty.
	 */
	final synchronized void appendTo(StringBuilder sb) {
		sb.append(formatGroup(0));
		for (int j = 1; j < nb_groups; ++j) {
			sb.append('=');
			sb.append(formatGroup(j));
		}
	}

		// This method is always called inside a synchronized block.
	private synchronized StringBuilder formatGroup(int j) {
		StringBuilder sb = new StringBuilder();
		String[] g;

		if ((g = groups[j]) != null) {
			int i;
			// Finds the last non-null component so trailing empty ones are dropped. Inner nulls
			// still get their '^', so {"Doe",null,"Ann",null,null} gives "Doe^^Ann".
			for (i = g.length-1; i >= 0 && g[i] == null; i--) { }
			for (int n = 0; n <= i; ++n) {
				if (n > 0) {
					sb.append('^');
				}
				if (g[n] != null) {
					sb.append(g[n]);
				}
			}
			// Each group is cut to at most 64 characters.
			if (sb.length() > 64) {
				sb.setLength(64);
			}
		}
		return sb;
	}

	/**
	 * Add a group to this PersonName.
	 *
	 * @param g		the name group
	 */
	public void add(String[] g) {
		if (g != null) {
			// Appends after the last used slot. A fourth group throws
			// ArrayIndexOutOfBoundsException, since only three slots exist.
			groups[nb_groups++] = g.clone();
		}
	}

	/**
	 * Get person name group number i from this PersonName.
	 *
	 * @param i		the name group number, starting from 0
	 * @return		a String array containing the name group
	 */
	public String[] get(int i) {
		if (groups[i] == null) {
			return null;
		}
		return groups[i].clone();
	}

	/**
	 * Remove person name group number i from this PersonName.
	 *
	 * @param i		the name group number, starting from 0
	 */
	public void remove(int i) {
		if (i < 0 || i >= nb_groups) {
			return;
		}

		if (i+1 < nb_groups) {
			// Shifts later groups down so indexes stay contiguous. Removing group 0 of (a, i, p)
			// leaves (i, p).
			System.arraycopy(groups, i+1, groups, i, nb_groups-i-1);
		}
		groups[--nb_groups] = null;
	}

	/**
	 * Get the number of person name groups in this PersonName.
	 *
	 * @return	the number of person name groups
	 */
	public int size() {
		return nb_groups;
	}

	/**
	 * Set person name group number i for this PersonName.
	 *
	 * @param i		the name group number, starting from 0
	 * @param g		the name group
	 */
	public void set(int i, String[] g) {
		// Leaves nb_groups unchanged. A group set at or beyond size() is therefore ignored by
		// size, equals and appendTo.
		groups[i] = (g == null ? null : g.clone());
	}

}
