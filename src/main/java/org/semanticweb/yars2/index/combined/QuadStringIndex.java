/*
 * Pairs a disk index with two in-memory sets ordered by NodeComparator.NC. add and remove move a
 * statement from one set to the other, so the later call decides. Each lookup wraps the disk
 * iterator in a DeltaIterator. It skips disk statements found in _removed and merges in the added
 * statements inside the same key and bounds, both sides staying in NC order.
 */
package org.semanticweb.yars2.index.combined;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.index.NodeArrayIterator;
import org.semanticweb.yars2.index.QuadStringIndexInterface;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.lookup.SparseIndex;

/**
 * A disk index combined with the statements added and removed since it was loaded, held in
 * memory; lookups merge both in index order.
 */
public class QuadStringIndex implements QuadStringIndexInterface {
	private org.semanticweb.yars2.index.disk.QuadStringIndex _disk;
	private TreeSet<Node[]> _added = new TreeSet<Node[]>(NodeComparator.NC);
	private TreeSet<Node[]> _removed = new TreeSet<Node[]>(NodeComparator.NC);

	public QuadStringIndex(NodeBlockInputStream idx, InputStream spi) throws IOException {
		_disk = new org.semanticweb.yars2.index.disk.QuadStringIndex(idx, new SparseIndex(spi));
		// The sparse index stream is closed once SparseIndex has been built from it, while idx
		// stays with the disk index for lookups.
		spi.close();
	}

	public NodeArrayIterator getRangeIterator(Node[] key, Node[] start, boolean sinc, Node[] end, boolean einc, Variable[] mask) throws IOException {
		return new DeltaIterator(_disk.getRangeIterator(key, start, sinc, end, einc, mask), key, start, sinc, end, einc);
	}

	/**
	 * add, remove, added and removed share one lock, so lookups never walk the sets while they
	 * change.
	 */
	public synchronized void add(Node[] stmt) {
		_removed.remove(stmt);
		_added.add(stmt);
	}

	public synchronized void remove(Node[] stmt) {
		_added.remove(stmt);
		_removed.add(stmt);
	}

	/**
	 * This is a linear scan over all added statements. A null start or end counts as unbounded (cs
	 * 1, ce -1), and sinc or einc decide whether a statement equal to a bound is kept. The
	 * returned list is a snapshot that later adds do not change.
	 */
	private synchronized ArrayList<Node[]> added(Node[] key, Node[] start, boolean sinc, Node[] end, boolean einc) {
		ArrayList<Node[]> l = new ArrayList<Node[]>();
		for (Node[] s : _added) {
			int cs = start == null ? 1 : NodeComparator.NC_VAR.compare(s, start);
			int ce = end == null ? -1 : NodeComparator.NC_VAR.compare(s, end);
			if (NodeComparator.NC_VAR.compare(key, s) == 0 && (cs > 0 || (cs == 0 && sinc)) && (ce < 0 || (ce == 0 && einc)))
				l.add(s);
		}
		return l;
	}

	private synchronized boolean removed(Node[] s) {
		return _removed.contains(s);
	}

	/**
	 * Merges the disk matches, less the removed statements, with the matching added ones.
	 */
	private class DeltaIterator implements NodeArrayIterator {
		private NodeArrayIterator _d;
		private Node[] _key, _start, _end;
		private boolean _sinc, _einc;
		private ArrayList<Node[]> _add = new ArrayList<Node[]>();
		private int _a;
		private Node[] _dnext, _next;

		DeltaIterator(NodeArrayIterator d, Node[] key, Node[] start, boolean sinc, Node[] end, boolean einc) {
			_d = d;
			_key = key;
			_start = start;
			_sinc = sinc;
			_end = end;
			_einc = einc;
			// With join variables the disk iterator needs reset values first, so the merge only
			// starts on reset.
			if (d.getJoinVars().length == 0)
				restart();
		}

		private void restart() {
			_add = added(_key, _start, _sinc, _end, _einc);
			_a = 0;
			_dnext = nextDisk();
			_next = advance();
		}

		private Node[] nextDisk() {
			while (_d.hasNext()) {
				Node[] s = _d.next();
				if (!removed(s))
					return s;
			}
			return null;
		}

		private Node[] advance() {
			Node[] a = _a < _add.size() ? _add.get(_a) : null;
			if (a == null && _dnext == null)
				return null;
			// c < 0 emits the disk statement, c > 0 the added one, and c == 0 emits the disk copy
			// while skipping the equal added one. For example, disk [a,c] with added [b,c] gives
			// a, b, c.
			int c = a == null ? -1 : _dnext == null ? 1 : NodeComparator.NC.compare(_dnext, a);
			Node[] r;
			if (c <= 0) {
				r = _dnext;
				_dnext = nextDisk();
			} else
				r = a;
			if (c >= 0)
				_a++;
			return r;
		}

		public boolean reset(Node[] joinVals) throws IOException {
			_d.reset(joinVals);
			restart();
			return hasNext();
		}

		public boolean reset() throws IOException {
			_d.reset();
			restart();
			return hasNext();
		}

		public Variable[] getJoinVars() {
			return _d.getJoinVars();
		}

		public Variable[] getMask() {
			return _d.getMask();
		}

		public Node[] getKey() {
			return _d.getKey();
		}

		public boolean hasNext() {
			return _next != null;
		}

		public Node[] next() {
			if (_next == null)
				throw new NoSuchElementException();
			Node[] r = _next;
			_next = advance();
			return r;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
