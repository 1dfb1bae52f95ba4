package com.dallevel.print.attribute;

/**
 * Marks an attribute that may be asked for when a job is submitted.
 */
public interface PrintRequestAttribute extends Attribute {
}
