/*
 * Base for classes, properties, individuals and lists, holding the RDF node that names each one.
 * Ordering, and so identity inside TreeSets, follows that node's own compareTo.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.io.Serializable;

import org.semanticweb.yars.nx.Node;

public abstract class Concept implements Comparable<Concept>,Serializable {

	protected Node _uri;
	
	public Concept(Node uri) {
		_uri = uri;
	}
	
	public Node getURI(){
		return _uri;
	}
	
	@Override
    public int compareTo(Concept c){
		return _uri.compareTo(c._uri);
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		
		buf.append("Concept: "+_uri+"\n");
		
		return buf.toString();
	}
}
