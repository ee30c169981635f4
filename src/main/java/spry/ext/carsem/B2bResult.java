package spry.ext.carsem;

/**
 * A part's back-to-back value for a test: how far its result lies from the result of the part
 * tested before it on the same site.
 */
public class B2bResult {
	float b2b;
	float value;
	boolean flagged = false;

	public B2bResult(double b2b, float value) {
		this.b2b = (float) b2b;
		this.value = value;
	}
}
