package spry.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A test program, one per name and revision.
 */
public class Program {
	private static final Map<String, Program> programs = new HashMap<String, Program>();
	private final String name;
	private final String revision;
	private final TestList testList = new TestList();

	private Program(String name, String revision) {
		this.name = name;
		this.revision = revision;
	}

	public static synchronized Program getProgram(String name, String revision) {
		return programs.computeIfAbsent(name + "\u0000" + revision, k -> new Program(name, revision));
	}

	public String getName() {
		return name;
	}

	public String getRevision() {
		return revision;
	}

	public TestList getTestList() {
		return testList;
	}
}
