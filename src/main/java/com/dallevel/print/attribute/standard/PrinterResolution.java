/*
 * Print attribute for printer resolution in the cross-feed and feed directions, with a units
 * value, all stored by the superclass. It adds only its category, its name and a class check in
 * equality.
 */
package com.dallevel.print.attribute.standard;

import com.dallevel.print.attribute.Attribute;
import com.dallevel.print.attribute.DocAttribute;
import com.dallevel.print.attribute.PrintJobAttribute;
import com.dallevel.print.attribute.PrintRequestAttribute;
import com.dallevel.print.attribute.ResolutionSyntax;

public final class PrinterResolution extends ResolutionSyntax
		implements DocAttribute, PrintRequestAttribute, PrintJobAttribute {

	private static final long serialVersionUID = 13090306561090558L;

	public PrinterResolution(int crossFeedResolution, int feedResolution, int units) {
		super(crossFeedResolution, feedResolution, units);
	}

	/**
	 * An object of another class is never equal, even if it holds the same resolution values.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof PrinterResolution))
			return false;
		return super.equals(object);
	}

	public final Class<? extends Attribute> getCategory() {
		return PrinterResolution.class;
	}

	public final String getName() {
		return "printer-resolution";
	}
}
