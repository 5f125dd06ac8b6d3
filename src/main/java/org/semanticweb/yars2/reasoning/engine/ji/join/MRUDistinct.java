package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Nodes;

public class MRUDistinct {
	
	public static final int DEFAULT_SIZE=5000;
	
	private HashSet<Integer> _hashes;
	private HashMap<Integer,Integer> _skip;
	private LinkedList<Integer> _ll;
	
	private int _size;
	public MRUDistinct(){
		this(DEFAULT_SIZE);
	}
	
	public MRUDistinct(int size){
		_size=size;
		_hashes=new HashSet<Integer>(size);
		_skip=new HashMap<Integer,Integer>();
		_ll=new LinkedList<Integer>();
	}
	
	/**
	 * Uniqueness is judged by the hash of the first three nodes only, so the fourth (context) node
	 * never matters and colliding hashes count as seen.
	 */
	public boolean checkUnique(Node[] q){
		int hc=Nodes.hashCode(q, 0, 3);
		return checkUnique(hc);
	}
	
	public boolean checkUnique(int hc){
		boolean unique=_hashes.add(hc);
		if(unique)
		{
			// Evicts from the oldest end until the set is below _size; a hash pushed again is
			// counted in _skip, so it leaves the set only when its last push is evicted.
			while(_hashes.size()==_size)
			{	
				final int r=_ll.pollLast();
				Integer c=_skip.get(r);
				if(c==null)
					_hashes.remove(r);
				else if(c==1)
					_skip.remove(r);
				else
					_skip.put(r, --c);
			}
			_ll.push(hc);
		} else {
			Integer c=_skip.get(hc);
			if(c==null)
				_skip.put(hc, 1);
			else
				_skip.put(hc, ++c);
			_ll.push(hc);
		}
		return unique;
	}
	
	@Override
	public String toString(){
		return "Queue "+_ll+" HS "+_hashes+" Skip "+_skip;
	}
}
