package org.semanticweb.yars2.query.element;

import org.semanticweb.yars.nx.Node;

/**
 * GRAPH g { ... }, where g is a variable or an IRI.
 */
public class Graph implements Element {
	private static final long serialVersionUID = 1L;
	Node _g;
	Element _e;

	public Graph(Node g, Element e){
		_g=g;
		_e=e;
	}

	public Node getGraph(){
		return _g;
	}

	public Element getElement(){
		return _e;
	}

	public String toString(){
		return "GRAPH "+_g.toN3()+" "+_e;
	}
}
