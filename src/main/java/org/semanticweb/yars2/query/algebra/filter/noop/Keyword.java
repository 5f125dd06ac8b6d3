/*
 * Fixes the keyword-search function to its URI, so it is built from its argument list alone and
 * otherwise behaves as a plain `Function`.
 */
package org.semanticweb.yars2.query.algebra.filter.noop;

import java.util.ArrayList;

import org.semanticweb.yars2.query.algebra.filter.FilterOperator;

/**
 * The yars2 keyword search: (node, "words"@lang [, limit] [, ?tfidf]).
 */
public class Keyword extends Function {
	private static final long serialVersionUID = 1L;
	public static final String URI="http://sw.deri.org/2006/07/yars2/keyword";

	public Keyword(ArrayList<FilterOperator> args){
		super(URI,args);
	}
}
