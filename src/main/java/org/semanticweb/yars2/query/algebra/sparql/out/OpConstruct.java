/*
 * Wraps a sub-operator with a list of triple patterns that serve as a CONSTRUCT template. The
 * constructor collects each distinct variable in the template into _vals, in order of first
 * appearance. These are the variables projected from the sub-operator's results. For quads, the
 * context position is checked as well.
 */
package org.semanticweb.yars2.query.algebra.sparql.out;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

/**
 * Binds the construct template to data representing Triples (projected to all bound variables).
 *
 */
public class OpConstruct extends UnaryOperator {

	private static final long serialVersionUID = 1L;
	ArrayList<Triple> _construct;

	public OpConstruct(Operator subOp, ArrayList<Triple> construct){
		super(subOp);
		_construct=construct;
		// Variables already seen are skipped, so the template { ?s p ?o . ?o q ?s } yields [?s,
		// ?o].
		_vals=new ArrayList<Variable>();
		for(Triple t:_construct){
			if(t.getSubject() instanceof Variable && !_vals.contains(t.getSubject()))
				_vals.add((Variable)t.getSubject());
			if(t.getPredicate() instanceof Variable && !_vals.contains(t.getPredicate()))
				_vals.add((Variable)t.getPredicate());
			if(t.getObject() instanceof Variable && !_vals.contains(t.getObject()))
				_vals.add((Variable)t.getObject());
			if(t instanceof Quad){
				Quad q=(Quad)t;
				if(q.getContext() instanceof Variable && !_vals.contains(q.getContext()))
					_vals.add((Variable)q.getContext());
			}
		}
	}
	
	public Operator getSubOperator(){
		return _op;
	}
	
	public ArrayList<Triple> getConstructTemplate(){ 
		return _construct;
	}
	@Override
	public String toString() {
		StringBuffer buf=new StringBuffer();
		// The template triples follow the sub-operator, each written in N3 and separated by
		// spaces.
		buf.append("CONSTRUCT( "+_op+" , ");
		for(Triple t:_construct)
			buf.append(t.toN3()+" ");
		buf.append(")");
		return buf.toString();
	}
}
