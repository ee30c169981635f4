package spry.util;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives each unit a consecutive range of values (rows): the first unit appended starts at 0, the
 * next one where the first one's range ends.
 */
public class IndexRange<T> {
	private TreeMap<T, Pair<Integer, Integer>> ranges = new TreeMap<T, Pair<Integer, Integer>>();
	private TreeMap<Integer, T> starts = new TreeMap<Integer, T>();
	private int maxValue = 0;

	/**
	 * Call before the first append: the units appended so far are dropped.
	 */
	public void setComparator(Comparator<? super T> comparator) {
		ranges = new TreeMap<T, Pair<Integer, Integer>>(comparator);
		starts.clear();
		maxValue = 0;
	}

	public void append(T unit, int count) {
		ranges.put(unit, new Pair<Integer, Integer>(maxValue, count));
		starts.put(maxValue, unit);
		maxValue += count;
	}

	/**
	 * @return the start and count of the unit's range, or null when it has none
	 */
	public Pair<Integer, Integer> get(T unit) {
		return ranges.get(unit);
	}

	/**
	 * @return the unit whose range holds the value, or null
	 */
	public T find(int value) {
		if (value < 0 || value >= maxValue)
			return null;
		Map.Entry<Integer, T> entry = starts.floorEntry(value);
		return (entry == null) ? null : entry.getValue();
	}

	public Integer getValueStart(T unit) {
		Pair<Integer, Integer> range = ranges.get(unit);
		return (range == null) ? null : range.first;
	}

	/**
	 * @return the end of the last range, which is the total of all counts
	 */
	public int getMaxValue() {
		return maxValue;
	}
}
