/*
 * Reads a small STDF file into a part result holder and checks which part ids each PartFilter lets
 * through. ids joins the ids of the parts a filter includes in file order, so a result such as BCA
 * lists the kept parts in sequence.
 */
package spry.model.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static spry.StdfTestData.far;
import static spry.StdfTestData.prr;
import static spry.StdfTestData.read;
import static spry.StdfTestData.write;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.util.NewOptionsManager;

public class PartFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PartResultHolder holder;

	private String ids(PartFilter filter) {
		return PartFilter.includeFromPartResultHolder(filter, holder).map(PartInsertion::getId).collect(Collectors.joining());
	}

	/**
	 * Site 1 holds A and C, site 2 holds B and the retest of A, whose part flag 1 supersedes the
	 * first A by part id.
	 */
	private void readStoreWithRetest() throws Exception {
		// B fails into bin 5; D is a retest of A.
		holder = read(write(tmp.newFile(), ByteOrder.LITTLE_ENDIAN, far(2), prr(1, 0, 1, 1, 1, "A"), prr(2, 8, 5, 2, 2, "B"),
				prr(1, 0, 1, 3, 3, "C"), prr(2, 1, 1, 4, 4, "A"))).getPartResultHolder();
	}

	@Test
	public void filtersTheStoresParts() throws Exception {
		readStoreWithRetest();
		TesterHeadSite site2 = new TesterHeadSite((short) 1, (short) 2);

		assertEquals("BA", ids(PartFilter.getPartFilterBySite(site2)));
		assertEquals("AC", ids(PartFilter.getPartFilterExcludeBySite(site2)));
		assertEquals("B", ids(PartFilter.getPartFilterByHardBin(new Bin(5, true))));
		// The same bin number built with false matches no part in this file.
		assertEquals("", ids(PartFilter.getPartFilterByHardBin(new Bin(5, false))));
		assertEquals("ACA", ids(PartFilter.getPartFilterExcludeBySoftBin(new Bin(105, false))));
		assertEquals("B", ids(PartFilter.failedPartsFilter));
		// The latest filter drops the first A, which its retest supersedes; the first filter keeps
		// that A and drops the retest instead.
		assertEquals("BCA", ids(PartFilter.getPartFilterIncludeLatest()));
		assertEquals("A", ids(PartFilter.getPartFilterIncludeSuperseded()));
		assertEquals("ABC", ids(PartFilter.getPartFilterIncludeFirst()));
		assertEquals("AA", ids(PartFilter.getPartFilterFromIdList(Arrays.asList("A", "X"))));
		assertEquals("ABCA", ids(PartFilter.getRandomSampler(1.0)));
		assertEquals("ABCA", ids(null));
		// A part must pass every combined filter: the pass and bin filters drop B, and the negated
		// site-2 filter drops the retest of A, leaving A and C.
		assertEquals("AC", ids(PartFilter.getCombinedFilter(Arrays.asList(PartFilter.passedPartsFilter,
				PartFilter.getPartFilterBySoftBin(new Bin(101, false)), PartFilter.getPartFilterFromIdList(Arrays.asList("C", "A")),
				PartFilter.getPartFilterExcludeByHardBin(new Bin(5, true)), PartFilter.getPartFilterBySite(site2).negate()::test))));
	}

	@Test
	public void filterFromOptionsKeepsTheLatestPartsOnlyWhenAnOptionIsSet() throws Exception {
		// With no option set there is no filter at all; the X/Y option yields a latest-only
		// filter, and restoring in finally keeps the option from leaking into other tests.
		assertNull(PartFilter.getPartFilterFromOptions());
		readStoreWithRetest();
		try {
			NewOptionsManager.getInstance().setTransientOption("Force Superseding of Duplicate X/Y Parts");
			assertEquals("BCA", ids(PartFilter.getPartFilterFromOptions()));
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}
}
