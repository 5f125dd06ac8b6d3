package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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
	
	private SameAsIndex _sai = new SameAsIndex();
	private TreeSet<Node> _nodes = new TreeSet<Node>();
	private boolean _written = true;
	private int _indexes = 0;
	
	public SameAsReasoner(String dir) throws IOException {
		super(dir, RULE);
	}
	
	/**
	 * Merges the classes of subject and object; only a merge sets the changed flag.
	 */
	@Override
	public void addStatement(Node[] q) throws IOException {
		if (q[0].equals(q[2]))
			return;
		_sai.resetChangedFlag();
		try {
			_sai.handleSameAsPair(q[0], q[2]);
		} catch (SameAsIndex.IndexFullException e) {
			throw new RuntimeException(e);
		}
		if (!_sai.hasChanged())
			return;
		_nodes.add(q[0]);
		_nodes.add(q[2]);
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
		if (_nodes.isEmpty())
			return null;
		if (!_written){
			String index = _dir+"sameas"+(_indexes++)+".idx";
			NodeBlockOutputStream nbos = new NodeBlockOutputStream(index);
			nbos.setSorted(true);
			write(nbos, false);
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
		return write(nbos, true);
	}
	
	/**
	 * Writes member sameAs pivot, in member order, for every member that is not a pivot, and the
	 * inverse line after each if asked.
	 */
	private int write(NodeBlockOutputStream nbos, boolean inverse) throws IOException {
		int i = 0;
		for (Node n : _nodes){
			Node p = _sai.getPivot(n);
			if (p.equals(n))
				continue;
			nbos.write(new Node[]{n, OWL.SAMEAS, p, Reasoner.PRIMITIVES_CONTEXT[RULE]});
			i++;
			if (inverse){
				nbos.write(new Node[]{p, OWL.SAMEAS, n, Reasoner.PRIMITIVES_CONTEXT[RULE]});
				i++;
			}
		}
		return i;
	}
	
	@Override
	public Iterator<Node[]> performReasoning(NodeBlockInputStream sai) {
		return new ArrayList<Node[]>().iterator();
	}
}
