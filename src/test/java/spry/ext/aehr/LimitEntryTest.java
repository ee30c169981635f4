/*
 * Checks that LimitEntry.fromLimitString splits a limit string into step, sequence, vset, pin and
 * its name-to-limit pairs.
 */
package spry.ext.aehr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LimitEntryTest {

	@Test
	public void parsesALimitString() {
		LimitEntry entry = LimitEntry.fromLimitString("Step:3;Seq:A;Vset:V1;Pin:P2;Limits:Ileak:0.5,Vmax:1.2,Bad:x");
		assertEquals(Short.valueOf((short) 3), entry.step);
		assertEquals("A", entry.sequence);
		assertEquals("V1", entry.vset);
		assertEquals("P2", entry.pin);
		// The pair with a bad number is skipped.
		assertEquals("{Ileak=0.5, Vmax=1.2}", entry.tests.toString());
		// A Seq field with no colon gives this default sequence text.
		assertEquals("end-of-step reading", LimitEntry.fromLimitString("Step:1;Seq;Vset:V;Pin:P;Limits:T:1").sequence);
	}
}
