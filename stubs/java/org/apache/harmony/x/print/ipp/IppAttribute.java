/*
 * Small replacement for org.apache.harmony.x.print.ipp.IppAttribute (Apache Harmony's IPP client),
 * which no registry serves: one IPP/1.1 attribute (RFC 8010), its name and its values, as the app's
 * PrintUtils reads and writes them.
 */
package org.apache.harmony.x.print.ipp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class IppAttribute {

	public static final int TAG_INTEGER = 0x21;
	public static final int TAG_BOOLEAN = 0x22;
	public static final int TAG_ENUM = 0x23;
	public static final int TAG_RESOLUTION = 0x32;
	public static final int TAG_RANGEOFINTEGER = 0x33;
	public static final int TAG_TEXTWITHOUTLANGUAGE = 0x41;
	public static final int TAG_NAMEWITHOUTLANGUAGE = 0x42;
	public static final int TAG_KEYWORD = 0x44;
	public static final int TAG_URI = 0x45;
	public static final int TAG_CHARSET = 0x47;
	public static final int TAG_NATURALLANGUAGE = 0x48;
	public static final int TAG_MIMEMEDIATYPE = 0x49;

	private final int tag;
	private final byte[] name;
	private final Vector<Object> values = new Vector<Object>();

	/**
	 * An attribute whose values all have the given value tag. Values are Integer for integer, enum
	 * and boolean (1 true, 0 false), int[] { lower, upper } for rangeOfInteger, int[] { cross-feed,
	 * feed, units } for resolution (units 3 = dots per inch, 4 = dots per cm), String for the
	 * string types and byte[] for any other type.
	 */
	public IppAttribute(int tag, String name, Object value) {
		this.tag = tag;
		this.name = name.getBytes(StandardCharsets.UTF_8);
		values.add(value);
	}

	/**
	 * An attribute set by the app, its tag chosen from the value's type: Integer is integer,
	 * Boolean is boolean, int[2] is rangeOfInteger, int[3] is resolution, anything else a keyword.
	 */
	static IppAttribute of(String name, Object value) {
		int tag = TAG_KEYWORD;
		if (value instanceof Integer)
			tag = TAG_INTEGER;
		else if (value instanceof Boolean)
			tag = TAG_BOOLEAN;
		else if (value instanceof int[])
			tag = ((int[]) value).length == 2 ? TAG_RANGEOFINTEGER : TAG_RESOLUTION;
		else
			value = value.toString();
		return new IppAttribute(tag, name, value);
	}

	public byte[] getName() {
		return name;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * All the attribute's values (a 1setOf attribute has more than one).
	 */
	public Vector<Object> getValue() {
		return values;
	}

	/**
	 * "attribute <name>" on the first line, then each value on a line of its own.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder("attribute ").append(new String(name, StandardCharsets.UTF_8));
		for (Object value : values)
			result.append('\n').append(format(value));
		return result.toString();
	}

	private static String format(Object value) {
		if (value instanceof int[]) {
			int[] numbers = (int[]) value;
			if (numbers.length == 2)
				return numbers[0] + "-" + numbers[1];
			return numbers[0] + "x" + numbers[1] + (numbers[2] == 4 ? "dpcm" : "dpi");
		}
		if (value instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) value)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		}
		return String.valueOf(value);
	}

	/**
	 * Writes the attribute in IPP's binary form: the first value with the name, each further
	 * value with an empty name.
	 */
	void write(DataOutputStream out) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			out.writeByte(tag);
			byte[] valueName = i == 0 ? name : new byte[0];
			out.writeShort(valueName.length);
			out.write(valueName);
			byte[] value = encode(tag, values.get(i));
			out.writeShort(value.length);
			out.write(value);
		}
	}

	private static byte[] encode(int tag, Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		switch (tag) {
		case TAG_INTEGER:
		case TAG_ENUM:
			out.writeInt(((Number) value).intValue());
			break;
		case TAG_BOOLEAN:
			out.writeByte(value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue());
			break;
		case TAG_RANGEOFINTEGER:
			out.writeInt(((int[]) value)[0]);
			out.writeInt(((int[]) value)[1]);
			break;
		case TAG_RESOLUTION:
			out.writeInt(((int[]) value)[0]);
			out.writeInt(((int[]) value)[1]);
			out.writeByte(((int[]) value)[2]);
			break;
		default:
			out.write(value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads one value of the given tag from its bytes; see the constructor for the types.
	 */
	static Object decode(int tag, byte[] value) {
		switch (tag) {
		case TAG_INTEGER:
		case TAG_ENUM:
			return value.length == 4 ? Integer.valueOf(readInt(value, 0)) : value;
		case TAG_BOOLEAN:
			return value.length == 1 ? Integer.valueOf(value[0]) : value;
		case TAG_RANGEOFINTEGER:
			return value.length == 8 ? new int[] { readInt(value, 0), readInt(value, 4) } : value;
		case TAG_RESOLUTION:
			return value.length == 9 ? new int[] { readInt(value, 0), readInt(value, 4), value[8] } : value;
		default:
			// textWithoutLanguage .. mimeMediaType and memberAttrName are strings
			if (tag >= TAG_TEXTWITHOUTLANGUAGE && tag <= 0x4A)
				return new String(value, StandardCharsets.UTF_8);
			return value;
		}
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}
}
