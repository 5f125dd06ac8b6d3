package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;

/**
 * Keeps the owl:sameAs equivalence classes in memory; the pivot of a class is its smallest node.
 * The sameAs index is a sorted block file with one line {member, owl:sameAs, pivot} per member
 * that is not a pivot.
 */
public class SameAsReasoner extends OnDiskReasoner {
	private static final int RULE = Reasoner.RULES.get(OWL.SAMEAS);
	
	private HashMap<Node,Node> _pivot = new HashMap<Node,Node>();
	private HashMap<Node,TreeSet<Node>> _members = new HashMap<Node,TreeSet<Node>>();
	private boolean _written = true;
	private int _indexes = 0;
	
	public SameAsReasoner(String dir) throws IOException {
		super(dir, RULE);
	}
	
	private Node getPivot(Node n){
		Node p = _pivot.get(n);
		return p == null ? n : p;
	}
	
	/**
	 * Merges the classes of subject and object; only a merge sets the changed flag.
	 */
	@Override
	public void addStatement(Node[] q) throws IOException {
		Node a = getPivot(q[0]), b = getPivot(q[2]);
		if (a.equals(b))
			return;
		Node p = a.compareTo(b) < 0 ? a : b;
		Node o = p == a ? b : a;
		TreeSet<Node> ms = _members.remove(o);
		if (ms == null){
			ms = new TreeSet<Node>();
			ms.add(o);
		}
		TreeSet<Node> pms = _members.get(p);
		if (pms == null){
			pms = new TreeSet<Node>();
			pms.add(p);
			_members.put(p, pms);
		}
		for (Node m : ms)
			_pivot.put(m, p);
		pms.addAll(ms);
		_added++;
		_addedRound++;
		_hasChanged = true;
		_written = false;
	}
	
	/**
	 * Returns the current sameAs index, written anew if anything was merged since the last call,
	 * or null while no equivalence is known.
	 */
	public String getSameAsIndex() throws IOException {
		if (_pivot.isEmpty())
			return null;
		if (!_written){
			String index = _dir+"sameas"+(_indexes++)+".idx";
			NodeBlockOutputStream nbos = new NodeBlockOutputStream(index);
			nbos.setSorted(true);
			for (Map.Entry<Node,Node> e : new TreeMap<Node,Node>(_pivot).entrySet()){
				Node[] line = {e.getKey(), OWL.SAMEAS, e.getValue(), Reasoner.PRIMITIVES_CONTEXT[RULE]};
				nbos.write(line);
			}
			nbos.close();
			_last_index = index;
			_written = true;
		}
		return _last_index;
	}
	
	/**
	 * Writes member sameAs pivot and pivot sameAs member for every member that is not a pivot.
	 */
	public int writeFinalOutput(NodeBlockOutputStream nbos) throws IOException {
		int i = 0;
		for (Map.Entry<Node,Node> e : new TreeMap<Node,Node>(_pivot).entrySet()){
			Node[] line = {e.getKey(), OWL.SAMEAS, e.getValue(), Reasoner.PRIMITIVES_CONTEXT[RULE]};
			nbos.write(line);
			Node[] inv = {e.getValue(), OWL.SAMEAS, e.getKey(), Reasoner.PRIMITIVES_CONTEXT[RULE]};
			nbos.write(inv);
			i += 2;
		}
		return i;
	}
	
	@Override
	public Iterator<Node[]> performReasoning(NodeBlockInputStream sai) {
		return new ArrayList<Node[]>().iterator();
	}
}
