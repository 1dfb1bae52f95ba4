package com.dallevel.usb.ptp;

import com.dallevel.usb.ptp.commands.Command;

/**
 * Carries PTP containers to and from a camera, over USB bulk transfers or PTP/IP.
 */
public interface PtpConnection {
    int getVendorId();

    int getProductId();

    void close();

    int getMaxPacketInSize();

    int getMaxPacketOutSize();

    /**
     * Sends a command container of length bytes and, when data is not null, the data container
     * that follows it. Returns the bytes sent, or 0 or less on failure.
     */
    int bulkTransferOut(byte[] buffer, int length, byte[] data, int dataLength, int timeout);

    int bulkTransferIn(byte[] buffer, int length, int timeout);

    /**
     * Hands every container the camera answers to command.receivedRead, until the response.
     */
    void readResponse(Command command) throws Exception;

    void requestWait();
}
