package com.dallevel.print.event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.dallevel.print.attribute.Attribute;

/**
 * Tells a PrintServiceAttributeListener which of a print service's attributes were updated. The
 * source is the service.
 */
public class PrintServiceAttributeEvent extends PrintEvent {

	private static final long serialVersionUID = 1780932064003452154L;

	private final Set<Attribute> attributes;

	public PrintServiceAttributeEvent(Object service, Set<? extends Attribute> attributes) {
		super(service);
		this.attributes = Collections.unmodifiableSet(new HashSet<Attribute>(attributes));
	}

	public Set<Attribute> getAttributes() {
		return attributes;
	}
}
