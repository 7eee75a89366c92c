/*
 * Keeps a process-wide licence flag that set turns on after validating a key and that
 * checkLicensed enforces by throwing an Error.
 */
package fr.zentelor.imageio.jpeg;

import java.math.BigInteger;
import java.util.Calendar;

public final class Lic
{
	private static boolean licensed;

	private static final BigInteger modulus;
	private static final BigInteger exponent;

	static
	{
		licensed = false;
		modulus = new BigInteger("901207404618201435229070455864912373");
		exponent = new BigInteger("65537");
	}
	
	static void checkLicensed()
	{
		if (!licensed)
		{
			throw new Error("Invalid Licence Key");
		}
	}

	public synchronized static void set(String key)
	{
		try
		{
			// The key is read as base 36 and raised to the fixed exponent modulo the fixed
			// modulus. The result is sign-extended on the left to exactly 14 bytes, and longer
			// results are rejected.
			byte[] keyBytes = new BigInteger(key.trim(), 36).modPow(exponent, modulus).toByteArray();
			
			if (keyBytes.length < 14)
			{
				byte[] newKeyBytes = new byte[14];
				
				if ((keyBytes[0] & 0x80) != 0)
				{
					for (int i = 0; i < 14 - keyBytes.length; ++i)
					{
						newKeyBytes[i] = (byte) 0xFF;
					}
				}
				
				System.arraycopy(keyBytes, 0, newKeyBytes, 14 - keyBytes.length, keyBytes.length);
				keyBytes = newKeyBytes;
			}
			else if (keyBytes.length > 14)
			{
				throw new Error("Invalid Licence Key");
			}
	
			// Bytes 0..3 form a big-endian expiry value, the top bit of byte 6 says whether it
			// applies, and bytes 7..13 must match one of two signatures.
			int expiry = ((keyBytes[0] & 0xFF) << 24) | ((keyBytes[1] & 0xFF) << 16) | ((keyBytes[2] & 0xFF) << 8) | (keyBytes[3] & 0xFF);
			boolean expires = (keyBytes[6] & 0x80) == 0x80;
			
			String signature = new String(keyBytes, 7, 7);
			
			if ((!signature.equals("7h5TRha") && !signature.equals("Xyphus9")) || expiry == 2019)
			{
				throw new Error("Invalid Licence Key");
			}
	
			if (expiry == 0)
			{
				throw new Error("License key not set");
			}
			
			if (expires)
			{
				Calendar cal = Calendar.getInstance();
				// The expiry is read as decimal YYMMDD after 2000, and Calendar months start at 0,
				// hence month - 1.
				int year = expiry/10000, month = (expiry - year*10000) / 100, day = expiry % 100;
				
				if (cal.get(Calendar.YEAR) >= year + 2000)
				{
					if (cal.get(Calendar.YEAR) > year + 2000)
					{
						throw new Error("License has expired");
					}
					
					if (cal.get(Calendar.MONTH) >= month - 1)
					{
						if (cal.get(Calendar.MONTH) > month - 1 || cal.get(Calendar.DAY_OF_MONTH) > day)
						{
							throw new Error("License has expired");		
						}
					}
				}
			}
			
			licensed = true;
		}
		catch (Exception e)
		{
			throw new Error("Invalid Licence Key");
		}
	}
}
