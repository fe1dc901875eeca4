package com.obnera.bdp.query.search.split;

/**
 * Position of one split task within a query. Pointers of one query are of one subclass, which
 * orders them (TreeMap keys of the coordinator) and defines equals/hashCode to match.
 */
public abstract class SplitPointer implements Comparable<SplitPointer> {

	public SplitPointer() {
	}

	/**
	 * A split identified by a single index.
	 */
	public static class SimpleSplitPointer extends SplitPointer {

		public int index;

		public SimpleSplitPointer(int index) {
			this.index = index;
		}

		@Override
		public String toString() {
			return "index[" + index + "]";
		}

		@Override
		public int hashCode() {
			return 31 + index;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			return index == ((SimpleSplitPointer) obj).index;
		}

		@Override
		public int compareTo(SplitPointer o) {
			SimpleSplitPointer r = (SimpleSplitPointer) o;
			return index > r.index ? 1 : index < r.index ? -1 : 0;
		}
	}
}
