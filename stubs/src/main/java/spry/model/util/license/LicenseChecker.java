package spry.model.util.license;

import java.math.BigInteger;
import java.util.Date;

/**
 * Stand-in for the licence check, which cannot be had here: it finds no licence.
 */
public class LicenseChecker {

	/**
	 * @return the serial number of the licence for the base; always null: no licence is found
	 */
	public static BigInteger findSerialNumber(String base) {
		return null;
	}

	/**
	 * @return the licence's expiry date; always null
	 */
	public static Date getExpiration(BigInteger serialNumber) {
		return null;
	}
}
