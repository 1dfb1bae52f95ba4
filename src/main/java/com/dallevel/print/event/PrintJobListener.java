/*
 * Callback interface for print job progress, with a separate method for each job outcome or
 * notice, and each method receives the job event.
 */
package com.dallevel.print.event;

public interface PrintJobListener {

	public void printDataTransferCompleted(PrintJobEvent event);

	public void printJobCanceled(PrintJobEvent event);

	public void printJobCompleted(PrintJobEvent event);

	public void printJobFailed(PrintJobEvent event);

	public void printJobNoMoreEvents(PrintJobEvent event);

	public void printJobRequiresAttention(PrintJobEvent event);
}
