/*
 * Turns YARS2 query operators into iterators over a local quad index and a keyword searcher, with
 * no remote servers involved. Quad and ranged-quad patterns first have the inherited join
 * variables swapped for their join-literal form. They are then answered by the CompleteQuadIndex
 * through a SelectIterator, which is wrapped in a ProjectIterator only when the requested
 * projection differs from the iterator's own variable order. Keyword operators go to the
 * KeywordSearcher, and a visitor built without one rejects them.
 */
package org.semanticweb.yars2.query.visitor;

import java.io.IOException;

import org.apache.lucene.queryParser.ParseException;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.UnsupportedIndexException;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.query.algebra.yars2.OpKeyword;
import org.semanticweb.yars2.query.algebra.yars2.OpQuad;
import org.semanticweb.yars2.query.algebra.yars2.OpRangedQuad;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.local.KeywordIterator;
import org.semanticweb.yars2.query.iter.local.ProjectIterator;
import org.semanticweb.yars2.query.iter.local.SelectIterator;

public class VisitorLocal extends Visitor{
	/**
	 * Optional; when null, visit(OpKeyword) throws instead of searching.
	 */
	private KeywordSearcher _kwi;
	private CompleteQuadIndex _cqi;
	
	public VisitorLocal(KeywordSearcher kwi, CompleteQuadIndex cqi){
		_kwi=kwi;
		_cqi=cqi;
	}
	
	protected QueryIterator visit(OpQuad op) {				
		Quad q=op.getQuad();
		
		//TODO fix this to consider all variables that are part of a join
		if(_joinVars!=null)
			for(Variable v:_joinVars){
				// q is reassigned once per variable in the inherited _joinVars, so the pattern
				// handed to the index carries each join variable's join-literal form in its place.
				q=replace(q, v, v.toJoinLiteral());
			}
		
		try {
			SelectIterator si=new SelectIterator(_cqi.getQuadStringIterator(q));
			Variable[] mask=new Variable[op.getProjectVariables().size()];
			op.getProjectVariables().toArray(mask);
			// When the projected variables equal the select iterator's mask element by element
			// under NodeComparator.NC, the rows already have the right columns. Otherwise a
			// ProjectIterator narrows them; for example, projecting [?s] from a mask [?s, ?o] gets
			// one.
			if(NodeComparator.NC.equals(mask, si.getMask()))
				return si;
			else
				return new ProjectIterator(si,mask);			
		} catch (IOException e) {
			// These visit methods declare no checked exceptions, so index I/O and
			// unsupported-index failures are rethrown unchecked.
			throw new RuntimeException(e);
		} catch (UnsupportedIndexException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected KeywordIterator visit(OpKeyword op){
		if(_kwi==null)
			throw new RuntimeException("keyword query not supported by index");
		
		try {
			String query=op.getKeyword().getUnescapedData(); //query string
			String lang=op.getKeyword().getLanguageTag(); //language tag
			// -1 is what the searcher receives when the operator carries no limit.
			int limit=-1;
			if(op.getLimit()!=null)
				limit=op.getLimit().getNumber().intValue();
			
			Variable tfidf=op.getTfIdf(); //optional tfidf variable
			
			//get result iterator
			return _kwi.getIterator(query, (Variable)op.getNode() , lang, limit, tfidf);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected QueryIterator visit(OpRangedQuad op){
		Quad q=op.getQuad();
		
		//TODO fix this to consider all variables that are part of a join
		if(_joinVars!=null)
			for(Variable v:_joinVars){
				q=replace(q, v, v.toJoinLiteral());
			}
		
		try {	
			SelectIterator si=new SelectIterator(
					_cqi.getQuadStringRangeIterator(q, op.getRangeOperators()));
			Variable[] mask=new Variable[op.getProjectVariables().size()];
			op.getProjectVariables().toArray(mask);
			if(NodeComparator.NC.equals(mask,si.getMask())){
				return si;
			}
			else
				return new ProjectIterator(si,mask);
		} catch (Exception e) {
			// Unlike visit(OpQuad), this catches any exception, checked or not, and wraps it.
			throw new RuntimeException(e);
		}				
		 
	}
}
