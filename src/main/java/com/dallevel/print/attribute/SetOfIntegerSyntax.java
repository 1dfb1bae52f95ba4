package com.dallevel.print.attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A set of non-negative integers kept in canonical form: ranges sorted by lower bound, with
 * overlapping or adjacent ranges merged and empty ranges (lower bound above upper bound) dropped.
 * A null array or string gives the empty set; a negative member in a non-empty range is refused.
 * The string form is a comma-separated list of "n", "n-m" or "n:m" items, e.g. "1-3,5".
 */
public abstract class SetOfIntegerSyntax implements Serializable {

	private static final long serialVersionUID = 3666874174847632203L;

	private final int[][] members;

	protected SetOfIntegerSyntax(int member) {
		this(member, member);
	}

	protected SetOfIntegerSyntax(int lowerBound, int upperBound) {
		this(new int[][] { { lowerBound, upperBound } });
	}

	protected SetOfIntegerSyntax(int[][] members) {
		List<int[]> ranges = new ArrayList<int[]>();
		if (members != null) {
			for (int i = 0; i < members.length; ++i) {
				int[] member = members[i];
				if (member.length == 1)
					addRange(ranges, member[0], member[0]);
				else if (member.length == 2)
					addRange(ranges, member[0], member[1]);
				else
					throw new IllegalArgumentException("Member " + i + " must hold one or two integers");
			}
		}
		this.members = canonicalize(ranges);
	}

	protected SetOfIntegerSyntax(String members) {
		this.members = canonicalize(parse(members));
	}

	private static List<int[]> parse(String members) {
		List<int[]> ranges = new ArrayList<int[]>();
		if (members == null || members.trim().length() == 0)
			return ranges;
		for (String item : members.split(",", -1)) {
			String[] bounds = item.split("[-:]", -1);
			if (bounds.length > 2)
				throw new IllegalArgumentException("Bad range: " + item);
			int lower = parseBound(bounds[0]);
			int upper = bounds.length == 2 ? parseBound(bounds[1]) : lower;
			addRange(ranges, lower, upper);
		}
		return ranges;
	}

	private static int parseBound(String bound) {
		String digits = bound.trim();
		if (!digits.matches("[0-9]+"))
			throw new IllegalArgumentException("Bad number: \"" + bound + "\"");
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Number too large: " + digits);
		}
	}

	private static void addRange(List<int[]> ranges, int lower, int upper) {
		if (lower > upper)
			return;
		if (lower < 0)
			throw new IllegalArgumentException("Negative member: " + lower);
		ranges.add(new int[] { lower, upper });
	}

	private static int[][] canonicalize(List<int[]> ranges) {
		ranges.sort(Comparator.comparingInt(range -> range[0]));
		List<int[]> merged = new ArrayList<int[]>();
		for (int[] range : ranges) {
			int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if (last != null && (long) range[0] <= (long) last[1] + 1)
				last[1] = Math.max(last[1], range[1]);
			else
				merged.add(new int[] { range[0], range[1] });
		}
		return merged.toArray(new int[merged.size()][]);
	}

	/**
	 * Returns a copy of the canonical ranges, each as { lowerBound, upperBound }.
	 */
	public int[][] getMembers() {
		int[][] copy = new int[members.length][];
		for (int i = 0; i < members.length; ++i)
			copy[i] = members[i].clone();
		return copy;
	}

	public boolean equals(Object object) {
		if (!(object instanceof SetOfIntegerSyntax))
			return false;
		return Arrays.deepEquals(members, ((SetOfIntegerSyntax) object).members);
	}

	public int hashCode() {
		return Arrays.deepHashCode(members);
	}

	/**
	 * The canonical string form, e.g. "1-3,5".
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (int[] range : members) {
			if (result.length() > 0)
				result.append(',');
			result.append(range[0]);
			if (range[1] != range[0])
				result.append('-').append(range[1]);
		}
		return result.toString();
	}
}
