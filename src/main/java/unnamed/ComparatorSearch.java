package unnamed;

import java.util.Comparator;
import java.util.List;

public final class ComparatorSearch<T> {
	private Comparator<T> comparator = null;

	public ComparatorSearch(final Comparator<T> c) {
		comparator = c;
	}

	private int compareItems(final T one, final T two) {
		final int result = comparator.compare(one, two);
		// Normalises any comparator result to -1, 0 or 1 for the switch below.
		return result == 0 ? 0 : (result < 0 ? -1 : 1);
	}

	/**
	 * Binary search in a sorted list. Returns the index of a matching element (any, first or last
	 * depending on the mode), or the insertion index when nothing matches and mustInsert is set;
	 * otherwise -1.
	 */
	public final int binarySearch(final T element, final List<T> list, final ComparisonMode cm, final boolean mustInsert) {
		// An empty or null list gives 0 when mustInsert is set.
		int result = 0;
		if ((list != null) && (list.size() != 0)) {
			int first = 0;
			int last = list.size() - 1;
			int mid = 0;
			int compResult = 1;
			boolean done = false;
			boolean matchFound = false;

			while (!done && (first <= last)) {
				mid = (first + last) / 2;
				switch (compResult = compareItems(element, list.get(mid))) {
				case -1:
					last = mid - 1;
					continue;
				case 0:
					switch (cm) {
					case VTComparisonModeAnyIndex:
						done = true;
						matchFound = true;
						continue;
					case VTComparisonModeFirstIndex: {
						boolean match = true;
						matchFound = mid == first;
						// Walks left from the hit to the first equal element within the current
						// range.
						for (int i = mid - 1; match && !matchFound && (i >= first); i--) {
							match = compareItems(element, list.get(i)) == 0;
							if (!match || (match && (i == first))) {
								mid = i + (match ? 0 : 1);
								matchFound = true;
							}
						}
						break;
					}
					case VTComparisonModeLastIndex: {
						boolean match = true;
						matchFound = mid == last;
						// Walks right from the hit to the last equal element within the current
						// range.
						for (int i = mid + 1; match && !matchFound && (i <= last); i++) {
							match = compareItems(element, list.get(i)) == 0;
							if (!match || (match && (i == last))) {
								mid = i - (match ? 0 : 1);
								matchFound = true;
							}
						}
						break;
					}
					default:
					}
					done = true;
					continue;
				case 1:
					first = mid + 1;
					break;
				default:
					continue;
				}
			}
			// When the last comparison was greater, the insertion point is after mid; e.g.
			// inserting 5 into [1,3] ends at mid 1 and yields 2.
			result = !matchFound && !mustInsert ? -1 : (compResult == 1 ? mid + 1 : mid);
		} else if (!mustInsert) result = -1;
		return result;
	}
}
