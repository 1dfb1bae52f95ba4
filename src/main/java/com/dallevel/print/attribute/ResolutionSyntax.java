package com.dallevel.print.attribute;

import java.io.Serializable;

/**
 * A printer resolution: cross-feed (across the paper) and feed (along the paper) resolutions, each
 * at least 1, given in dots per inch (DPI) or dots per centimetre (DPCM). Values are kept in dots
 * per 100 inches, so 300 DPI equals 300 DPI whatever units were used to give it.
 */
public abstract class ResolutionSyntax implements Serializable {

	private static final long serialVersionUID = -2524307371542931498L;

	/** Dots per inch, as the number of dots per 100 inches per unit. */
	public static final int DPI = 100;

	/** Dots per centimetre, as the number of dots per 100 inches per unit. */
	public static final int DPCM = 254;

	private final int crossFeedResolution;

	private final int feedResolution;

	public ResolutionSyntax(int crossFeedResolution, int feedResolution, int units) {
		if (crossFeedResolution < 1 || feedResolution < 1 || units < 1)
			throw new IllegalArgumentException();
		this.crossFeedResolution = crossFeedResolution * units;
		this.feedResolution = feedResolution * units;
	}

	/**
	 * The cross-feed resolution in the given units (DPI or DPCM), rounded to the nearest whole.
	 */
	public int getCrossFeedResolution(int units) {
		return convert(crossFeedResolution, units);
	}

	/**
	 * The feed resolution in the given units (DPI or DPCM), rounded to the nearest whole.
	 */
	public int getFeedResolution(int units) {
		return convert(feedResolution, units);
	}

	private static int convert(int dphi, int units) {
		if (units < 1)
			throw new IllegalArgumentException();
		return (dphi + units / 2) / units;
	}

	public boolean equals(Object object) {
		if (!(object instanceof ResolutionSyntax))
			return false;
		ResolutionSyntax other = (ResolutionSyntax) object;
		return crossFeedResolution == other.crossFeedResolution && feedResolution == other.feedResolution;
	}

	public int hashCode() {
		return crossFeedResolution * 31 + feedResolution;
	}

	public String toString() {
		return crossFeedResolution + "x" + feedResolution + " dphi";
	}
}
