package org.semanticweb.yars2.index.disk.lookup;

import java.io.Serializable;

import org.semanticweb.yars.nx.Node;

/**
 * Entry of a sparse index: the first statement of a block and the file offset of that block.
 */
public class KeyPosition implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Node[] _marker;
	private long _pos;
	
	public KeyPosition(Node[] marker, long pos) {
		_marker = marker;
		_pos = pos;
	}
	
	public Node[] getMarker() {
		return _marker;
	}
	
	public long getPosition() {
		return _pos;
	}
}
