/*
 * Algebra node for an inner join of two operators. Its variables come from the left side and then
 * the right side, merged through unique. Its join variables default to those both sides share.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;

/**
 * Inner join; by default on the variables both sides share.
 */
public class OpJoin extends Operator {
	private static final long serialVersionUID = 1L;
	Operator _left, _right;
	ArrayList<Variable> _join;

	public OpJoin(Operator left, Operator right){
		this(left,right,shared(left,right));
	}

	public OpJoin(Operator left, Operator right, ArrayList<Variable> joinVars){
		_left=left;
		_right=right;
		_join=joinVars;
		_vars=unique(unique(new ArrayList<Variable>(),left.getVariables()),right.getVariables());
	}

	/**
	 * Shared variables are listed in left-side order, each once; for example, left [?x, ?y] and
	 * right [?y, ?x, ?z] give [?x, ?y]. OpLeftJoin also uses this method.
	 */
	static ArrayList<Variable> shared(Operator left, Operator right){
		ArrayList<Variable> vs=new ArrayList<Variable>();
		for(Variable v:left.getVariables())
			if(right.getVariables().contains(v) && !vs.contains(v))
				vs.add(v);
		return vs;
	}

	public Operator getLeftOperator(){
		return _left;
	}

	public Operator getRightOperator(){
		return _right;
	}

	public ArrayList<Variable> getJoinVars(){
		return _join;
	}

	/**
	 * False for a cartesian product.
	 */
	public boolean isJoin(){
		return _join.size()>0;
	}

	public String toString(){
		return "JOIN( "+_left+" , "+_right+" )";
	}
}
