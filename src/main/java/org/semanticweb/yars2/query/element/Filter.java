/*
 * Query pattern element for a FILTER clause, holding one filter operator and printing it in SPARQL
 * form.
 */
package org.semanticweb.yars2.query.element;

import org.semanticweb.yars2.query.algebra.filter.FilterOperator;

public class Filter implements Element {
	private static final long serialVersionUID = 1L;
	FilterOperator _f;

	public Filter(FilterOperator f){
		_f=f;
	}

	public FilterOperator getFilter(){
		return _f;
	}

	public String toString(){
		return "FILTER ( "+_f+" )";
	}
}
