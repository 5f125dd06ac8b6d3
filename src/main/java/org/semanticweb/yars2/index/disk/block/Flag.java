package org.semanticweb.yars2.index.disk.block;

/**
 * A header flag of a node block file: true, false, or never set.
 */
public enum Flag {
	UNSET, FALSE, TRUE;

	/**
	 * An unset flag counts as false.
	 */
	public boolean toBoolean() {
		return this == TRUE;
	}

	public static Flag of(boolean b) {
		return b ? TRUE : FALSE;
	}
}
