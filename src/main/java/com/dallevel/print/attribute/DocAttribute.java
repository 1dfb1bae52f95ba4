package com.dallevel.print.attribute;

/**
 * Marks an attribute that may be given for a single document.
 */
public interface DocAttribute extends Attribute {
}
