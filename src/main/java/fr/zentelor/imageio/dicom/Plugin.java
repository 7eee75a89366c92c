package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.jpeg.Lic;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Public class for the DICOM plugin that allows the user to set library-specific
 * properties before starting to use the DICOM plugin.
 * <br><br>
 * Setting parameters using this class is optional: the plugin will work with all default
 * parameters.
 */
public abstract class Plugin {

	/**
	 * Zero means no key is set, and checkLicense throws until setLicenseKey stores a non-zero
	 * value.
	 */
	private static long licenseValue = 0;
	private static int subSerial = 0;
	private static int licenseProduct;
	private static boolean timeLimited;

	private static String applicationTitle = "DECAMINO";

	/**
	 * Dots and hyphens become underscores, so "2.14" yields "DECAMINO_2_14".
	 */
	static final String implementationVersionName = "DECAMINO_" + getVersion().replace('.', '_').replace('-', '_');
	static int artimTimeout = 30000;
	private static boolean daemonServers = true;

	static String specificCharacterSet = "ISO_IR 100";

	static int defaultPort = 104;
	static InetAddress defaultAddress = null;
	static int defaultSecurePort = 2762;
	static InetAddress defaultSecureAddress = null;

	private static final BigInteger licenseModulus = new BigInteger("901207404618201435229070455864912373");
	private static final BigInteger licensePublicExponent = new BigInteger("65537");

	static final boolean nativeLibraryAvailable;

	static boolean gsdfEnabled = true;

	private static HashMap<String, String> javaCharsetNames;

	static {
		String s;
		// A key passed as a system property is applied when the class loads. If that key is
		// invalid, the Error makes class initialization fail.
		if ((s = System.getProperty("fr.zentelor.imageio.dicom.key")) != null) {
			Plugin.setLicenseKey(s);
		}
		nativeLibraryAvailable = fr.zentelor.imageio.jpeg.Plugin.hasNativeLibrary();
		if (!nativeLibraryAvailable) {
			System.err.println("Native library not found, support for JPEG-LS, 12-bits JPEG and JPEG 2000 is disabled.");
		}
	}

	/**
	 * Return the plugin's version.
	 *
	 * @return	the plugin's version
	 */
	public static String getVersion() {
		return "2.14";
	}

	/**
	 * Set the license key for use with this plugin.
	 *
	 * @param licenseKey	the license key to set
	 */
	public static synchronized void setLicenseKey(String licenseKey) {
		try {
			// The JPEG plugin receives the same key first. If its classes are missing, the
			// NoClassDefFoundError becomes the Error below.
			fr.zentelor.imageio.jpeg.Lic.set(licenseKey);
			byte[] b;

			try {
				// The key is read as a base-36 number and raised to the public exponent modulo the
				// modulus. The result must fit in 14 bytes.
				BigInteger bi = new BigInteger(licenseKey.trim(), 36);
				b = bi.modPow(licensePublicExponent, licenseModulus).toByteArray();
				// toByteArray drops leading zero bytes, so shorter results are left-padded to 14.
				// A set top bit means a negative value, which is padded with 0xFF to keep its
				// sign. A 12-byte result fills bytes 2 to 13.
				if (b.length < 14) {
					byte[] tmp = b;
					b = new byte[14];
					if ((tmp[0] & 0x80) != 0) {
						for (int i = 0; i < 14-tmp.length; ++i) {
							b[i] = (byte)0xff;
						}
					}
					System.arraycopy(tmp, 0, b, 14 - tmp.length, tmp.length);
				}
				else if (b.length > 14) {
					throw new Error("Invalid Licence Key");
				}
			}
			catch (Exception e) {
				// Any parse or arithmetic failure, including a null key at trim, becomes this same
				// Error.
				throw new Error("Invalid Licence Key");
			}
			// Bytes 0 to 3 form a big-endian int, so 00 00 4E 20 gives 20000. Bytes 4 and 5 form
			// the product code.
			licenseValue =		 ((b[0] & 0xff) << 24) |
							 	 ((b[1] & 0xff) << 16) |
							 	 ((b[2] & 0xff) << 8) |
							 	  (b[3] & 0xff);

			licenseProduct =	 ((b[4] & 0xff) << 8) |
								  (b[5] & 0xff);

			timeLimited = ((b[6] & 0x80) == 0x80);

			// Bytes 7 to 13 must equal one of the two accepted strings, and two licence values are
			// refused outright.
			String product = new String(b, 7, 7);
			if ((!product.equals("7h5TRha") && !product.equals("Xyphus9")) || licenseValue == 2019 || licenseValue == 2004) {
				throw new Error("Invalid Licence Key");
			}
		}
		catch (NoClassDefFoundError e) {
			throw new Error("jj.jar not found");
		}
	}

