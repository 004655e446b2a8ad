/*
 * Orders version strings part by part, where each dot-separated part is a leading decimal number
 * plus an optional suffix. compare walks two VersionParser cursors in step. Missing trailing parts
 * count as 0, and a part without a suffix ranks above the same number with one. Both arguments
 * must be Strings.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

import java.util.Comparator;

public class VersionComparator implements Comparator {
	public VersionComparator() {
		super();
	}

	/**
	 * Cursor over one version string; each next() reads one part into number and segment.
	 */
	public class VersionParser {
		private final String versionString;
		private final int length;
		private int position;
		private String segment;
		private int number;
		private boolean segmentFound;

		public VersionParser(String versionString) {
			if (versionString == null)
				throw new IllegalArgumentException("versionString is null");
			this.versionString = versionString;
			this.length = versionString.length();
		}

		public int getNumber() {
			return this.number;
		}

		public String getSegment() {
			return this.segment;
		}

		public boolean hasSegment() {
			return this.segmentFound;
		}

		/**
		 * Example: "12rc1.3" gives 12 with segment "rc1", then 3 with "". A part starting with a
		 * non-digit gives number 0, and an empty string or a trailing dot yields no further part.
		 */
		public boolean next() {
			number = 0;
			segment = "";
			segmentFound = false;
			if (position >= length) {
				return false;
			}
			segmentFound = true;
			while (position < length) {
				char ch = versionString.charAt(position);
				if (ch < '0' || ch > '9')
					break;
				number = number * 10 + (ch - '0');
				position++;
			}
			int start = position;
			while (position < length && versionString.charAt(position) != '.')
				position++;
			this.segment = versionString.substring(start, position);
			if (position < length)
				position++;
			return true;
		}
	}

	public boolean equalsVersion(Object versionLhs, Object versionRhs) {
		return compare(versionLhs, versionRhs) == 0;
	}

	@Override
	public int compare(Object versionLhs, Object versionRhs) {
		String lVers = (String) versionLhs;
		String rVers = (String) versionRhs;
		VersionParser lp = new VersionParser(lVers);
		VersionParser rp = new VersionParser(rVers);
		while (lp.next()) {
			if (!rp.next()) {
				do {
					// "1.0.0" against "1" gives 0, while "1.0.2" against "1" gives 1.
					if (lp.getNumber() != 0)
						return 1;
					// a missing part counts as 0, and a suffix on 0 is older
					if (lp.getSegment().length() != 0)
						return -1;
				} while (lp.next());
				return 0;
			}
			int lnum = lp.getNumber();
			String lseg = lp.getSegment();
			int rnum = rp.getNumber();
			String rseg = rp.getSegment();
			// "1.2" against "1.10" gives -1, because parts compare as numbers, not text.
			if (lnum < rnum)
				return -1;
			if (lnum > rnum)
				return 1;
			boolean lempty = lseg.length() == 0;
			boolean rempty = rseg.length() == 0;
			if (lempty && rempty)
				continue;
			// "1.0" against "1.0b" gives 1: the plain number ranks higher.
			if (lempty)
				return 1;
			if (rempty)
				return -1;
			// Differing suffixes use String.compareTo, so the result can be any nonzero int; "1a"
			// against "1b" gives -1.
			int diff = lseg.compareTo(rseg);
			if (diff != 0)
				return diff;
		}
		// This mirrors the left-side rule: "1" against "1.0.1" gives -1.
		if (rp.next()) {
			do {
				if (rp.getNumber() != 0)
					return -1;
				if (rp.getSegment().length() != 0)
					return 1;
			} while (rp.next());
			return 0;
		}
		return 0;
	}
}
