package spry.input;

/**
 * Receives the records of a file in file order, then finish() at the end of the file.
 */
public interface RecordUser {
	/**
	 * @param offset the byte offset of the record's header in the file
	 */
	public void processRecord(DataRecord record, long offset);

	public void finish();
}
