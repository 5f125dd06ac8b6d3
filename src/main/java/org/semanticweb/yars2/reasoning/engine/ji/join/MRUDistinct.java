package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.semanticweb.yars.nx.Node;

public class MRUDistinct {
	
	public static final int DEFAULT_SIZE=5000;
	
	private HashSet<Object> _keys;
	private HashMap<Object,Integer> _skip;
	private LinkedList<Object> _ll;
	
	private int _size;
	public MRUDistinct(){
		this(DEFAULT_SIZE);
	}
	
	public MRUDistinct(int size){
		_size=size;
		_keys=new HashSet<Object>(size);
		_skip=new HashMap<Object,Integer>();
		_ll=new LinkedList<Object>();
	}
	
	/**
	 * Uniqueness is judged by the first three nodes only, so the fourth (context) node never
	 * matters.
	 */
	public boolean checkUnique(Node[] q){
		return checkUnique(Arrays.asList(q[0], q[1], q[2]));
	}
	
	public boolean checkUnique(Object key){
		boolean unique=_keys.add(key);
		if(unique)
		{
			// Evicts from the oldest end until the set is below _size; a key pushed again is
			// counted in _skip, so it leaves the set only when its last push is evicted.
			while(_keys.size()==_size)
			{	
				final Object r=_ll.pollLast();
				Integer c=_skip.get(r);
				if(c==null)
					_keys.remove(r);
				else if(c==1)
					_skip.remove(r);
				else
					_skip.put(r, --c);
			}
			_ll.push(key);
		} else {
			Integer c=_skip.get(key);
			if(c==null)
				_skip.put(key, 1);
			else
				_skip.put(key, ++c);
			_ll.push(key);
		}
		return unique;
	}
	
	@Override
	public String toString(){
		return "Queue "+_ll+" HS "+_keys+" Skip "+_skip;
	}
}
