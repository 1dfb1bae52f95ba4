/*
 * Callback interface that receives print job attribute update events.
 */
package com.dallevel.print.event;

public interface PrintJobAttributeListener {

	public void attributeUpdate(PrintJobAttributeEvent event);
}
