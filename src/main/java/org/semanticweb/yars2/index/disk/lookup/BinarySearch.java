package org.semanticweb.yars2.index.disk.lookup;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;

/**
 * Binary search of a key (a statement prefix) in a sparse index and in a decoded block,
 * comparing with NodeComparator.NC_VAR on the common prefix.
 */
public class BinarySearch {
	/**
	 * @return Integer.MIN_VALUE for an empty index; i>=0 for the first marker equal to key;
	 * otherwise -(number of markers less than key)
	 */
	public static int binarySearch(Node[] key, SparseIndex sparse) {
		if (sparse.size()==0)
			return Integer.MIN_VALUE;
		int lo = 0, hi = sparse.size();
		while (lo<hi) {
			int mid = (lo+hi)>>>1;
			if (NodeComparator.NC_VAR.compare(sparse._sparse[mid].getMarker(), key)<0)
				lo = mid+1;
			else
				hi = mid;
		}
		if (lo<sparse.size() && NodeComparator.NC_VAR.compare(sparse._sparse[lo].getMarker(), key)==0)
			return lo;
		return -lo;
	}
	
	/**
	 * @param block statements of stmtLen nodes one after the other
	 * @return node offset of the first statement equal to key, otherwise -(offset of the first
	 * greater statement, block.length if none)
	 */
	public static int binarySearch(Node[] key, Node[] block, int stmtLen) {
		int n = block.length/stmtLen;
		Node[] stmt = new Node[stmtLen];
		int lo = 0, hi = n;
		while (lo<hi) {
			int mid = (lo+hi)>>>1;
			System.arraycopy(block, mid*stmtLen, stmt, 0, stmtLen);
			if (NodeComparator.NC_VAR.compare(stmt, key)<0)
				lo = mid+1;
			else
				hi = mid;
		}
		if (lo<n) {
			System.arraycopy(block, lo*stmtLen, stmt, 0, stmtLen);
			if (NodeComparator.NC_VAR.compare(stmt, key)==0)
				return lo*stmtLen;
		}
		return -(lo*stmtLen);
	}
}
