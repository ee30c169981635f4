/*
 * Parses one semicolon-separated limit record into a step number, sequence label, vset, pin and a
 * sorted map of test descriptions to float limits, printing the pieces to standard error.
 */
package spry.ext.aehr;

import java.util.Map;
import java.util.TreeMap;

public class LimitEntry {
	Short step = null;
	String vset, pin, sequence = null;
	/**
	 * keyed by test description
	 */
	Map<String,Float> tests = new TreeMap<String,Float>();
	

	/**
	 * Fields must come in the order step;sequence;vset;pin;Limits, each value following its first
	 * colon. Example: "Step:3;Seq:A;VSet:V1;Pin:P2;Limits:ileak:0.5" gives step 3, sequence A,
	 * vset V1, pin P2, tests {ileak=0.5}.
	 */
	public static LimitEntry fromLimitString(String limitString){
		LimitEntry entry = new LimitEntry();
		System.err.println(limitString);
		String[] values = limitString.split(";");
		String step = values[0];
		System.err.println("step section " + step);
		entry.step = Short.parseShort(step.split(":")[1]);
		String vset = values[2];
		String pin = values[3];
		String[] theSequence = values[1].split(":");
		// A sequence field without a colon gets the fixed end-of-step label.
		if(theSequence.length > 1) entry.sequence = theSequence[1];
		else entry.sequence = "end-of-step reading";
		String testsAndLimits = values[4];
		System.err.println(String.format("step:%s, vset %s, pin %s, limits %s", entry.step, vset, pin, testsAndLimits));
		//build a map of test descs (Strings) to Floats (limits).
		//get vset, 
		theSequence = vset.split(":");
		entry.vset = theSequence[1];
		entry.pin = pin.split(":")[1];
		//get tests and limits.
		
		
		String[] theTestsAndLimits = testsAndLimits.substring("Limits:".length()).split(",");
		for( int i=0; i<theTestsAndLimits.length; i++){
			try {
				String[] theTestAndLimit = theTestsAndLimits[i].split(":");
				System.err.println(String.format("test %s %s", theTestAndLimit[0], theTestAndLimit[1]));
				entry.tests.put(theTestAndLimit[0], Float.parseFloat(theTestAndLimit[1]));
			} catch(NumberFormatException nfe){
				nfe.printStackTrace();
			}
		}
		
		return entry;
	}
	
}
