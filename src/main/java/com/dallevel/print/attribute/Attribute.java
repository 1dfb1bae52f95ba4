package com.dallevel.print.attribute;

import java.io.Serializable;

/**
 * A printing attribute: its category (the class that groups equal-kind attributes) and its IPP name.
 */
public interface Attribute extends Serializable {

	public Class<? extends Attribute> getCategory();

	public String getName();
}