	/**
	 * Set the sub-serial number for this plugin.
	 *
	 * @param subSerial	the sub-serial number to set
	 */
	public static synchronized void setSubSerial(int subSerial) {
		// Only a non-time-limited licence with product code 0xFFFF may set a sub-serial.
		// checkLicense also throws if no key is set.
		if (timeLimited || checkLicense() == 0 || licenseProduct != 0xffff) {
			throw new Error("Insufficient License");
		}
		Plugin.subSerial = subSerial;
	}

	/**
	 * Set the Application Title for our DICOM plugin. This name is used as the
	 * default calling Application Entity Title.
	 *
	 * @param applicationTitle	the String to use as our Application Title
	 */
	public static synchronized void setApplicationTitle(String applicationTitle) {
		Plugin.applicationTitle = applicationTitle;
	}

	static synchronized long checkLicense() {
		if (licenseValue == 0) {
			throw new Error("License key not set");
		}

		if (timeLimited) {
			Calendar cal = Calendar.getInstance();
			// A time-limited value is split as value/10000 for the year after 2000, (value mod
			// 10000)/100 for the month, and value mod 100 for the day.
			int year = (int) (licenseValue / 10000);
			int month = (int) ((licenseValue - year * 10000) /100);
			int day = (int) (licenseValue % 100);

			// Calendar.MONTH is zero-based, hence month - 1. The licence still works on the
			// encoded day and expires the day after.
			if (cal.get(Calendar.YEAR) >= 2000 + year) {
				if (cal.get(Calendar.YEAR) > 2000 + year ||
					cal.get(Calendar.MONTH) >= month - 1 &&
					(cal.get(Calendar.MONTH) > month - 1 ||
					 cal.get(Calendar.DAY_OF_MONTH) > day)) {
					throw new Error("License has expired");
				}
			}
			// A valid time-limited licence reports zero, so getFullVersion then gives "0" or
			// "0.sub".
			return 0;	// No serial number for time-limited licenses
		}
		return licenseValue;
	}

	/**
	 * Throws if no key is set or the licence has expired.
	 */
	static synchronized String getFullVersion() {
		if (subSerial == 0) {
			return String.valueOf(checkLicense());
		}
		else {
			return checkLicense() + "." + subSerial;
		}
	}

	/**
	 * Return the currently used Application Title.
	 *
	 * @return the currently used Application Title
	 */
	public static synchronized String getApplicationTitle() {
		return applicationTitle;
	}

	/**
	 * Set the ARTIM timeout value (in milliseconds).
	 *
	 * @param millis	the ARTIM to set, in milliseconds
	 */
	public static void setARTIM(int millis) {
		artimTimeout = millis;
	}

	/**
	 * Return whether DICOM servers will be started as daemon threads. If true,
	 * these threads will be closed when all other threads are closed.
	 *
	 * @return a boolean value determining whether servers will be started as daemons
	 */
	public static boolean serversAreDaemons() {
		return daemonServers;
	}

	/**
	 * Start servers as daemon threads if willBeDaemons is set to true.
	 *
	 * @param willBeDaemons a boolean value determining whether servers will be started as daemons
	 */
	public static void setServersAreDaemons(boolean willBeDaemons) {
		daemonServers = willBeDaemons;
	}

	/**
	 * Return the default port on which we will listen for connections.
	 *
	 * @return the default port
	 */
	public static int getDefaultPort() {
		return defaultPort;
	}

	/**
	 * Set the default port on which we will listen for connections.
	 *
	 * @param port	the port number to set
	 */
	public static void setDefaultPort(int port) {
		defaultPort = port;
	}

	/**
	 * Return the default secure port on which we will listen for connections.
	 *
	 * @return the default secure port
	 */
	public static int getDefaultSecurePort() {
		return defaultSecurePort;
	}

	/**
	 * Set the default secure port on which we will listen for connections.
	 *
	 * @param port	the port number to set
	 */
	public static void setDefaultSecurePort(int port) {
		defaultSecurePort = port;
	}

	/**
	 * Return the default address on which we will listen for connections.
	 *
	 * @return the default address
	 */
	public static InetAddress getDefaultAddress() {
		return defaultAddress;
	}

	/**
	 * Set the default address on which we will listen for connections.
	 *
	 * @param address	the address to set
	 */
	public static void setDefaultAddress(InetAddress address) {
		defaultAddress = address;
	}

