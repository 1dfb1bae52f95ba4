package com.dallevel.tcpip;

import java.util.Arrays;

/**
 * A growing byte buffer for PTP/IP packets. Numbers are little-endian. Writes append at the end;
 * reads take bytes from a separate read position that starts at the beginning.
 */
public class DataBuffer {
    private byte[] data;
    private int size;
    private int readPos;

    public DataBuffer() {
        data = new byte[64];
    }

    public DataBuffer(byte[] data) {
        this.data = data;
        this.size = data.length;
    }

    public void writeUInt16(int value) {
        ensure(2);
        data[size++] = (byte) value;
        data[size++] = (byte) (value >> 8);
    }

    public void writeUInt32(long value) {
        writeUInt16((int) value);
        writeUInt16((int) (value >> 16));
    }

    public void writeUInt64(long value) {
        writeUInt32(value);
        writeUInt32(value >>> 32);
    }

    public void writeObject(byte[] bytes) {
        writeObject(bytes, bytes.length);
    }

    public void writeObject(byte[] bytes, int length) {
        ensure(length);
        System.arraycopy(bytes, 0, data, size, length);
        size += length;
    }

    /**
     * UTF-16LE characters followed by a 16-bit null, with no length in front (the PTP/IP form).
     */
    public void writeUtf16String(String value) {
        for (int i = 0; i < value.length(); i++) {
            writeUInt16(value.charAt(i));
        }
        writeUInt16(0);
    }

    public int readUInt16() {
        int value = (data[readPos] & 0xFF) | (data[readPos + 1] & 0xFF) << 8;
        readPos += 2;
        return value;
    }

    public long readUInt32() {
        return readUInt16() | (long) readUInt16() << 16;
    }

    public long readUInt64() {
        return readUInt32() | readUInt32() << 32;
    }

    /**
     * Reads UTF-16LE characters up to a 16-bit null or the end of the data.
     */
    public String readUtf16String() {
        StringBuilder sb = new StringBuilder();
        while (readPos + 1 < size) {
            int c = readUInt16();
            if (c == 0) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Everything not read yet.
     */
    public byte[] readObject() {
        return readObject(size - readPos);
    }

    public byte[] readObject(int length) {
        byte[] bytes = Arrays.copyOfRange(data, readPos, readPos + length);
        readPos += length;
        return bytes;
    }

    public int available() {
        return size - readPos;
    }

    public int size() {
        return size;
    }

    public byte[] getData() {
        return Arrays.copyOf(data, size);
    }

    private void ensure(int length) {
        if (size + length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + length));
        }
    }
}
