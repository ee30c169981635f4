package spry.reader.stdf;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.Program;
import spry.model.RecordBasedDataStore;
import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartResultHolder;
import spry.model.test.ParametricTest;
import spry.stdf.RecordList;
import spry.util.NewOptionsManager;
import spry.util.TooManyErrorsException;

/**
 * Holds the records of one or more STDF files in file order, and the programs, tests, parts and
 * bins they describe.
 */
public class StdfDataStore extends RecordBasedDataStore implements RecordUser {
	/** One reader for the store, so record numbers go on across the files it reads. */
	private final StdfReader reader = new StdfReader();
	private final List<DataRecord> records = new ArrayList<DataRecord>();
	private final Map<DataRecord, DataFile> recordFiles = new IdentityHashMap<DataRecord, DataFile>();
	private final Map<DataFile, Integer> skippedRecords = new HashMap<DataFile, Integer>();
	private final PartResultHolder partResultHolder = new PartResultHolder();
	private final Map<Integer, Bin> hardwareBins = new HashMap<Integer, Bin>();
	private final Map<Integer, Bin> softwareBins = new HashMap<Integer, Bin>();
	/** The results read since the last PRR of each head and site. */
	private final Map<TesterHeadSite, RecordList> pendingResults = new HashMap<TesterHeadSite, RecordList>();
	private final Map<String, PRR> partsById = new HashMap<String, PRR>();
	/** The parts of the current wafer by X/Y. */
	private final Map<List<Short>, PRR> partsByLocation = new HashMap<List<Short>, PRR>();
	private DataFile currentFile = null;
	private Program program = null;
	private LotInsertion insertion = null;

	public StdfDataStore() {
		reader.addRecordUser(this);
	}

	/**
	 * Reads one file into the store.
	 * @param progress may be null; receives the reader's "bytesRead" events
	 */
	public void read(InputStream is, DataFile df, PropertyChangeListener progress)
			throws IOException, TooManyErrorsException, InvalidKeyException {
		currentFile = df;
		program = null;
		insertion = null;
		pendingResults.clear();
		partsByLocation.clear();
		if (progress != null)
			reader.addPropertyChangeListener(progress);
		try {
			reader.readFile(is, df);
			dataFiles.add(df);
		} catch (TooManyErrorsException tme) {
			dataFiles.add(df);
			throw tme;
		} finally {
			reader.removePropertyChangeListener(progress);
			skippedRecords.put(df, reader.getErrorCount());
		}
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		records.add(record);
		recordFiles.put(record, currentFile);
		if (record instanceof MIR) {
			MIR mir = (MIR) record;
			program = Program.getProgram(mir.getJob_nam(), mir.getJob_rev());
			insertion = new LotInsertion(new Lot(mir.getLot_id()), mir.getSblot_id(), this);
		} else if (record instanceof WIR) {
			partsByLocation.clear();
		} else if (record instanceof PTR) {
			PTR ptr = (PTR) record;
			if (program == null)
				program = Program.getProgram("", "");
			ptr.setTest(program.getTestList().getTest(ptr.getTest_num(), ptr.getTest_txt(), ParametricTest.class, ptr));
			pendingResults.computeIfAbsent(new TesterHeadSite(ptr.getHead_num(), ptr.getSite_num()), k -> new RecordList()).add(ptr);
		} else if (record instanceof PRR) {
			addPart((PRR) record);
		} else if (record instanceof HBR) {
			getBin(hardwareBins, ((HBR) record).getHbin_num(), true).setName(((HBR) record).getHbin_nam());
		} else if (record instanceof SBR) {
			getBin(softwareBins, ((SBR) record).getSbin_num(), false).setName(((SBR) record).getSbin_nam());
		}
	}

	private void addPart(PRR prr) {
		RecordList results = pendingResults.remove(prr.getHeadSite());
		if (results == null)
			results = new RecordList();
		for (DataRecord result : results)
			((PTR) result).setPart(prr);
		prr.setPartData(getBin(hardwareBins, prr.getHard_bin(), true), getBin(softwareBins, prr.getSoft_bin(), false), insertion,
				results);

		// PART_FLG bit 0: supersedes the part with the same id; bit 1: the part at the same X/Y.
		NewOptionsManager options = NewOptionsManager.getInstance();
		boolean byId = (prr.getPart_flg() & 0x01) != 0 || options.optionIsTrue("Force Superseding of Duplicate Partids");
		boolean byLocation = (prr.getPart_flg() & 0x02) != 0 || options.optionIsTrue("Force Superseding of Duplicate X/Y Parts");
		PRR sameId = (prr.getId() == null) ? null : partsById.put(prr.getId(), prr);
		PRR sameLocation = (prr.getXLocation() == null || prr.getYLocation() == null) ? null
				: partsByLocation.put(Arrays.asList(prr.getXLocation(), prr.getYLocation()), prr);
		if ((prr.getPart_flg() & 0x03) != 0 || (byId && sameId != null) || (byLocation && sameLocation != null))
			prr.setRetestedPart(true);
		if (byId && sameId != null)
			sameId.setSuperseded(true);
		if (byLocation && sameLocation != null)
			sameLocation.setSuperseded(true);
		partResultHolder.getParts().add(prr);
	}

	private static Bin getBin(Map<Integer, Bin> bins, int number, boolean hardware) {
		return bins.computeIfAbsent(number, n -> new Bin(n, hardware));
	}

	@Override
	public void finish() {
	}

	/**
	 * @return the records of all the store's files, in the order read
	 */
	public List<DataRecord> getRecords() {
		return records;
	}

	/**
	 * Inserts a record among the store's records; it belongs to the file of the record before it.
	 */
	public void insertRecord(DataRecord record, int index) {
		DataFile df = (index > 0) ? recordFiles.get(records.get(index - 1)) : getDataFile(0);
		records.add(index, record);
		recordFiles.put(record, df);
	}

	/**
	 * Refused when records of a file could not be read: saving would lose them.
	 */
	@Override
	public boolean isSaveAllowed(StringBuffer why) {
		boolean allowed = true;
		for (DataFile df : dataFiles) {
			Integer skipped = skippedRecords.get(df);
			if (skipped != null && skipped > 0) {
				why.append(df.getName()).append(" had ").append(skipped).append(" records that could not be read. ");
				allowed = false;
			}
		}
		return allowed;
	}

	/**
	 * Writes the file's records in the byte order its FAR gives.
	 */
	@Override
	public void save(OutputStream output, DataFile dataFile) throws IOException {
		ByteOrder order = ByteOrder.LITTLE_ENDIAN;
		for (DataRecord record : records) {
			if (record instanceof FAR && recordFiles.get(record) == dataFile) {
				order = (((FAR) record).getCpu_type() == 1) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
				break;
			}
		}
		for (DataRecord record : records) {
			if (recordFiles.get(record) == dataFile)
				writeRecord(output, record, order);
		}
		output.flush();
	}

	/**
	 * Writes one record: REC_LEN, REC_TYP, REC_SUB and the payload.
	 */
	public static void writeRecord(OutputStream output, DataRecord record, ByteOrder order) throws IOException {
		byte[] payload = record.encode(order);
		ByteBuffer header = ByteBuffer.allocate(4).order(order);
		header.putShort((short) payload.length).put((byte) record.getType().getRecTyp()).put((byte) record.getType().getRecSub());
		output.write(header.array());
		output.write(payload);
	}

	@Override
	public Collection<String> getAllConditionNames() {
		return null;
	}

	@Override
	public PartResultHolder getPartResultHolder() {
		return partResultHolder;
	}
}
