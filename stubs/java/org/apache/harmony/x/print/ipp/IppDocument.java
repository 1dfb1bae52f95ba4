/*
 * Small replacement for org.apache.harmony.x.print.ipp.IppDocument (Apache Harmony's IPP client),
 * which no registry serves: the document a Print-Job request carries, its name, MIME type, data and
 * the job template attributes (such as media) it is to be printed with.
 */
package org.apache.harmony.x.print.ipp;

public class IppDocument {

	private final String name;
	private final String format;
	private final byte[] data;
	private final IppAttributeGroup attributes = new IppAttributeGroup(IppAttributeGroup.TAG_JOB_ATTRIBUTES);

	public IppDocument(String name, String format, byte[] data) {
		this.name = name;
		this.format = format;
		this.data = data;
	}

	/**
	 * Sets a job template attribute for this document; the value tag is chosen from the value's
	 * type (see IppAttribute.of), so a String such as a media name is sent as a keyword.
	 */
	public void setAttribute(String name, Object value) {
		attributes.setAttribute(IppAttribute.of(name, value));
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}

	public byte[] getData() {
		return data;
	}

	IppAttributeGroup getAttributes() {
		return attributes;
	}
}
