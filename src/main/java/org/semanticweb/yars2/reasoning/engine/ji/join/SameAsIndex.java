package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;

/**
 * In-memory equivalence classes of owl:sameAs. The pivot of a class is its first node in sort
 * order.
 */
public class SameAsIndex {
	private HashMap<Node,SameAsList> _index = new HashMap<Node,SameAsList>();
	private boolean _changed = false;
	
	/**
	 * @return the pivot of n's class, or n itself if n is not known
	 */
	public Node getPivot(Node n){
		SameAsList sal = _index.get(n);
		if(sal == null)
			return n;
		return sal._nodes.first();
	}
	
	public void resetChangedFlag(){
		_changed = false;
	}
	
	/**
	 * @return true if a class grew or two classes merged since the last reset
	 */
	public boolean hasChanged(){
		return _changed;
	}
	
	/**
	 * Joins the classes of a and b.
	 * @return the class now holding both
	 */
	public SameAsList handleSameAsPair(Node a, Node b) throws IndexFullException{
		SameAsList sa = _index.get(a), sb = _index.get(b);
		if(sa != null && sa == sb)
			return sa;
		if(sa == null){
			sa = new SameAsList();
			sa._nodes.add(a);
			_index.put(a, sa);
		}
		if(sb == null){
			sa._nodes.add(b);
			_index.put(b, sa);
		}else for(Node n:sb._nodes){
			sa._nodes.add(n);
			_index.put(n, sa);
		}
		_changed = true;
		return sa;
	}
	
	/**
	 * The nodes of one equivalence class; iteration starts with the pivot.
	 */
	public static class SameAsList implements Iterable<Node>{
		private TreeSet<Node> _nodes = new TreeSet<Node>();
		
		public int size(){
			return _nodes.size();
		}
		
		public Iterator<Node> iterator(){
			return _nodes.iterator();
		}
	}
	
	public static class IndexFullException extends Exception{
		private static final long serialVersionUID = 1L;
	}
}
