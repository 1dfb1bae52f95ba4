/*
 * Print attribute holding a set of page numbers, built from one page, an inclusive range, an array
 * of ranges or a string. Each constructor hands its input to the superclass first and checks it
 * afterwards, rejecting pages below 1 and, for the array and string forms, an empty set.
 */
package com.dallevel.print.attribute.standard;

import com.dallevel.print.attribute.Attribute;
import com.dallevel.print.attribute.DocAttribute;
import com.dallevel.print.attribute.PrintJobAttribute;
import com.dallevel.print.attribute.PrintRequestAttribute;
import com.dallevel.print.attribute.SetOfIntegerSyntax;

public final class PageRanges extends SetOfIntegerSyntax
		implements DocAttribute, PrintJobAttribute, PrintRequestAttribute {

	private static final long serialVersionUID = 8639895197656148392L;

	public PageRanges(int member) {
		super(member);
		if (member < 1)
			throw new IllegalArgumentException();
	}

	/**
	 * Rejects a reversed range such as 5 to 3, and any range that starts at 0 or below.
	 */
	public PageRanges(int lowerBound, int upperBound) {
		super(lowerBound, upperBound);
		if (lowerBound > upperBound)
			throw new IllegalArgumentException();
		if (lowerBound < 1)
			throw new IllegalArgumentException();
	}

	public PageRanges(int[][] members) {
		super(members);
		if (members == null)
			throw new NullPointerException();
		checkPageNumbers();
	}

	public PageRanges(String members) {
		super(members);
		if (members == null)
			throw new NullPointerException();
		checkPageNumbers();
	}

	/**
	 * Reads back the stored entries and requires at least one, with a first value of 1 or more in
	 * each; an entry starting at 0 throws.
	 */
	private void checkPageNumbers() {
		int[][] members = getMembers();
		if (members.length == 0)
			throw new IllegalArgumentException();
		for (int i = 0; i < members.length; ++i) {
			if (members[i][0] < 1)
				throw new IllegalArgumentException();
		}
	}

	public boolean equals(Object object) {
		if (!(object instanceof PageRanges))
			return false;
		return super.equals(object);
	}

	public Class<? extends Attribute> getCategory() {
		return PageRanges.class;
	}

	public String getName() {
		return "page-ranges";
	}
}
