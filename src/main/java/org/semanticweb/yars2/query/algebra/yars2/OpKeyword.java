/*
 * A leaf selection holding a node, a keyword literal, a numeric limit and an optional tf-idf
 * variable. Its variables are the node, if it is a variable, followed by the tf-idf variable if
 * one is given. project always returns false.
 */
package org.semanticweb.yars2.query.algebra.yars2;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Variable;

public class OpKeyword extends OpSelection {

	Node _n;
	Variable _tfidf;
	Literal _kw;
	NumericLiteral _limit;
	
	public OpKeyword(Node n,Literal keyword,NumericLiteral limit,Variable tfidf){
		_n=n;
		_kw=keyword;
		_limit=limit;
		_tfidf=tfidf;
		_vars=new ArrayList<Variable>();
		if(_n instanceof Variable)
			_vars.add((Variable)_n);
		// A null tfidf adds no variable, and toString then prints it as null.
		if(tfidf!=null){
			_vars.add(tfidf);
		}
	}

	public String toString(){
		return "KEYWORD( "+_n.toN3()+" , "+_kw.toN3()+
				" , "+_limit+" , "+_tfidf+" )";
	}
	
	public Literal getKeyword(){
		return _kw;
	}
	
	public Variable getTfIdf(){
		return _tfidf;
	}
	
	public NumericLiteral getLimit(){
		return _limit;
	}
	
	public Node getNode(){
		return _n;
	}
	
	public boolean project(){
		return false;
	}
}
