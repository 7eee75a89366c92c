package fr.zentelor.imageio;

import java.lang.reflect.Field;

/**
 * The one test-only way past the licence checks: sets the licence state by reflection. No key is
 * made; main code never calls this.
 */
public final class TestLicence {

	private TestLicence() {
	}

	/** Grants (true) or withdraws (false) the licence of both packages. */
	public static void set(boolean licensed) {
		try {
			Field lic = Class.forName("fr.zentelor.imageio.jpeg.Lic").getDeclaredField("licensed");
			lic.setAccessible(true);
			lic.setBoolean(null, licensed);
			Class<?> plugin = Class.forName("fr.zentelor.imageio.dicom.Plugin");
			Field value = plugin.getDeclaredField("licenseValue");
			value.setAccessible(true);
			value.setLong(null, licensed ? 1 : 0);
			Field timeLimited = plugin.getDeclaredField("timeLimited");
			timeLimited.setAccessible(true);
			timeLimited.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
