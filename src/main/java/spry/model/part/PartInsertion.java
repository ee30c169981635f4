package spry.model.part;

import spry.model.LotInsertion;
import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.stdf.RecordList;

/**
 * One test of one part: where it was, how it binned and its results.
 */
public interface PartInsertion extends Comparable<PartInsertion> {
	public String getId();

	public Short getXLocation();

	public Short getYLocation();

	public TesterHeadSite getHeadSite();

	public Bin getHardwareBin();

	public Bin getSoftwareBin();

	public boolean isFailed();

	/**
	 * @return true when a later test of the same part replaces this one
	 */
	public boolean isSuperseded();

	/**
	 * @return true when this test replaces an earlier test of the same part
	 */
	public boolean isRetestedPart();

	public LotInsertion getInsertion();

	public RecordList getPartResultList();
}
