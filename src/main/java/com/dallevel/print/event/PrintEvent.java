/*
 * Base print event whose text form is just the text of its source object.
 */
package com.dallevel.print.event;

import java.util.EventObject;

public class PrintEvent extends EventObject {

	private static final long serialVersionUID = 2286914924430763847L;

	public PrintEvent(Object source) {
		super(source);
	}

	public String toString() {
		return getSource().toString();
	}
}
