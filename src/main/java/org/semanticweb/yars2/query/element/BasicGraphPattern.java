package org.semanticweb.yars2.query.element;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;

/**
 * Triple patterns; query blank nodes are existential variables named by their label ("_:b").
 */
public class BasicGraphPattern extends ArrayList<Triple> implements Element {
	private static final long serialVersionUID = 1L;

	/**
	 * A node in SPARQL: an existential variable prints as its blank node label.
	 */
	public static String toN3(Node n){
		if(n instanceof Variable && ((Variable)n).isExistential())
			return n.toN3().substring(1);
		return n.toN3();
	}

	public String toString(){
		StringBuffer buf=new StringBuffer();
		for(Triple t:this)
			buf.append(toN3(t.getSubject())+" "+toN3(t.getPredicate())+" "+toN3(t.getObject())+" . ");
		return buf.toString();
	}
}
