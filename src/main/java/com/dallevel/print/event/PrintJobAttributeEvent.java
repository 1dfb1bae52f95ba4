package com.dallevel.print.event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.dallevel.print.attribute.PrintJobAttribute;

/**
 * Tells a PrintJobAttributeListener which of a job's attributes were updated. The source is the job.
 */
public class PrintJobAttributeEvent extends PrintEvent {

	private static final long serialVersionUID = -6534469883874742101L;

	private final Set<PrintJobAttribute> attributes;

	public PrintJobAttributeEvent(Object job, Set<? extends PrintJobAttribute> attributes) {
		super(job);
		this.attributes = Collections.unmodifiableSet(new HashSet<PrintJobAttribute>(attributes));
	}

	public Set<PrintJobAttribute> getAttributes() {
		return attributes;
	}
}
