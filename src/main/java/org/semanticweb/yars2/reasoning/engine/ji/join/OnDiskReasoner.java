package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;
import org.semanticweb.yars2.sort.MergeSortIterator;
import org.semanticweb.yars2.sort.SortIterator;

/**
 * A join rule evaluated on disk. Statements handed to addStatement are collected, unsorted, in
 * a batch; each performReasoning call first merges the batch into the sorted join index, whose
 * context (a JoinIndexContext) tells which round each line came in.
 */
public abstract class OnDiskReasoner {
	private static final String INPUT_PREFIX = "input";
	
	protected String _dir;
	protected String _contextStr;
	protected int _round = 0;
	protected int _added = 0, _addedRound = 0;
	protected boolean _hasChanged = false;
	protected NodeBlockOutputStream _current_input;
	protected String _last_index = null;
	
	private MRUDistinct _distinct = new MRUDistinct();
	
	protected OnDiskReasoner(String dir, int rule) throws IOException {
		new File(dir).mkdirs();
		_dir = dir;
		_contextStr = Reasoner.PRIMITIVES_CONTEXT[rule].toString();
		_current_input = new NodeBlockOutputStream(_dir+INPUT_PREFIX+_round+".nqx");
	}
	
	protected boolean unique(Node[] q){
		return _distinct.checkUnique(q);
	}
	
	public void addStatement(Node[] q) throws IOException {
		if (!unique(q))
			return;
		_added++;
		_addedRound++;
		_hasChanged = true;
		Node[] quad = {q[0], q[1], q[2], new JoinIndexContext(_contextStr, _round)};
		_current_input.write(quad);
	}
	
	public abstract Iterator<Node[]> performReasoning(NodeBlockInputStream sai) throws IOException, ParseException;
	
	protected Iterator<Node[]> prepareIndex(NodeBlockInputStream sai) throws IOException, ParseException {
		return prepareIndex(sai, null);
	}
	
	/**
	 * Sorts the batch into the index. With a sameAs index, position 0 of every line is rewritten
	 * to its pivot and a rewritten line counts as new input (round _round-1, iteration 0, its
	 * order kept). Repeats of a line in the same order are dropped, the oldest is kept. The result
	 * is written to reason&lt;round&gt;.idx, a new batch is opened and a scan of the index returned.
	 */
	protected Iterator<Node[]> prepareIndex(NodeBlockInputStream sai, JoinIndexContext inv) throws IOException, ParseException {
		_current_input.close();
		Iterator<Node[]> in = new SortIterator(new QuadStringScanIterator(new NodeBlockInputStream(_current_input.toString()), true));
		if (_last_index != null)
			in = new MergeSortIterator(in, new QuadStringScanIterator(new NodeBlockInputStream(_last_index), true));
		
		if (sai != null){
			HashMap<Node,Node> pivots = new HashMap<Node,Node>();
			QuadStringScanIterator sa = new QuadStringScanIterator(sai);
			while (sa.hasNext()){
				Node[] l = sa.next();
				pivots.put(l[0], l[2]);
			}
			String rw = _dir+"reason"+_round+"_rw.nqx";
			NodeBlockOutputStream nbos = new NodeBlockOutputStream(rw);
			while (in.hasNext()){
				Node[] l = in.next();
				Node p = pivots.get(l[0]);
				if (p != null){
					l[0] = p;
					JoinIndexContext jic = JoinIndexContext.parse((Resource)l[3]);
					l[3] = new JoinIndexContext(jic.getRoot(), _round-1, 0, jic.getOrder());
				}
				nbos.write(l);
			}
			nbos.close();
			in = new SortIterator(new QuadStringScanIterator(new NodeBlockInputStream(rw), true));
		}
		
		String index = _dir+"reason"+_round+".idx";
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(index);
		nbos.setSorted(true);
		Node[] last = null;
		HashSet<String> orders = null;
		while (in.hasNext()){
			Node[] l = in.next();
			if (last == null || !NodeComparator.NC_VAR.equals(last, new Node[]{l[0], l[1], l[2]})){
				last = new Node[]{l[0], l[1], l[2]};
				orders = new HashSet<String>();
			}
			JoinIndexContext jic = JoinIndexContext.parse((Resource)l[3]);
			if (orders.add(jic == null ? l[3].toString() : Arrays.toString(jic.getOrder())))
				nbos.write(l);
		}
		nbos.close();
		_last_index = index;
		
		_current_input = new NodeBlockOutputStream(_dir+INPUT_PREFIX+_round+".nqx");
		return new QuadStringScanIterator(new NodeBlockInputStream(index), true);
	}
	
	protected TreeSet<Node> removeOld(TreeSet<Node> newer, TreeSet<Node> old){
		newer.removeAll(old);
		return newer;
	}
	
	protected Hashtable<Node,TreeSet<Node>> removeOld(Hashtable<Node,TreeSet<Node>> newer, Hashtable<Node,TreeSet<Node>> old){
		Hashtable<Node,TreeSet<Node>> result = new Hashtable<Node,TreeSet<Node>>();
		for (Map.Entry<Node,TreeSet<Node>> e : newer.entrySet()){
			TreeSet<Node> o = old.get(e.getKey());
			TreeSet<Node> n = o == null ? e.getValue() : removeOld(e.getValue(), o);
			if (n.size() > 0)
				result.put(e.getKey(), n);
		}
		return result;
	}
	
	public boolean hasChanged(){
		return _hasChanged;
	}
	
	public void resetHasChangedFlag(){
		_hasChanged = false;
	}
	
	public void close() throws IOException {
		_current_input.close();
	}
	
	public String getLastIndex(){
		return _last_index;
	}
	
	public String getDir(){
		return _dir;
	}
	
	public int getRound(){
		return _round;
	}
	
	public int getAdded(){
		return _added;
	}
	
	public int getAddedRound(){
		return _addedRound;
	}
}
