/*
 * Buffers every statement the openrdf RDF/XML parser reports as a Node triple, so a parsed
 * document can be replayed through the same Iterator<Node[]> interface as NxParser output. The
 * iterator should be taken only after parsing finishes, since the list grows while parsing runs.
 */
package org.semanticweb.yars2.reasoning.webapp;

import java.util.ArrayList;
import java.util.Iterator;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.StatementHandler;
import org.openrdf.rio.StatementHandlerException;
import org.semanticweb.yars.nx.Node;

public class StatementCollector implements StatementHandler {
	
	private ArrayList<Node[]> _stmts = new ArrayList<Node[]>();
	
	@Override
	public void handleStatement(Resource arg0, URI arg1, Value arg2)
			throws StatementHandlerException {
		Node[] triple = new Node[3];
		// Java overload resolution picks the Resource, URI and Value converters by the parameters'
		// static types.
		triple[0] = openRDFtoYars(arg0);
		triple[1] = openRDFtoYars(arg1);
		triple[2] = openRDFtoYars(arg2);
		_stmts.add(triple);
	}
	
	public Iterator<Node[]> iterator(){
		return _stmts.iterator();
	}
	
	private Node openRDFtoYars(Value v){
		if(v instanceof Literal){
			Literal l = (Literal)v;
			// Backslash is escaped first so the backslashes added for quotes, newlines, carriage
			// returns and tabs are not doubled again; the label is stored in escaped N3 form.
			String data = l.getLabel().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
			return new org.semanticweb.yars.nx.Literal(data, l.getLanguage(), l.getDatatype()==null ? null : new org.semanticweb.yars.nx.Resource(l.getDatatype().toString()));
		}
		if(v instanceof BNode)
			return new org.semanticweb.yars.nx.BNode(v.toString());
		return new org.semanticweb.yars.nx.Resource(v.toString());
	}
	
	private Node openRDFtoYars(Resource v){
		if(v instanceof BNode)
			return new org.semanticweb.yars.nx.BNode(v.toString());
		return new org.semanticweb.yars.nx.Resource(v.toString());
	}
	
	private Node openRDFtoYars(URI v){
		return new org.semanticweb.yars.nx.Resource(v.toString());
	}
}
