/*
 * Stores spans as five parallel arrays that are indexed and grown together. It can also reject
 * spans whose text in a char array repeats an earlier span.
 */
package unnamed;

public class SpanTable extends CharWritable {

	/**
	 * Count of stored spans; every array holds valid data only below this index.
	 */
	int size = 0;
	private int[] starts = new int[8];
	private int[] ends = new int[8];
	private int[] offsets = new int[8];
	private int[] types = new int[8];
	private boolean[] flags = new boolean[8];

	public final int getStart(int i) {
		// Only the upper bound is checked, so a negative index fails at the array access instead.
		if (i >= size)
			throw new IndexOutOfBoundsException();
		return starts[i];
	}

	public final int getEnd(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException();
		return ends[i];
	}

	public final int getOffset(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException();
		return offsets[i];
	}

	public final int getType(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException();
		return types[i];
	}

	public final boolean getFlag(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException();
		return flags[i];
	}

	final void add(int start, int end, int shifted, int type, boolean flag) {
		// All five arrays share one length, so checking starts covers them all; each one doubles,
		// 8 then 16.
		if (size == starts.length) {
			starts = grow(starts);
			ends = grow(ends);
			offsets = grow(offsets);
			types = grow(this.types);
			boolean[] flags0 = flags;
			boolean[] flags = new boolean[flags0.length << 1];
			System.arraycopy(flags0, 0, flags, 0, flags0.length);
			this.flags = flags;
		}
		starts[size] = start;
		ends[size] = end;
		offsets[size] = shifted;
		types[size] = type;
		flags[size] = flag;
		++size;
	}

	/**
	 * Compares each span's text in data with every earlier span of the same length, and throws at
	 * the later span's start on a match; two empty spans also count as equal.
	 */
	final void checkDuplicates(char[] data) throws XmlParseException {
		for (int i = 1; i < size; ++i) {
			final int length = ends[i] - starts[i];
			for (int j = 0; j < i; ++j) {
				if (ends[j] - starts[j] == length) {
					int i2 = starts[i];
					int j2 = starts[j];
					int len = length;
					// For two spans holding "ab", len drops to 1 and then 0 as a and b match, then
					// to -1, which throws.
					do {
						if (--len < 0) {
							throw new XmlParseException(starts[i], (byte) 2);
						}
					} while (data[i2++] == data[j2++]);
				}
			}
		}
	}

	private static final int[] grow(final int[] src) {
		final int[] tmp = new int[src.length << 1];
		System.arraycopy(src, 0, tmp, 0, src.length);
		return tmp;
	}
}
