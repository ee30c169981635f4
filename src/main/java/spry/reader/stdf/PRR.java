/*
 * Declares the STDF part results record, 5/20, and makes each one a part in the model. Field
 * values come from the decoded record. The bins, lot insertion, result list, superseded flag and
 * retest flag are set afterwards by the data store as it reads the record, so they stay null,
 * empty or false until then. Coordinates turn the STDF no-value -32768 into null, and parts sort
 * by id.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.LotInsertion;
import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.stdf.RecordList;

/**
 * The STDF PRR record (5/20): the end of a part's test, and the part itself.
 */
public class PRR extends DataRecord implements PartInsertion {
	public static final DataRecordType TYPE = new DataRecordType("PRR", 5, 20, PRR.class, true, "head_num U1", "site_num U1",
			"part_flg B1", "num_test U2", "hard_bin U2", "soft_bin U2", "x_coord I2", "y_coord I2", "test_t U4", "part_id Cn",
			"part_txt Cn", "part_fix Bn");

	private Bin hardwareBin = null;
	private Bin softwareBin = null;
	private LotInsertion insertion = null;
	/**
	 * Starts empty so the result list is never null before setPartData runs.
	 */
	private RecordList partResultList = new RecordList();
	private boolean superseded = false;
	private boolean retestedPart = false;

	public PRR(DataRecordType type) {
		super(type);
	}

	public short getHead_num() {
		return getShort("head_num");
	}

	public short getSite_num() {
		return getShort("site_num");
	}

	public int getPart_flg() {
		// PART_FLG is B1; the mask keeps the result in 0..255 even if the stored value is
		// negative, e.g. -8 gives 248.
		return getInt("part_flg") & 0xff;
	}

	public int getHard_bin() {
		return getInt("hard_bin");
	}

	public int getSoft_bin() {
		return getInt("soft_bin");
	}

	public String getPart_id() {
		return getString("part_id");
	}

	public void setPart_id(String partId) {
		setValue("part_id", partId);
	}

	/**
	 * Sets what the data store learned of the part while reading.
	 */
	public void setPartData(Bin hardwareBin, Bin softwareBin, LotInsertion insertion, RecordList results) {
		// Called by the data store once per PRR; the results are the PTRs read for this head and
		// site since that head and site's previous PRR.
		this.hardwareBin = hardwareBin;
		this.softwareBin = softwareBin;
		this.insertion = insertion;
		this.partResultList = results;
	}

	public void setSuperseded(boolean superseded) {
		this.superseded = superseded;
	}

	public void setRetestedPart(boolean retestedPart) {
		this.retestedPart = retestedPart;
	}

	@Override
	public String getId() {
		return getPart_id();
	}

	@Override
	public Short getXLocation() {
		return location("x_coord");
	}

	@Override
	public Short getYLocation() {
		return location("y_coord");
	}

	/**
	 * @return the coordinate, or null when it is missing or -32768 (no coordinate)
	 */
	private Short location(String field) {
		Short value = (Short) getValue(field);
		return (value == null || value == Short.MIN_VALUE) ? null : value;
	}

	@Override
	public TesterHeadSite getHeadSite() {
		// A new object on each call; the data store looks up a part's pending results by this
		// value.
		return new TesterHeadSite(getHead_num(), getSite_num());
	}

	@Override
	public Bin getHardwareBin() {
		return hardwareBin;
	}

	@Override
	public Bin getSoftwareBin() {
		return softwareBin;
	}

	/**
	 * @return bit 3 of PART_FLG: the part failed
	 */
	@Override
	public boolean isFailed() {
		return (getPart_flg() & 0x08) != 0;
	}

	@Override
	public boolean isSuperseded() {
		return superseded;
	}

	@Override
	public boolean isRetestedPart() {
		return retestedPart;
	}

	@Override
	public LotInsertion getInsertion() {
		return insertion;
	}

	@Override
	public RecordList getPartResultList() {
		return partResultList;
	}

	/**
	 * Parts are ordered by their id; parts without one come first.
	 */
	@Override
	public int compareTo(PartInsertion other) {
		String id = getId();
		String otherId = other.getId();
		// Two null ids compare as 0; a null id against "A" gives -1, and "A" against a null id
		// gives 1.
		if (id == null || otherId == null)
			return (id == null) ? ((otherId == null) ? 0 : -1) : 1;
		return id.compareTo(otherId);
	}
}
