package spry.model.test;

import spry.model.Test;
import spry.reader.stdf.PTR;

/**
 * A test with a measured result, named and limited by the first PTR of its number.
 */
public class ParametricTest extends Test {

	public ParametricTest(PTR ptr) {
		super(ptr.getTest_num(), ptr.getTest_txt());
		int optFlag = ptr.getOpt_flag();
		// Bits 4 or 6 of OPT_FLAG: no low limit; bits 5 or 7: no high limit.
		if ((optFlag & 0x50) == 0)
			lowLimit = ptr.getLo_limit();
		if ((optFlag & 0xa0) == 0)
			highLimit = ptr.getHi_limit();
		unit = ptr.getUnits();
	}

	@Override
	public boolean isParametric() {
		return true;
	}
}
