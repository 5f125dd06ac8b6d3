/*
 * Streams quads from an on-disk node-block file while dropping rdf:first and rdf:rest quads whose
 * context holds no owl:unionOf, owl:intersectionOf or owl:oneOf statement. Construction makes one
 * full pass to collect those contexts, then opens the file again for the pass that feeds the
 * iterator. One kept quad is prefetched into _current, so hasNext only tests it. When the quads
 * run out, hasNext prints the stats once.
 */
package org.semanticweb.yars2.reasoning.model;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.PersistantNodeArrayIterator;

public class ReduceTBoxIterator implements Iterator<Node[]>{
	
	
	
	/**
	 * Predicates that mark a context as holding collection axioms; they are matched against
	 * position 1 of each quad during the first pass.
	 */
	public static TreeSet<Resource> COLLECTION_CONSTRUCTS;
	// reset on every construction
	{
		COLLECTION_CONSTRUCTS = new TreeSet<Resource>();
		COLLECTION_CONSTRUCTS.add(OWL.UNIONOF);
		COLLECTION_CONSTRUCTS.add(OWL.INTERSECTIONOF);
		COLLECTION_CONSTRUCTS.add(OWL.ONEOF);
	}
	
	private PrintStream _out;
	
	private Node[] _current = null;
	
	private int _countin = 0;
	private int _countout = 0;
	
	private Iterator<Node[]> _in;
	
	/**
	 * Hash codes of contexts (position 3) seen with a collection predicate; list quads are matched
	 * against them by hash alone.
	 */
	private TreeSet<Integer> _sources = new TreeSet<Integer>();
	
	public ReduceTBoxIterator(String input, PrintStream out) throws IOException{

		init(input);
		_out = out;
		// Prefetching reads _in, so it can only run after init has opened the second scan.
		getNext();
	}	
	
	public ReduceTBoxIterator(PersistantNodeArrayIterator input, PrintStream out) throws IOException{

		init(input,input.getFileName());
		_out = out;
		getNext();
	}
	
	/**
	 * Sources come from draining the given iterator, while output comes from a new scan of the
	 * named file.
	 */
	private void init(Iterator<Node[]> input, String filename) throws IOException{
			
		while(input.hasNext()){
			Node[] next = input.next();
			
			if(COLLECTION_CONSTRUCTS.contains(next[1])){
				_sources.add(next[3].hashCode());
			}
		}
		
		_in = new QuadStringScanIterator(new NodeBlockInputStream(filename),true);
	}
	
	private void init(String input) throws IOException{
		NodeBlockInputStream nbis = new NodeBlockInputStream(input);
		QuadStringScanIterator qssi = new QuadStringScanIterator(nbis);
		
		
		while(qssi.hasNext()){
			Node[] next = qssi.next();
			
			if(COLLECTION_CONSTRUCTS.contains(next[1])){
				_sources.add(next[3].hashCode());
			}
		}
		
		// The first scan is exhausted, so the stream is closed and reopened to start the output
		// pass from the beginning.
		nbis.close();
		nbis = new NodeBlockInputStream(input);
		_in = new QuadStringScanIterator(nbis,true);
	}	

	@Override
	public boolean hasNext() {
		
		// Clearing _out after printing keeps the stats from appearing again on later hasNext
		// calls.
		if(_current == null && _out != null){
			printStats();
			_out = null;
		}
			
		return _current != null;
	}

	@Override
	public Node[] next() {
		if(_current == null)
			throw new NoSuchElementException();
		
		// The caller gets its own copy of the prefetched quad, and the next quad is read before
		// returning.
		Node[] ans = new Node[_current.length];
		System.arraycopy(_current, 0, ans, 0, ans.length);
		getNext();
		
		return ans;
	}
	
	private void getNext(){
		_current = null;
		
		if(!_in.hasNext()) return;
		
		while(_in.hasNext()){
			// _countin counts every quad read and _countout only those kept; three quads with one
			// rdf:rest quad in an unknown context give 3 in and 2 out.
			_countin++;
			boolean write = true;
			Node[] line = _in.next();
			
			// drop list triples whose context is not a known collection source
			if(line[1].equals(RDF.FIRST) || line[1].equals(RDF.REST)){
				if(!_sources.contains(line[3].hashCode()))
					write = false;
			}
			
	
			if(write){
				_countout++;
				_current = line;
				break;
			}
			
		}
	}
	
	/**
	 * Prints nothing once hasNext has reported the end, because _out is null by then.
	 */
	public void printStats(){
		if(_out != null){
			
			_out.println("=======================================");
			_out.println("REDUCE TBOX STATS");
			_out.println("=======================================");			
			_out.println("Buffered "+_countout+" TBox statements from "+_countin+" input.");
			_out.println("Found "+_sources.size()+" valid sources for collections.");
			_out.println("=======================================");
			_out.flush();
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
