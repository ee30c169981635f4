package spry.ext.carsem;

import java.util.ArrayList;
import java.util.List;

/**
 * A device whose files the double-unit check takes, with its test rules.
 */
public class MultiOptionPart {
	String device;
	List<BtbTestFilterRule> tests = new ArrayList<BtbTestFilterRule>();
}