	/**
	 * Return the default address on which we will listen for secure connections.
	 *
	 * @return the default secure address
	 */
	public static InetAddress getDefaultSecureAddress() {
		return defaultSecureAddress;
	}

	/**
	 * Set the default address on which we will listen for secure connections.
	 *
	 * @param address	the address to set
	 */
	public static void setDefaultSecureAddress(InetAddress address) {
		defaultSecureAddress = address;
	}

	/**
	 * Register a remote Application Entity under its called Application Entity
	 * Title. Registered entities are the destinations of C-MOVE requests and the
	 * Storage Commitment SCUs to which results are sent on a new association.
	 * An entity registered under the same title is replaced.
	 *
	 * @param peer	the Application Entity to register
	 */
	public static void addPeerAE(PeerAE peer) {
		AERegistry.shared.addPeerAE(peer);
	}

	/**
	 * Null when no listener is set.
	 */
	static ExceptionListener exceptionListener = null;

	/**
	 * Set the listener told of the exceptions that occur in DICOM servers and
	 * their associations.
	 *
	 * @param listener	the listener to set, or null for none
	 */
	public static void setExceptionListener(ExceptionListener listener) {
		exceptionListener = listener;
	}

	Plugin() {
	}

	/**
	 * Register support for a new SOP Class. All SOP Classes we
	 * can support must be registered through this method.
	 *
	 * @param	sopClassUID	the SOP Class UID
	 * @param	name		a graphic name
	 * @param	isImage		indicates that this storage SOP class is for an image
	 */
	public static void addSupportedSOPClass(String sopClassUID, String name, boolean isImage) {
		StorageUid.register(sopClassUID, isImage);
	}

	/**
	 * Unregister support for a SOP Class.
	 *
	 * @param	sopClassUID	the SOP Class UID to remove from the list of supported SOP Classes
	 */
	public static void removeSupportedSOPClass(String sopClassUID) {
		StorageUid.unregister(sopClassUID);
	}

	/**
	 * Specify the new character set to use for this plugin.
	 *
	 * @param	name	the character set's official name
	 * @exception UnsupportedEncodingException if the character set is not supported
	 */
	public static synchronized void setSpecificCharacterSet(String name) throws UnsupportedEncodingException {
		// Stores the DICOM term, not the Java charset name.
		specificCharacterSet = toSpecificCharacterSet(name);
	}

	/**
	 * Accepts a DICOM term listed in charsetNames, or a Java charset name that maps back to one.
	 * Returns the DICOM term, or null for null input.
	 */
	static synchronized String toSpecificCharacterSet(String sCharset) throws UnsupportedEncodingException {
		if (sCharset == null) {
			return null;
		}
		sCharset = sCharset.toUpperCase();
		String sJavaCharset;
		if ((sJavaCharset = DicomStringFormats.charsetNames.get(sCharset)) == null) {
			String sCanonicalCharset;
			try {
				sCanonicalCharset = Charset.forName(sCharset).name();
			} catch (IllegalArgumentException e) {
				// An unknown or illegal name gets the declared exception.
				throw new UnsupportedEncodingException(sCharset);
			}
			// The reverse map is built once, on first use. The method is synchronized, so only one
			// thread builds it.
			if (javaCharsetNames == null) {
				javaCharsetNames = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : DicomStringFormats.charsetNames.entrySet()) {
					// Only plain terms: a Java name never maps to an ISO 2022 term or to "".
					if (!entry.getKey().isEmpty() && !entry.getKey().startsWith("ISO 2022"))
						javaCharsetNames.put(entry.getValue(), entry.getKey());
				}
			}
			if ((sCharset = javaCharsetNames.get(sCanonicalCharset)) == null) {
				throw new UnsupportedEncodingException(sCanonicalCharset);
			}
		}
		else if (!Charset.isSupported(sJavaCharset)) {
			throw new UnsupportedEncodingException(sJavaCharset);
		}
		return sCharset;
	}

	static boolean isTimeLimited() {
		return timeLimited;
	}

	/**
	 * Explicitly enable the Grayscale Standard Display Function (GSDF) with
	 * the given minimum and maximum luminance, in cd/m2. These values must
	 * match the luminance of your display.
	 *
	 * @param	Lmin	the minimum luminance of your display, in cd/m2
	 * @param	Lmax	the maximum luminance of your display, in cd/m2
	 */
	public static void enableGSDF(float Lmin, float Lmax) {
		GSDF.initialize(Lmin, Lmax);
		gsdfEnabled = true;
	}

	/**
	 * Explicitly disable the GS DF.
	 */
	public static void disableGSDF() {
		gsdfEnabled = false;
	}
}
