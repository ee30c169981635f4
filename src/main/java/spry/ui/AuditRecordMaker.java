package spry.ui;

import java.util.List;

import spry.input.DataRecord;
import spry.reader.stdf.ATR;

/**
 * Makes the audit record (an ATR) that a save puts into the file, naming the records edited.
 */
public class AuditRecordMaker {

    /**
     * @return the ATR, or null when nothing was edited
     */
    public ATR createAuditRecord(List<DataRecord> editedRecords) {
        if (editedRecords == null || editedRecords.isEmpty())
            return null;
        StringBuilder text = new StringBuilder("QuickEdit edited ").append(editedRecords.size()).append(" records:");
        for (DataRecord record : editedRecords) {
            text.append(' ').append(record.getType().getName());
            text.append((record.getRecordNumber() < 0) ? "(new)" : "#" + record.getRecordNumber());
        }
        ATR atr = (ATR) ATR.TYPE.newRecord();
        atr.setValue("mod_tim", System.currentTimeMillis() / 1000);
        atr.setValue("cmd_line", text.length() > 255 ? text.substring(0, 252) + "..." : text.toString());
        return atr;
    }
}
