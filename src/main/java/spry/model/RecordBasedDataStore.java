package spry.model;

import java.util.Collection;

import spry.model.part.PartResultHolder;

/**
 * A data store that keeps the records it read.
 */
public abstract class RecordBasedDataStore extends DataStore {

	/**
	 * @return the names of the test conditions, or null when the data has none
	 */
	public abstract Collection<String> getAllConditionNames();

	public abstract PartResultHolder getPartResultHolder();
}
