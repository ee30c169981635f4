package spry.ext.carsem;

/**
 * A test rule of the double-unit check: its own reject level and streak length. A config line
 * gives them as read (a number or a text); the database sets the actual values directly.
 */
public class BtbTestFilterRule extends TestFilterRule {
	String btbRejectLevel;
	String consecutivePartNum;
	transient Double actualBtbRejectLevel = null;
	transient Integer actualConsecutivePartNum = null;

	/**
	 * Turns the values read into the actual ones; a value not given stays null.
	 * @throws NumberFormatException when a value given is not a number
	 */
	public void compile() {
		if (btbRejectLevel != null && !btbRejectLevel.isBlank())
			actualBtbRejectLevel = Double.valueOf(btbRejectLevel.trim());
		if (consecutivePartNum != null && !consecutivePartNum.isBlank())
			actualConsecutivePartNum = Integer.valueOf(consecutivePartNum.trim());
	}
}
