/*
 * Callback interface that receives print service attribute update events.
 */
package com.dallevel.print.event;

public interface PrintServiceAttributeListener {

	public void attributeUpdate(PrintServiceAttributeEvent event);
}
