package spry.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A test program, one per name and revision.
 */
public class Program {
	private static final Map<String, Program> programs = new HashMap<String, Program>();
	private final TestList testList = new TestList();

	public static synchronized Program getProgram(String name, String revision) {
		return programs.computeIfAbsent(name + "\u0000" + revision, k -> new Program());
	}

	public TestList getTestList() {
		return testList;
	}
}
