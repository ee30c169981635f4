package spry.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import spry.input.DataRecord;
import spry.model.test.ParametricTest;
import spry.reader.stdf.PTR;
import spry.util.NewOptionsManager;

/**
 * The tests of a program. Tests are told apart by number alone, or by number and name while the
 * option "Allow Multiple Tests Per Number" is true.
 */
public class TestList {
	private final Map<Long, List<Test>> testsByNumber = new LinkedHashMap<Long, List<Test>>();

	/**
	 * @param source the record the test comes from; when not null, a missing test is made from it
	 *            and added
	 * @return the test, or null when it is missing and no source is given
	 */
	public synchronized Test getTest(long number, String name, Class<?> testClass, DataRecord source) {
		List<Test> tests = testsByNumber.get(number);
		if (tests != null) {
			// A record that leaves the name empty belongs to the first test of its number.
			if (!NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number") || name == null || name.isEmpty())
				return tests.get(0);
			for (Test test : tests) {
				if (name.equals(test.getName()))
					return test;
			}
		}
		if (source instanceof PTR && testClass.isAssignableFrom(ParametricTest.class)) {
			Test test = new ParametricTest((PTR) source);
			addTest(test);
			return test;
		}
		return null;
	}

	public synchronized void addTest(Test test) {
		testsByNumber.computeIfAbsent(test.getNumber(), n -> new ArrayList<Test>()).add(test);
	}
}
