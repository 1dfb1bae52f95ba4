package com.dallevel.rest;

/**
 * What PrintFormatter returns: the printable data and its mime type.
 */
public class PrintOutput {

	private byte[] printData;
	private String mimeType;

	public byte[] getPrintData() {
		return printData;
	}

	public void setPrintData(byte[] printData) {
		this.printData = printData;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
