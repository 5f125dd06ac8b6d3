package org.semanticweb.yars2.reasoning.model;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;

/**
 * Passes only the T-Box part of the input: statements with a schema predicate, every rdf:first
 * and rdf:rest, and rdf:type statements naming a property characteristic. Counts are printed at
 * the end.
 */
public class BufferTBoxIterator implements Iterator<Node[]>{
	
	public static final TreeSet<Node> TBOX_PREDICATES = new TreeSet<Node>();
	public static final TreeSet<Node> TBOX_TYPES = new TreeSet<Node>();
	static{
		Node[] preds = {RDFS.SUBCLASSOF, RDFS.SUBPROPERTYOF, RDFS.DOMAIN, RDFS.RANGE, OWL.EQUIVALENTCLASS,
				OWL.EQUIVALENTPROPERTY, OWL.INVERSEOF, OWL.ONPROPERTY, OWL.SOMEVALUESFROM, OWL.ALLVALUESFROM,
				OWL.HASVALUE, OWL.CARDINALITY, OWL.MAXCARDINALITY, OWL.MINCARDINALITY, OWL.UNIONOF,
				OWL.INTERSECTIONOF, OWL.ONEOF, RDF.FIRST, RDF.REST};
		for(Node n:preds)
			TBOX_PREDICATES.add(n);
		Node[] types = {OWL.TRANSITIVEPROPERTY, OWL.SYMMETRICPROPERTY, OWL.FUNCTIONALPROPERTY, OWL.INVERSEFUNCTIONALPROPERTY};
		for(Node n:types)
			TBOX_TYPES.add(n);
	}
	
	private Iterator<Node[]> _in;
	private PrintStream _out;
	private Node[] _current;
	private long _countin = 0, _countout = 0;
	
	public BufferTBoxIterator(Iterator<Node[]> in, PrintStream out){
		_in = in;
		_out = out;
		getNext();
	}
	
	private void getNext(){
		_current = null;
		while(_in.hasNext()){
			Node[] na = _in.next();
			_countin++;
			if(TBOX_PREDICATES.contains(na[1]) || (na[1].equals(RDF.TYPE) && TBOX_TYPES.contains(na[2]))){
				_countout++;
				_current = na;
				return;
			}
		}
	}

	public boolean hasNext() {
		if(_current == null && _out != null){
			_out.println("Buffered "+_countout+" TBox statements from "+_countin+" input.");
			_out.flush();
			_out = null;
		}
		return _current != null;
	}

	public Node[] next() {
		if(_current == null)
			throw new NoSuchElementException();
		Node[] ans = _current;
		getNext();
		return ans;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
