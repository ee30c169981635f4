package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.ReplaceFilter;
import spry.model.DataStoreFactory;
import spry.reader.stdf.ATR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;

/**
 * Rewrites STDF files in place.
 */
public class StdfFixer
{
    private static final Logger logger = Logger.getLogger("spry.stdf.converter");

    /**
     * Sets each filter's field on each record of its type, adds an ATR holding the description
     * after the FAR and, with appendWrr, a WRR after the last part of each wafer that has none.
     * A failure is logged and leaves the file as it was.
     * @param keepBackup not used
     */
    public static void filterFile(List<ReplaceFilter> filters, File file, String description, boolean appendWrr, boolean keepBackup)
    {
        try
        {
            DataFile dataFile = new DataFile(file);
            StdfDataStore store = DataStoreFactory.readDataFile(dataFile, null, null);
            List<DataRecord> records = store.getRecords();
            if (appendWrr)
                appendMissingWrrs(store);
            for (ReplaceFilter filter : filters)
            {
                for (DataRecord record : records)
                {
                    if (record.getType().getName().equals(filter.getRecordType()))
                        record.setValue(filter.getField(), filter.getValue());
                }
            }
            ATR atr = (ATR) ATR.TYPE.newRecord();
            atr.setValue("mod_tim", System.currentTimeMillis() / 1000);
            atr.setValue("cmd_line", description);
            store.insertRecord(atr, 1);

            File rewritten = new File(file.getParentFile(), file.getName() + ".new");
            try (OutputStream out = FileUtils.isGzipped(file) ? new GZIPOutputStream(new FileOutputStream(rewritten))
                    : new BufferedOutputStream(new FileOutputStream(rewritten)))
            {
                store.save(out, dataFile);
            }
            Files.move(rewritten.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            logger.warning("Could not rewrite " + file + ": " + e);
        }
    }

    /**
     * Adds, for each WIR not followed by a WRR before the next WIR, a WRR after the wafer's last
     * part, counting its parts.
     */
    private static void appendMissingWrrs(StdfDataStore store)
    {
        List<DataRecord> records = store.getRecords();
        for (int i = records.size() - 1; i >= 0; i--)
        {
            if (!(records.get(i) instanceof WIR))
                continue;
            int last = i;
            long parts = 0;
            long good = 0;
            boolean hasWrr = false;
            for (int j = i + 1; j < records.size() && !(records.get(j) instanceof WIR); j++)
            {
                hasWrr |= records.get(j) instanceof WRR;
                if (records.get(j) instanceof PRR)
                {
                    last = j;
                    parts++;
                    good += ((PRR) records.get(j)).isFailed() ? 0 : 1;
                }
            }
            if (hasWrr)
                continue;
            WIR wir = (WIR) records.get(i);
            DataRecord wrr = WRR.TYPE.newRecord();
            wrr.setValue("head_num", wir.getValue("head_num"));
            wrr.setValue("site_grp", wir.getValue("site_grp"));
            wrr.setValue("finish_t", System.currentTimeMillis() / 1000);
            wrr.setValue("part_cnt", parts);
            wrr.setValue("rtst_cnt", 0);
            wrr.setValue("abrt_cnt", 0);
            wrr.setValue("good_cnt", good);
            wrr.setValue("func_cnt", 0);
            wrr.setValue("wafer_id", wir.getWafer_id());
            store.insertRecord(wrr, last + 1);
        }
    }
}
