package org.semanticweb.yars2.query.algebra.filter.noop;

import java.util.ArrayList;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

/**
 * A call of a function named by a URI, such as the yars2 binding-limit; the plan transformer
 * rewrites the known ones, so it is never evaluated as a filter.
 */
public class Function extends FilterOperator {
	private static final long serialVersionUID = 1L;
	String _uri;

	public Function(String uri, ArrayList<FilterOperator> args){
		super(args);
		_uri=uri;
	}

	public String getFunctionNameURI(){
		return _uri;
	}

	protected Node executeOperation(ArrayList<Node> valargs) throws UnsupportedArgumentException {
		throw new UnsupportedArgumentException("Cannot evaluate function <"+_uri+">");
	}

	public String toString(){
		StringBuffer buf=new StringBuffer("<"+_uri+">(");
		Iterator<FilterOperator> iter=_args.iterator();
		while(iter.hasNext()){
			buf.append(" "+iter.next()+" ");
			if(iter.hasNext())
				buf.append(",");
		}
		buf.append(")");
		return buf.toString();
	}
}
