package com.dallevel.print.attribute;

/**
 * Marks an attribute that may describe a print job.
 */
public interface PrintJobAttribute extends Attribute {
}
