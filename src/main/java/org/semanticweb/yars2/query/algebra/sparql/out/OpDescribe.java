/*
 * Wraps a sub-operator with the list of nodes to describe. The constructor keeps the distinct
 * variables among those nodes, in first-seen order, as the projected variables _vals.
 */
package org.semanticweb.yars2.query.algebra.sparql.out;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

public class OpDescribe extends UnaryOperator {
	ArrayList<Node> _desc;
	public OpDescribe(Operator subOp,ArrayList<Node> desc){
		super(subOp);
		ArrayList<Variable> vs=new ArrayList<Variable>();
		for(Node n:desc)
			if(n instanceof Variable && !vs.contains(n))
				vs.add((Variable)n);
		_vals=vs;
		_desc=desc;
	}
	
	public Operator getSubOperator(){
		return _op;
	}
	
	public ArrayList<Node> getDescribeNodes(){
		return _desc;
	}
	@Override
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append("DESCRIBE( "+_op+" , ");
		// Only the variables are printed, so constant nodes held in _desc do not appear in this
		// string.
		for(Variable v:_vals)
			buf.append(v.toN3()+" ");
		buf.append(")");
		return buf.toString();
	}
}
