/*
 * Wraps one node with the set of elements directly reachable from it; callers build the graph by
 * linking elements through addElement.
 */
package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;

/**
 * A node of the in-memory transitivity index with its direct successors.
 */
public class TransitiveElement implements Comparable<TransitiveElement> {
	private Node _node;
	private TreeSet<TransitiveElement> _next = new TreeSet<TransitiveElement>();
	
	public TransitiveElement(Node n){
		_node = n;
	}
	
	public void addElement(TransitiveElement te){
		_next.add(te);
	}
	
	public TreeSet<TransitiveElement> getTransitiveElements(){
		return _next;
	}
	
	public Node getNode(){
		return _node;
	}

	/**
	 * Order and equality in a successor TreeSet follow the node alone, so a second element for the
	 * same node is not added.
	 */
	public int compareTo(TransitiveElement o) {
		return _node.compareTo(o._node);
	}
}
