/*
 * A leaf selection over a single quad pattern. Its variables are the pattern's variable positions
 * in subject, predicate, object, context order.
 */
package org.semanticweb.yars2.query.algebra.yars2;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;

public class OpQuad extends OpSelection {

	Quad _q;
	
	public OpQuad(Quad q){
		_q=q;
		// Positions are not deduplicated, so a pattern that uses ?x twice lists ?x twice.
		_vars=new ArrayList<Variable>();
		if(_q.getSubject() instanceof Variable)
			_vars.add((Variable)_q.getSubject());
		if(_q.getPredicate() instanceof Variable)
			_vars.add((Variable)_q.getPredicate());
		if(_q.getObject() instanceof Variable)
			_vars.add((Variable)_q.getObject());
		if(_q.getContext() instanceof Variable)
			_vars.add((Variable)_q.getContext());
	}
	
	public String toString(){
		return _q.toN3();
	}

	public Quad getQuad(){
		return _q;
	}
}
