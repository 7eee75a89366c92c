package fr.zentelor.imageio.dicom;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the dictionary resources dicom.dic.ser and uid.dic.ser from the PS3.6 tables that
 * Debian's python3-pydicom ships (_dicom_dict.py, _uid_dict.py). Run once, by hand; not shipped.
 * <p>
 * Usage: {@code DictionaryGenerator <pydicom folder> <output folder>}
 */
public final class DictionaryGenerator {

	/** tag or pattern, VR, VM, name, retired, keyword */
	private static final Pattern ELEMENT = Pattern.compile(
			"^\\s+(?:0x|')([0-9A-Fa-fx]{8})'?: \\('([^']*)', '[^']*', \"([^\"]*)\", '[^']*', '([^']*)'\\)");
	/** UID, name */
	private static final Pattern UID_ENTRY = Pattern.compile("^\\s+'([0-9.]+)': \\('([^']*)'");
	private static final Map<String, String> PSEUDO_VRS = Map.of(
			"OB or OW", "ox", "US or SS", "xs", "US or OW", "ws", "US or SS or OW", "ws");

	public static void main(String[] args) throws Exception {
		Path source = Paths.get(args[0]);
		Path target = Paths.get(args[1]);

		// RepeatingGroup's constructor adds each group to this list.
		ArrayList<Dictionary.RepeatingGroup> groups = new ArrayList<>();
		Field field = Dictionary.class.getDeclaredField("repeatingGroups");
		field.setAccessible(true);
		field.set(null, groups);

		HashMap<Integer, Attribute> attributes = new HashMap<>();
		for (String line : Files.readAllLines(source.resolve("_dicom_dict.py"))) {
			Matcher m = ELEMENT.matcher(line);
			if (!m.find() || m.group(2).equals("NONE"))
				continue;
			String p = m.group(1), group = p.substring(0, 4), element = p.substring(4);
			Attribute a = new Attribute();
			a.tag = parse(p);
			a.VR = PSEUDO_VRS.getOrDefault(m.group(2), m.group(2));
			a.name = m.group(3).isEmpty() || m.group(3).equals("Retired-blank") ? null : m.group(3);
			a.shortName = m.group(4).isEmpty() ? null : m.group(4);
			if (p.indexOf('x') < 0) {
				attributes.put(a.tag, a);
			} else if (group.endsWith("xx")) { // 50xx, 60xx, 7Fxx: the 16 even groups
				add(parse(group), parse(group) + 0x1E, 2, parse(element), parse(element), a);
			} else if (element.matches("[0-9A-F]*x+")) { // eexx, xxxx
				add(parse(group), parse(group), 0, parse(element),
						Integer.parseInt(element.replace('x', 'F'), 16), a);
			} else if (element.indexOf('x') == element.lastIndexOf('x')) { // eexe: 16 entries
				for (int x = 0; x < 16; x++) {
					Attribute e = new Attribute();
					e.tag = (int) Long.parseLong(p.replace("x", Integer.toHexString(x)), 16);
					e.VR = a.VR;
					e.name = a.name;
					e.shortName = a.shortName;
					attributes.putIfAbsent(e.tag, e); // an exact entry wins
				}
			} // xxxe patterns are omitted
		}
		try (ObjectOutputStream out = new ObjectOutputStream(
				Files.newOutputStream(target.resolve("dicom.dic.ser")))) {
			out.writeObject(attributes);
			out.writeObject(groups);
		}

		HashMap<String, String> uids = new HashMap<>();
		for (String line : Files.readAllLines(source.resolve("_uid_dict.py"))) {
			Matcher m = UID_ENTRY.matcher(line);
			if (m.find() && !m.group(2).isEmpty())
				uids.put(m.group(1), m.group(2));
		}
		try (ObjectOutputStream out = new ObjectOutputStream(
				Files.newOutputStream(target.resolve("uid.dic.ser")))) {
			out.writeObject(uids);
		}
		System.out.println(attributes.size() + " attributes, " + groups.size()
				+ " repeating groups, " + uids.size() + " UIDs");
	}

	/** Parses hex digits, with x read as 0. */
	private static int parse(String hex) {
		return (int) Long.parseLong(hex.replace('x', '0'), 16);
	}

	private static void add(int group1, int group2, int gtype, int element1, int element2,
			Attribute attribute) {
		Dictionary.RepeatingGroup rg = new Dictionary.RepeatingGroup();
		rg.group1 = group1;
		rg.group2 = group2;
		rg.gtype = gtype;
		rg.element1 = element1;
		rg.element2 = element2;
		rg.etype = 0;
		rg.attribute = attribute;
	}

}
