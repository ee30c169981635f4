package spry.input;

import java.io.File;

/**
 * A data file that was read, or is to be read, into a data store.
 */
public class DataFile {
	private final File sourceFile;

	public DataFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	/**
	 * @return the file name without its folder
	 */
	public String getName() {
		return sourceFile.getName();
	}

	@Override
	public String toString() {
		return getName();
	}
}
