package spry.model.part;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;

public interface PartFilter extends Predicate<PartInsertion> {
	public static final PartFilter failedPartsFilter = p -> p != null && p.isFailed();
	public static final PartFilter passedPartsFilter = p -> ( p != null && !p.isFailed() );

	public static PartFilter getPartFilterBySite(TesterHeadSite ths) {
		return p -> p != null && p.getHeadSite() != null && p.getHeadSite().equals(ths);
	}
	public static PartFilter getPartFilterByHardBin(Bin b) {
		// A null bin or a part with no hard bin never matches.
		return p -> p != null && p.getHardwareBin() != null && b != null && b.equals(p.getHardwareBin());
	}
	public static PartFilter getPartFilterBySoftBin(Bin b) {
		return p -> p != null && p.getSoftwareBin() != null && b != null && b.equals(p.getSoftwareBin());
	}
	public static PartFilter getPartFilterExcludeBySite(TesterHeadSite ths) {
		// Parts with no site are rejected here too, so exclude and include by site together need
		// not cover every part.
		return p -> p != null && p.getHeadSite() != null && !p.getHeadSite().equals(ths);
	}
	public static PartFilter getPartFilterExcludeByHardBin(Bin b) {
		return p -> p != null && p.getHardwareBin() != null && b != null && !b.equals(p.getHardwareBin());
	}
	public static PartFilter getPartFilterExcludeBySoftBin(Bin b) {
		return p -> p != null && p.getSoftwareBin() != null && b != null && !b.equals(p.getSoftwareBin());
	}
	public static PartFilter getPartFilterIncludeLatest() {
		return p -> (p != null && !p.isSuperseded());
	}
	public static PartFilter getPartFilterIncludeSuperseded() {
		return p -> (p != null && p.isSuperseded());
	}
	public static PartFilter getPartFilterIncludeFirst() {
		return p -> (p != null && !p.isRetestedPart());
	}
	/**
	 * An empty list accepts every non-null part; the filters run in list order and stop at the
	 * first rejection.
	 */
	public static PartFilter getCombinedFilter(List<PartFilter> filters) {
		return p -> {
			if (p == null) {
				return false;
			} else {
				for (PartFilter pf : filters) {
					if (!pf.test(p)) {
						return false;
					}
				}

				return true;

			}
		};
	}
	/**
	 * pctIncluded is a fraction: 0.25 keeps about a quarter of the parts, and 1.0 or more keeps
	 * all. Results differ from run to run and from call to call on the same part.
	 */
	public static PartFilter getRandomSampler(double pctIncluded) {
		Random random = new Random(System.currentTimeMillis());
		return p -> random.nextDouble() <= pctIncluded;
	}
	/**
	 * Returns null when both are null, which callers treat as no filtering.
	 */
	public static PartFilter mergePartFilters(final PartFilter f1, final PartFilter f2) {
		if (f1 == null) {
			return f2;
		} else if (f2 == null) {
			return f1;
		} else {
			return PartFilter.getCombinedFilter(ImmutableList.of(f1, f2));
		}
	}
	/**
	 * 
	 * @param includeFilter - if null, then no filter
	 * @param holder - source of the parts; if null, null is returned
	 * @return stream of the holder's parts accepted by the filter
	 */
	public static Stream<PartInsertion> includeFromPartResultHolder(PartFilter includeFilter, PartResultHolder holder) {
		if (holder == null) {
			return null;
		} else {

			// The stream is lazy, so the filter runs only when the caller consumes it.
			return StreamSupport
					.stream(holder.getParts().spliterator(), false)
					.filter(p -> includeFilter == null || includeFilter.test(p));
		}
	}
	/**
	 * filter a list of results
	 * @param results - list of TestResults
	 * @param partFilter - a PartFilter to filter by PartInsertion
	 * @return a filtered list by applying a PartFilter to each test result
	 */
	static Collection<TestResult> filterResultsList(Collection<TestResult> results, PartFilter partFilter) {
		// With no filter the same collection comes back; otherwise a new list is built on a
		// parallel stream, so the filter may run on several threads at once.
		if(partFilter != null){
			results = results.parallelStream().filter(tr -> partFilter.test(tr.getPart())).collect(Collectors.toList());
		}
		return results;
	}
	
	/**
	 * This method only returns parts with the latest partids (after supersedings)
	 * It only calculates supersedings from the following option checkboxes:
	 * Force superseding of duplicate partids
	 * Force superseding of duplicate XY parts
	 * @return filtered response using existing options, or null if neither option is set
	 */
	static PartFilter getPartFilterFromOptions() {
		if (
				NewOptionsManager.getInstance().optionIsTrue("Force Superseding of Duplicate X/Y Parts")
				||
				NewOptionsManager.getInstance().optionIsTrue("Force Superseding of Duplicate Partids")
				) {
			return getPartFilterIncludeLatest();
		} else {
			return null;
		}
	}
	/**
	 * 
	 * @param ids - part ids to include
	 * @return filter accepting only parts whose id is in the list
	 */
	public static PartFilter getPartFilterFromIdList(Collection<String> ids) {
		// Copies the ids up front, so later changes to the collection are not seen.
		Set<String> idSet = new HashSet<String>(ids);
		return pi -> idSet.contains(pi.getId());
	}
}
