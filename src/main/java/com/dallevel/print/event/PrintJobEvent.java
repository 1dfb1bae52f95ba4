package com.dallevel.print.event;

/**
 * A change in a print job's state; the reason is one of the constants below, one for each
 * PrintJobListener callback. The source is the job.
 */
public class PrintJobEvent extends PrintEvent {

	private static final long serialVersionUID = -1711656903622072997L;

	public static final int JOB_CANCELED = 101;

	public static final int JOB_COMPLETE = 102;

	public static final int JOB_FAILED = 103;

	public static final int REQUIRES_ATTENTION = 104;

	public static final int NO_MORE_EVENTS = 105;

	public static final int DATA_TRANSFER_COMPLETE = 106;

	private final int reason;

	public PrintJobEvent(Object job, int reason) {
		super(job);
		this.reason = reason;
	}

	public int getPrintEventType() {
		return reason;
	}
}
