/*
 * Wraps a basic graph pattern as a leaf of the query algebra tree and derives the variable list
 * that parent operators read through getVariables() from its triples.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.element.BasicGraphPattern;

/**
 * A basic graph pattern; binds the variables of its triples, each once.
 */
public class OpBGP extends Operator {
	private static final long serialVersionUID = 1L;
	BasicGraphPattern _bgp;

	public OpBGP(BasicGraphPattern bgp){
		_bgp=bgp;
		_vars=new ArrayList<Variable>();
		// Nodes are scanned triple by triple and position by position, so variables keep the order
		// of their first appearance; for example, ?s p ?o . ?o q ?s gives [?s, ?o].
		for(Triple t:bgp)
			for(Node n:t.toArray())
				if(n instanceof Variable && !_vars.contains(n))
					_vars.add((Variable)n);
	}

	public BasicGraphPattern getBasicGraphPattern(){
		return _bgp;
	}

	public String toString(){
		StringBuffer buf=new StringBuffer("BGP(");
		for(Triple t:_bgp)
			buf.append(" "+t.toN3());
		buf.append(" )");
		return buf.toString();
	}
}
