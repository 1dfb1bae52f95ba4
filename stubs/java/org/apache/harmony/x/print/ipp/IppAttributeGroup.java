/*
 * Small replacement for org.apache.harmony.x.print.ipp.IppAttributeGroup (Apache Harmony's IPP
 * client), which no registry serves: one IPP attribute group (operation, job, printer, ...), the
 * attributes it holds in order, as the app's PrintUtils reads them.
 */
package org.apache.harmony.x.print.ipp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

public class IppAttributeGroup extends Vector<IppAttribute> {

	private static final long serialVersionUID = 2403117394629281733L;

	public static final int TAG_OPERATION_ATTRIBUTES = 1;
	public static final int TAG_JOB_ATTRIBUTES = 2;
	public static final int TAG_END_OF_ATTRIBUTES = 3;
	public static final int TAG_PRINTER_ATTRIBUTES = 4;
	public static final int TAG_UNSUPPORTED_ATTRIBUTES = 5;

	private final int tag;

	public IppAttributeGroup(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * The index of the attribute with the given name, or -1 when the group has none.
	 */
	public int findAttribute(String name) {
		byte[] wanted = name.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < size(); i++) {
			if (Arrays.equals(get(i).getName(), wanted))
				return i;
		}
		return -1;
	}

	/**
	 * Adds the attribute, or replaces the one of the same name.
	 */
	public void setAttribute(IppAttribute attribute) {
		int index = findAttribute(new String(attribute.getName(), StandardCharsets.UTF_8));
		if (index >= 0)
			set(index, attribute);
		else
			add(attribute);
	}

	void write(DataOutputStream out) throws IOException {
		out.writeByte(tag);
		for (IppAttribute attribute : this)
			attribute.write(out);
	}
}
