/*
 * Counts, over every tuple of a quad file, how often each node appears as the object of rdf:type
 * and how often each predicate occurs. Input is read as NQ text or as an nqx node block file. When
 * the scan ends, printStats writes each count as an N-Quads line to stdout, with totals and
 * section headers going to stderr so stdout holds only the quads.
 */
package org.semanticweb.yars2.cli;

import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.NqParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

public class ClassCount {
	public static final Resource RDFTYPE = new Resource("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	
	public static void main(String[] args) {
		// usage() calls System.exit, so the code below can rely on args[1] existing.
		if (args.length != 2) {
	 		usage();
		}

		try {
			boolean nqx = false;
			// Only "-x" selects nqx. Any other first argument, including "-q", reads NQ text.
			if (args[0].equals("-x"))
				nqx = true;
			new ClassCount().count(args[1], nqx);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void usage() {
		System.err.println("usage: java ClassCount <-q|-x> <file[nq|nqx>");
		System.exit(-1);
	}

	/**
	 * Both tables are created fresh by count, so printStats is meaningful only after count has
	 * run. Keys are nodes and values are occurrence counts.
	 */
	Hashtable<Node,Integer> _classes;
	Hashtable<Node,Integer> _predicates;

	public void count(String fname, boolean nqx) throws IOException, ParseException {
		Iterator<Node[]> it = null;
		if (nqx) {
			System.out.println("read from nqx");
		}

		_classes = new Hashtable<Node,Integer>();
		_predicates = new Hashtable<Node,Integer>();

		NodeBlockInputStream nbis = null;
		if (!nqx) {
			FileReader fr = new FileReader(fname);
			it = new NqParser(fr, false);
		} else {
			nbis = new NodeBlockInputStream(fname);
			it = new QuadStringScanIterator(nbis);
		}

		int lines = 0;
		// Each tuple must hold at least three nodes, since positions 1 and 2 are read
		// unconditionally.
		while (it.hasNext()) {
			lines++;
			// Progress goes to stderr every million tuples, e.g. at 1000000 and 2000000.
			if (lines % 1000000 == 0)
				System.err.println("Done lines " + lines);

			Node[] quad = it.next();
			if(quad[1].equals(RDFTYPE)) {
				// The first sighting of a class stores 1, and each later one replaces the value
				// with one more, e.g. 1 then 2 then 3.
				Integer c = _classes.get(quad[2]);
				if(c==null)
					_classes.put(quad[2],new Integer(1));
				else
					_classes.put(quad[2],new Integer(c.intValue()+1));
			}
			// Put in props
			Integer c = _predicates.get(quad[1]);
			if (c == null) {
				_predicates.put(quad[1], new Integer(1));
			} else {
				_predicates.put(quad[1], new Integer(c.intValue() + 1));
			}
		}
		printStats();
		// block count is only known when reading nqx
		if (nbis != null)
			System.out.println("Number of blocks: " + nbis.getBlocksRead());
	}
	
	private void printStats(){
		System.err.println("Number of classes "+_classes.size()+"\n");
		System.err.println("Number of predicates "+_predicates.size());
		
		System.err.println("\nClasses");
		// Pairs the n-th key with the n-th value, relying on both enumerations of the unchanged
		// table walking it in the same order.
		Enumeration<Node> keys = _classes.keys();
		Enumeration<Integer> eles = _classes.elements();
		while (keys.hasMoreElements() && eles.hasMoreElements()) {
			// The count is printed as a plain literal in quotes, with a fixed predicate and a
			// fixed context node.
			System.out.println(keys.nextElement().toN3()+" <http://vocab.example/2006/07/jars2/classCount> \""+eles.nextElement().toString()+"\" <http://vocab.example/2006/07/jars2/Stats> .");
		}
		
		System.err.println("\nPredicates");
		// The same pairing as for classes, now over the predicate table.
		keys = _predicates.keys();
		eles = _predicates.elements();
		while (keys.hasMoreElements() && eles.hasMoreElements()) {
			System.out.println(keys.nextElement().toN3()+" <http://vocab.example/2006/07/jars2/propsCount> \""+eles.nextElement().toString()+"\" <http://vocab.example/2006/07/jars2/Stats> .");
		}
	}
}
