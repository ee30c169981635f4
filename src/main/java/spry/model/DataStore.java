package spry.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import spry.input.DataFile;

/**
 * The data read from one or more data files.
 */
public abstract class DataStore {
	protected final List<DataFile> dataFiles = new ArrayList<DataFile>();

	public int getDataFileCount() {
		return dataFiles.size();
	}

	public DataFile getDataFile(int index) {
		return dataFiles.get(index);
	}

	/**
	 * @param why receives the reason when saving is refused
	 */
	public abstract boolean isSaveAllowed(StringBuffer why);

	/**
	 * Writes the data of one of the store's data files.
	 */
	public abstract void save(OutputStream output, DataFile dataFile) throws IOException;
}
