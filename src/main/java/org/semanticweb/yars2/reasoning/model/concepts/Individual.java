/*
 * Individual that records the classes it is one of. The set is created with the object and never
 * replaced, so getIsOneOfs never returns null, and classes with a URI already present are ignored.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;

public class Individual extends Concept {
	private static final long serialVersionUID = 1L;
	
	private TreeSet<Class> _isoneof = new TreeSet<Class>();
	
	public Individual(Node value) {
		super(value);
	}
	
	public boolean addIsOneOf(Class e){
		return _isoneof.add(e);
	}
	
	public TreeSet<Class> getIsOneOfs(){
		return _isoneof;
	}
	
	public String toString(){		
		return "Individual: "+_uri+" ";
	}
}
