package spry.filemanager;

import spry.model.tables.LotInsertionTableModel;

/**
 * The scanned data files, as the file table shows them.
 */
public class DataStoreList
{
    private final LotInsertionTableModel fileTableModel = new LotInsertionTableModel();

    public LotInsertionTableModel getFileTableModel()
    {
        return fileTableModel;
    }

    /**
     * Reads the files' rows from the database again.
     */
    public void reload()
    {
        fileTableModel.reload();
    }
}
