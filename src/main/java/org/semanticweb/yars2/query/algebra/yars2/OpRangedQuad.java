/*
 * Pairs a quad pattern with range conditions over the pattern's variables. Each constructor copies
 * the pattern from an OpQuad. When a constructor keeps ranges, it throws if any range variable is
 * absent from the pattern. toFilterOperator turns the result back into an OpFilter over a plain
 * OpQuad.
 */
package org.semanticweb.yars2.query.algebra.yars2;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.filter.FilterOperatorList;
import org.semanticweb.yars2.query.algebra.filter.RangeOperator;
import org.semanticweb.yars2.query.algebra.sparql.OpFilter;

public class OpRangedQuad extends OpQuad {

	/**
	 * Starts empty rather than null, so toString can loop over it when no range is kept.
	 */
	private ArrayList<RangeOperator> _r=new ArrayList<RangeOperator>();
	/**
	 * The variable the ranges restrict, taken from the first range operator; it stays null until a
	 * range is added.
	 */
	private Variable _rv;
	
	public OpRangedQuad(OpQuad sel){
		super(sel._q);
	}
	
	public OpRangedQuad(OpQuad sel,OpRange range){
		this(sel,range.getFilter());
	}
	
	/**
	 * Only a single-variable range is taken. With any other range the list stays empty and _vals is
	 * not set.
	 */
	public OpRangedQuad(OpQuad sel,RangeOperator r){
		super(sel._q);
		if(r.getVariables().size()==1){
			_r=new ArrayList<RangeOperator>();
			_r.add(r);
			_rv=r.getVariables().get(0);
			_vals=sel.getProjectVariables();
			for(Variable v:r.getVariables())
				if(!_vars.contains(v))
					throw new RuntimeException("OpRangeSelection cannot be initialised. Variable in range operator not in quad.");
		}
	}
	
	public OpRangedQuad(OpQuad sel,ArrayList<RangeOperator> r){
		super(sel._q);
		_r=r;
		// An empty list leaves _rv null; a later call to addRangeOperator then sets it.
		if(!_r.isEmpty())
			_rv=_r.get(0).getVariables().get(0);
		_vals=sel.getProjectVariables();
		for(RangeOperator ro:_r){
			for(Variable v:ro.getVariables())
				if(!_vars.contains(v))
					throw new RuntimeException("OpRangeSelection cannot be initialised. Variable in range operator not in quad.");
		}
	}
	
	public OpQuad toOpQuad(){
		return new OpQuad(_q);
	}
	
	public boolean addRangeOperator(RangeOperator ro){
		if(ro.getVariables().size()!=1)
			return false;
		// With an empty list, the first single-variable range is accepted and fixes _rv. After
		// that, at most one more range is accepted, and only on the same variable: two ranges on
		// ?x succeed, and a third is rejected.
		if(_r==null || _r.size()<=0){
			_r=new ArrayList<RangeOperator>();
			_r.add(ro);
			_rv=ro.getVariables().get(0);
			return true;
		}
		else{
			if(_r.size()>1)
				return false;
			
			if(_rv.equals(ro.getVariables().get(0))){
				_r.add(ro);
				return true;
			}
			else
				return false;
		}
	}
	
	public ArrayList<RangeOperator> getRangeOperators(){
		return _r;
	}
	
	public OpFilter toFilterOperator(){
		FilterOperatorList fol=new FilterOperatorList();
		fol.addAll(_r);
		return new OpFilter(fol.toOperator(),new OpQuad(_q));
	}
	
	public String toString(){
		StringBuffer buf=new StringBuffer();
		buf.append("RANGEQUAD( ");
		buf.append(_q.toN3()+" ");
		
		for(RangeOperator ro:_r)
			buf.append(", "+ro+" ");
		buf.append(" )");
		return buf.toString();
	}
}
