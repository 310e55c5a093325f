/*
 * Picks which equal element binarySearch reports: any, the first or the last.
 */
package unnamed;

public enum ComparisonMode {
	VTComparisonModeAnyIndex,
	VTComparisonModeFirstIndex,
	VTComparisonModeLastIndex
}
