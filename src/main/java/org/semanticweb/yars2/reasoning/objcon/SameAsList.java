/*
 * Groups nodes declared the same into equivalence rows and picks one representative node per row.
 * Rows are built by addSameAsPair, addSameAsList or load; counts come from incrementCount or
 * loadCount; pickNewConsoldiatedURIs then fills newSubjects, which getNewURI, getNewUri and
 * pivotStats read. rows and newSubjects share indices, and inverted maps each grouped node to its
 * row index, so merged rows are nulled, never removed.
 */
package org.semanticweb.yars2.reasoning.objcon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.NqParser;

public class SameAsList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each non-null entry is one equivalence group; a slot emptied by a merge becomes null so the
	 * indices stored in inverted stay valid.
	 */
	private Vector<TreeSet<Node>> rows;

	private Hashtable<Node, Integer> inverted;

	/**
	 * Created lazily by incrementCount or loadCount; printCount and pickNewConsoldiatedURIs need
	 * it to exist.
	 */
	private Hashtable<Node, Integer> count = null;
	
	/**
	 * Representative per row at the same index as rows, null for null rows.
	 */
	private Node[] newSubjects;
	
	/**
	 * Never reset, so each rowDist call adds the current row sizes on top of earlier ones.
	 */
	private Count<Integer> _rowdist = new Count<Integer>();

	public SameAsList() {
		rows = new Vector<TreeSet<Node>>();
		inverted = new Hashtable<Node, Integer>();
	}

	public Iterator<TreeSet<Node>> iterator() {
		return rows.iterator();
	}

	/**
	 * Keeps only statements whose predicate's N3 form is owl:sameAs and merges their subject and
	 * object.
	 */
	public void load(BufferedReader br) throws IOException {
		NqParser nq = new NqParser(br, false);

		Node[] line;

		while (nq.hasNext()) {
			line = nq.next();

			if (line == null) {
				continue;
			}
			if (!line[1].toN3().equals("<http://www.w3.org/2002/07/owl#sameAs>")) {
				continue;
			}
			addSameAsPair(line[0], line[2]);

		}
	}

	/**
	 * Returns {blank-node representatives, members of their rows, other representatives, members
	 * of theirs}; e.g. rows {a,_:b} and {_:c,_:d} with representatives a and _:c give {1,2,1,2}.
	 */
	public int[] pivotStats() {
		int[] ans = new int[4];

		ans[0] = 0;
		ans[1] = 0;
		ans[2] = 0;
		ans[3] = 0;

		Iterator<TreeSet<Node>> r = rows.iterator();

		TreeSet<Node> row;

		int rs;
		for (Node n : newSubjects) {
			rs = 0;
			if (r.hasNext()) {
				row = r.next();
				// A null row has a null representative too, and both are skipped uncounted.
				if (row == null) {
					continue;
				}
				rs = row.size();
			}
			else {
				System.err.println("Fewer pivots than rows!!!");
			}
			if (n instanceof BNode) {
				ans[0]++;
				ans[1] += rs;
			} else {
				ans[2]++;
				ans[3] += rs;
			}			
		}
		return ans;
	}
	
	/**
	 * Sums values per node, so several count files add up; each value must parse as an int or a
	 * NumberFormatException ends the load.
	 */
	public void loadCount(BufferedReader br) throws IOException {

		if (count == null) {
			count = new Hashtable<Node, Integer>();
		}

		NqParser nq = new NqParser(br, false);

		Node[] line;

		while (nq.hasNext()) {
			line = nq.next();

			if (line == null) {
				continue;
			}
			if (!line[1].toN3().equals(
					"<http://sw.deri.org/2006/10/objcon/count>")) {
				continue;
			}
			Integer cnt = count.get(line[0]);

			if (cnt == null) {
				count.put(line[0], new Integer(line[2].toString()));
			} else {
				int value = Integer.parseInt(line[2].toString());
				int total = cnt.intValue() + value;
				count.put(line[0], new Integer(total));
			}
		}
		System.err.println("Loaded " + count.size() + " for nodes in same as list "
				+ inverted.size());

	}

	/**
	 * Nodes in different rows merge the smaller row into the larger (on a tie the second into the
	 * first) and null the emptied slot; nodes in the same row change nothing; one known node pulls
	 * the other into its row; two unknown nodes open a new row. E.g. rows [{a,b},{c,d,e}] and pair
	 * (a,c) move a and b into row 1 and null row 0.
	 */
	public void addSameAsPair(Node a, Node b) {
		Integer index1 = inverted.get(a);
		Integer index2 = inverted.get(b);
		if (index1 != null && index2 != null && !index1.equals(index2)) {
			int i1 = index1;
			int i2 = index2;
			// Both in dataset merge the resources;
			TreeSet<Node> ts1 = rows.get(i1), ts2 = rows.get(i2);

			if (ts2.size() > ts1.size()) {
				Integer newIndex = index2;
				Iterator<Node> iter = ts1.iterator();
				Node n;
				while (iter.hasNext()) {
					n = iter.next();
					ts2.add(n);
					inverted.remove(n);
					inverted.put(n, newIndex);
				}
				rows.set(i1, null);
			} else {
				Integer newIndex = index1;
				Iterator<Node> iter = ts2.iterator();
				Node n;
				while (iter.hasNext()) {
					n = iter.next();
					ts1.add(n);
					inverted.remove(n);
					inverted.put(n, newIndex);
				}
				rows.set(i2, null);
			}
		} else {
			if (index1 == null || index2 == null) {
				// Found one in the data store so add another
				if (index1 != null) {
					TreeSet<Node> ts = rows.get(index1);
					ts.add(b);
					inverted.put(b, index1);
				} else if (index2 != null) {
					TreeSet<Node> ts = rows.get(index2);
					ts.add(a);
					inverted.put(a, index2);
				} else {
					int size = rows.size();
					TreeSet<Node> ts = new TreeSet<Node>();
					ts.add(a);
					ts.add(b);
					inverted.put(a, new Integer(size));
					inverted.put(b, new Integer(size));
					rows.add(ts);
				}
			}
		}

	}

	/**
	 * Pairs every member with the first one, so the whole set ends up in a single row; sets under
	 * two members are ignored.
	 */
	public void addSameAsList(TreeSet<Node> sameAs) {
		if (sameAs.size() < 2) {
			return;
		}
		Iterator<Node> iter = sameAs.iterator();
		Node first = iter.next();
		Node next;
		while (iter.hasNext()) {
			next = iter.next();
			addSameAsPair(first, next);
		}
	}

	/**
	 * Returns the live row, or null for a node in no group.
	 */
	public TreeSet<Node> getEquivalents(Node n) {
		Integer index = inverted.get(n);
		if (index == null) {			
			return null;
		}
		return rows.get(index);
	}

	/**
	 * For each row, writes one sameAs quad from its first member in set order to each other
	 * member; single-member rows write nothing, and the writer is not flushed.
	 */
	public void print(PrintWriter pw) {
		Iterator<TreeSet<Node>> iter = rows.iterator();
		TreeSet<Node> row;
		Iterator<Node> rowIter;
		Node first = null;
		Node pred = new Resource("http://www.w3.org/2002/07/owl#sameAs");
		Node con = new Resource("http://sw.deri.org/2006/10/objcon/");
		
		while (iter.hasNext()) {
			row = iter.next();

			if (row == null) {
				continue;
			}

			rowIter = row.iterator();

			if (rowIter.hasNext()) {
				first = rowIter.next();
			}
			while (rowIter.hasNext() && first != null) {
				pw.println(first.toN3() + " " 
						+ pred.toN3() + " "
						+ rowIter.next().toN3() + " " + con.toN3()+ " .");
			}
		}
	}

	/**
	 * Writes one count quad per node with its count as a literal, then flushes; count must already
	 * exist.
	 */
	public void printCount(PrintWriter pw) {
		Enumeration<Node> keys = count.keys();
		Enumeration<Integer> elements = count.elements();

		Node pred = new Resource("http://sw.deri.org/2006/10/objcon/count");
		Node con = new Resource("http://sw.deri.org/2006/10/objcon/");

		while (keys.hasMoreElements() && elements.hasMoreElements()) {
			pw.println(keys.nextElement().toN3() + " " 
					+ pred.toN3() + " "
					+ new Literal(elements.nextElement().toString()).toN3()
					+ " " + con.toN3() + " .");
		}
		pw.flush();

	}
	
	
	/**
	 * Walks each row in set order starting from its first node: a Resource always displaces a
	 * BNode, a BNode never displaces a Resource, and otherwise the later node wins when its count
	 * is at least the best so far. Missing counts count as 0. E.g. _:x(5), <a>(1), <b>(1) gives
	 * <a> over the blank node, then <b> on the tie.
	 */
	public void pickNewConsoldiatedURIs(){
		Iterator<TreeSet<Node>> iter = rows.iterator();
		Iterator<Node> iter2;
		TreeSet<Node> ts;

		int i = 0, maxdata, data;
		Node newsub, n;
		// Sized to all rows, null slots included, so index i lines up with rows.
		newSubjects = new Node[rows.size()];
		Integer c; 
		while (iter.hasNext()) {
			ts = iter.next();
			if (ts == null || ts.size() == 0) {
				newSubjects[i] = null;
				i++;
				continue;
			}
			iter2 = ts.iterator();

			newsub = iter2.next();
			c = count.get(newsub);
			maxdata = 0;
			if (c != null) {
				maxdata = count.get(newsub);
			} else {
				System.err.println("No count entry for " + newsub.toString());
			}

			while (iter2.hasNext()) {
				n = iter2.next();

				c = count.get(n);
				data = 0;
				if (c != null) {
					data = c;
				} else {
					System.err.println("No count entry for " + n.toString());
				}
				if (n instanceof Resource && newsub instanceof BNode) {
					newsub = n;
					maxdata = data;
				} else if (!(n instanceof BNode && newsub instanceof Resource)) {
					if (data >= maxdata) {
						newsub = n;
						maxdata = data;
					}
				}
			}
			newSubjects[i] = newsub;
			i++;
		}
	}

	
	/**
	 * Ungrouped nodes come back unchanged; needs pickNewConsoldiatedURIs to have run with no row
	 * added since, or the lookup fails.
	 */
	public Node getNewURI(Node subject) {
		Integer row = inverted.get(subject);
		if (row == null) {
			return subject;
		}
		return newSubjects[row];
	}
	
	public Node getNewUri(int index) {
		return newSubjects[index];
	}
	
	/**
	 * Only grouped nodes are counted; others return false and leave the map untouched.
	 */
	public boolean incrementCount(Node uri) {
		if (count == null) {
			count = new Hashtable<Node, Integer>();
		}

		if (inverted.get(uri) == null) {
			return false;
		}
		Integer cnt = count.get(uri);

		if (cnt == null) {
			count.put(uri, new Integer(1));
		} else {
			count.put(uri, new Integer(cnt.intValue() + 1));
		}
		return true;

	}

	/**
	 * Counts grouped nodes, not rows.
	 */
	public int size() {
		return inverted.size();
	}

	/**
	 * Returns {nodes, rows} over rows with at least two members and warns when the node total
	 * differs from the number of mapped nodes.
	 */
	public int[] stats() {
		Iterator<TreeSet<Node>> iter = this.rows.iterator();
		TreeSet<Node> row;
		int nodes = 0, rows = 0;
		while (iter.hasNext()) {
			row = iter.next();

			if (row == null || row.size() <= 1) {
				continue;
			}

			rows++;
			nodes += row.size();
		}

		int[] result = new int[2];
		result[0] = nodes;
		result[1] = rows;

		if (nodes != inverted.size()) {
			System.err
					.println("Problem?? " + nodes + " " + inverted.size()
							+ " not same size for same as list??");
		}
		return result;
	}

	public Count<Integer> rowDist() {
		Iterator<TreeSet<Node>> iter = this.rows.iterator();
		TreeSet<Node> row;
		int nodes = 0, rows = 0;
		while (iter.hasNext()) {
			row = iter.next();

			if (row == null || row.size() <= 1) {
				continue;
			}

			rows++;
			nodes += row.size();
			_rowdist.add(row.size());
		}
		return _rowdist;
	}
	
	
	
	/**
	 * Tallies how often each key is added.
	 */
	public class Count<T> {

		Hashtable<T, Integer> _ht;

		public Count() {
			_ht = new Hashtable<T, Integer>();
		}

		public void add(T id) {
			if (_ht.containsKey(id)) {
				Integer i = _ht.get(id);
				_ht.put(id, new Integer(i.intValue() + 1));
			} else {
				_ht.put(id, new Integer(1));
			}
		}

		/**
		 * Prints key and count tab-separated, highest count first; keys must be Comparable for
		 * ties.
		 */
		public void printStats() {
			Iterator<Map.Entry<T, Integer>> it = _ht.entrySet().iterator();
			Map.Entry<T, Integer> e;
			TreeSet<Map.Entry<T, Integer>> ts = new TreeSet<Map.Entry<T, Integer>>(
					new OccuranceComparator());
			while (it.hasNext()) {
				e = it.next();
				ts.add(e);
			}

			for (Map.Entry<T, Integer> e1 : ts) {
				System.out.println(e1.getKey() + "\t" + e1.getValue());
			}
		}

		public int totalCount() {
			Enumeration<Integer> els = _ht.elements();
			int total = 0;
			while (els.hasMoreElements()) {
				total += els.nextElement();
			}
			return total;
		}

		public String toString() {
			StringBuffer s = new StringBuffer();
			Iterator<Map.Entry<T, Integer>> it = _ht.entrySet().iterator();
			Map.Entry<T, Integer> e;
			while (it.hasNext()) {
				e = it.next();
				s.append(e.getKey() + "\t" + e.getValue() + "\n");
			}
			return s.toString();
		}

		public int size() {
			return _ht.size();
		}

	}

	/**
	 * Orders map entries by count, descending, then by key's natural order.
	 */
	public class OccuranceComparator<T extends Comparable<? super T>> implements
			Comparator<Map.Entry<T, Integer>> {

		public int compare(Map.Entry<T, Integer> m1, Map.Entry<T, Integer> m2) {

			int count1 = m1.getValue();
			int count2 = m2.getValue();
			// Reversed subtraction: counts 3 and 1 give -2, so the 3 sorts first.
			int diff = count2 - count1;
			if (diff != 0) {
				return diff;
			}
			T n1 = m1.getKey();
			T n2 = m2.getKey();

			return n1.compareTo(n2);
		}
	}
}
