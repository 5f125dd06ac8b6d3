package org.semanticweb.yars2.index;

/**
 * Thrown when no index order can answer a quad pattern.
 */
public class UnsupportedIndexException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedIndexException(String msg) {
		super(msg);
	}
}
