/*
 * Converts between one filter and a flat list of conjuncts joined by And.
 */
package org.semanticweb.yars2.query.algebra.filter;

import java.util.ArrayList;

import org.semanticweb.yars2.query.algebra.filter.bool.And;

public class FilterOperatorList extends ArrayList<FilterOperator>{
	private static final long serialVersionUID = 1L;

	/**
	 * Flattens nested And trees into left-to-right conjuncts, reading only the first two arguments
	 * of each And; null gives null.
	 */
	public static FilterOperatorList toList(FilterOperator fo){
		if(fo==null)
			return null;
		
		if(fo instanceof And){
			FilterOperatorList fol=new FilterOperatorList();
			ArrayList<FilterOperator> args=((And) fo).getArguments();
			if(args.get(0) instanceof And)
				fol.addAll(toList(args.get(0)));
			else
				fol.add(args.get(0));
			
			if(args.get(1) instanceof And)
				fol.addAll(toList(args.get(1)));
			else
				fol.add(args.get(1));
			
			return fol;
		}else{
			FilterOperatorList fol=new FilterOperatorList();
			fol.add(fo);
			return fol;
		}
	}
	
	/**
	 * Builds a left-deep chain: [a, b, c] becomes And(And(a, b), c); empty gives null, one element
	 * is returned unwrapped.
	 */
	public FilterOperator toOperator(){
		if(this.size()==0)
			return null;
		
		FilterOperator current=this.get(0);
		
		for(int i=1;i<this.size();i++){
			current=new And(current,this.get(i));
		}
		
		return current;
	}
}
