/*
 * Small replacement for org.apache.harmony.x.print.ipp.IppAttributeGroupSet (Apache Harmony's IPP
 * client), which no registry serves: the attribute groups of one IPP message, keyed by group tag
 * (4 = printer attributes) with every group of that tag in order, as the app's PrintUtils reads
 * and fills them.
 */
package org.apache.harmony.x.print.ipp;

import java.util.Hashtable;
import java.util.Vector;

public class IppAttributeGroupSet extends Hashtable<Integer, Vector<IppAttributeGroup>> {

	private static final long serialVersionUID = -7395720425196254402L;

	/**
	 * Sets a job template attribute (copies, media, ...), which a Print-Job request sends in its
	 * job attributes group; the value tag is chosen from the value's type (see IppAttribute.of).
	 */
	public void setAttribute(String name, Object value) {
		getGroup(IppAttributeGroup.TAG_JOB_ATTRIBUTES).setAttribute(IppAttribute.of(name, value));
	}

	/**
	 * The first group with the given tag, added when the set has none.
	 */
	IppAttributeGroup getGroup(int tag) {
		Vector<IppAttributeGroup> groups = get(Integer.valueOf(tag));
		if (groups == null || groups.isEmpty())
			return addGroup(new IppAttributeGroup(tag));
		return groups.get(0);
	}

	IppAttributeGroup addGroup(IppAttributeGroup group) {
		Vector<IppAttributeGroup> groups = get(Integer.valueOf(group.getTag()));
		if (groups == null) {
			groups = new Vector<IppAttributeGroup>();
			put(Integer.valueOf(group.getTag()), groups);
		}
		groups.add(group);
		return group;
	}
}
