/*
 * Builds per-property schema statistics from two sorted scans of the same data, one in spoc order
 * and one in ocsp order, by merge-joining them on position 0 so that all statements about one node
 * are seen together. For each node it gathers its rdf:type classes, the predicates it is the
 * subject of, the datatypes of its literal objects and the predicates it is the object of. It then
 * credits those classes and datatypes to each such property and to a global total. main parses the
 * options, opens both inputs and the output, and calls summariseSchema, and printStats writes the
 * counts as N3 lines.
 */
package org.semanticweb.yars2.cli;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

public class SummariseSchema {
    public static void main(String[] args) throws IOException, ParseException, ClassNotFoundException {

	Option inputs = new Option("is", "name of spoc file to read");
	inputs.setArgs(1);
	inputs.setRequired(false);

	Option inputo = new Option("io", "name of ocsp file to be read");
	inputo.setArgs(1);
	inputo.setRequired(false);

	Option helpo = new Option("h", "print help");

	Option onto = new Option("o", "output file");
	onto.setArgs(1);
	onto.setRequired(true);

	Options options = new Options();
	options.addOption(inputo);
	options.addOption(inputs);
	options.addOption(helpo);
	options.addOption(onto);

	// create the parser
	CommandLineParser parser = new BasicParser();
	CommandLine cmd = null;
	try {
	    // parse the command line arguments
	    cmd = parser.parse(options, args);
	} catch (org.apache.commons.cli.ParseException e) {
	    System.err.println("***ERROR: " + e.getClass() + ": " + e.getMessage());
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp("parameters:", options);
	    return;
	}

	if (cmd.hasOption("h")) {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp("parameters:", options);
	    return;
	}

	Iterator<Node[]> spoc = new QuadStringScanIterator(new NodeBlockInputStream(cmd.getOptionValue("is")));
	Iterator<Node[]> ocsp = new QuadStringScanIterator(new NodeBlockInputStream(cmd.getOptionValue("io")));
	PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(cmd.getOptionValue("o"))));

	summariseSchema(spoc, ocsp, ps);

	ps.close();
    }

    /**
     * Both iterators must be sorted on position 0 (subject for spoc, object for ocsp).
     */
    public static void summariseSchema(Iterator<Node[]> spoc, Iterator<Node[]> ocsp, PrintStream out)
	    throws IOException {
	// Key of the node group being gathered; it is null until the first quad is read, so no group
	// is flushed in the first round.
	Node old = null;
	Hashtable<Node, PropertyStats> pht = new Hashtable<Node, PropertyStats>();
	// The four sets below hold the current node's data; because they are sets, a class or
	// predicate repeated for one node is counted only once for it.
	TreeSet<Node> types = new TreeSet<Node>();
	TreeSet<Node[]> dtypes = new TreeSet<Node[]>(NodeComparator.NC);
	TreeSet<Node> sps = new TreeSet<Node>();
	TreeSet<Node> ops = new TreeSet<Node>();
	PropertyStats pst;
	PropertyStats global = new PropertyStats();
	boolean done = false;
	Node[] nexts = null, nexto = null;
	int comp = 0, oldcomp = 0, cdone = 0;
	// merge-join the spoc and ocsp scans on the subject/object node
	while (!done) {
	    cdone++;
	    // Advance only the side or sides whose head was smaller than or equal to the other's last
	    // round. The other side keeps its current quad; an ended side's head is null.
	    if (oldcomp == 0 || oldcomp < 0) {
		nexts = spoc.hasNext() ? spoc.next() : null;
	    }
	    if (oldcomp == 0 || oldcomp > 0) {
		nexto = ocsp.hasNext() ? ocsp.next() : null;
	    }

	    // Becomes true once both heads are used up, which makes this the flushing round.
	    done = nexts == null && nexto == null;
	    // A finished side compares as larger, so the other side is taken; e.g. once spoc is used
	    // up comp is 1 and only ocsp quads are read.
	    comp = nexts == null ? 1 : nexto == null ? -1 : nexts[0].compareTo(nexto[0]);
	    // Both inputs are sorted on position 0, so once neither head still carries old, no later
	    // quad can belong to that node and its group is flushed; e.g. a node typed A and B that is
	    // the subject of p adds 1 to p's stypes for A and 1 for B.
	    if (old != null && (done || ((nexto == null || !old.equals(nexto[0])) && (nexts == null || !old.equals(nexts[0]))))) {
		for (Node p : sps) {
		    pst = pht.get(p);
		    if (pst == null) {
			pst = new PropertyStats();
			pht.put(p, pst);
		    }
		    for (Node t : types) {
			pst.incrementSType(t);
			global.incrementSType(t);
		    }
		}
		// Every dt[0] was also added to sps, so the loop above has already created its entry in
		// pht.
		for (Node[] dt : dtypes) {
		    pht.get(dt[0]).incrementODType(dt[1]);
		    global.incrementODType(dt[1]);
		}

		for (Node p : ops) {
		    pst = pht.get(p);
		    if (pst == null) {
			pst = new PropertyStats();
			pht.put(p, pst);
		    }
		    for (Node t : types) {
			pst.incrementOType(t);
			global.incrementOType(t);
		    }
		}
		dtypes = new TreeSet<Node[]>(NodeComparator.NC);
		types = new TreeSet<Node>();
		sps = new TreeSet<Node>();
		ops = new TreeSet<Node>();
	    }
	    if (done)
		break;

	    // On a tie both heads share the key, so either one gives old.
	    if (comp == 0) {
		old = nexts[0];
	    } else if (comp < 0) {
		old = nexts[0];
	    } else if (comp > 0) {
		old = nexto[0];
	    }

	    oldcomp = comp;
	    // A spoc quad contributes either its class, for rdf:type, or its predicate and any literal
	    // datatype.
	    if ((comp == 0) || (comp < 0)) {
		if (nexts[1].equals(RDF.TYPE)) {
		    types.add(nexts[2]);
		} else {
		    sps.add(nexts[1]);
		    if (nexts[2] instanceof Literal) {
			Literal l = (Literal) nexts[2];
			Resource dt = l.getDatatype();
			if (dt != null) {
			    dtypes.add(new Node[] { nexts[1], dt });
			} else {
			    // Literals without a datatype are counted under Literal.STRING.
			    dtypes.add(new Node[] { nexts[1], Literal.STRING });
			}
		    }
		}
	    }

	    if ((comp == 0) || (comp > 0)) {
		// In ocsp order position 3 is the predicate; rdf:type is skipped here because classes are
		// gathered from the subject side.
		if (!nexto[3].equals(RDF.TYPE)) {
		    ops.add(nexto[3]);
		}
	    }

	}

	// TOTAL is written first as a blank node, then each property in the Hashtable's iteration
	// order, which is not defined.
	printStats(new BNode("TOTAL"), global, out);
	printStats(pht, out);
	out.flush();
    }

    public static void printStats(Hashtable<Node, PropertyStats> pht, PrintStream ps) {
	for (Map.Entry<Node, PropertyStats> e : pht.entrySet()) {
	    printStats(e.getKey(), e.getValue(), ps);
	}
    }

    /**
     * Writes one line per counted class or datatype as property, category label, key and count;
     * the same array is reused, with only positions 2 and 3 changed within a category.
     */
    public static void printStats(Node property, PropertyStats pst, PrintStream ps) {
	Node[] line = new Node[4];
	line[0] = property;
	line[1] = new Literal("stypes");

	for (Map.Entry<Node, Integer> e : pst._stypes.entrySet()) {
	    line[2] = e.getKey();
	    line[3] = new Literal(String.valueOf(e.getValue()));
	    ps.println(Nodes.toN3(line));
	}

	line[1] = new Literal("otypes");
	for (Map.Entry<Node, Integer> e : pst._otypes.entrySet()) {
	    line[2] = e.getKey();
	    line[3] = new Literal(String.valueOf(e.getValue()));
	    ps.println(Nodes.toN3(line));
	}

	line[1] = new Literal("odtypes");
	for (Map.Entry<Node, Integer> e : pst._odtypes.entrySet()) {
	    line[2] = e.getKey();
	    line[3] = new Literal(String.valueOf(e.getValue()));
	    ps.println(Nodes.toN3(line));
	}

	line[1] = new Literal("count");
    }

    /**
     * Counters for one property: classes of its subjects, classes of its objects and datatypes of
     * its literal objects, each mapping a node to the number of nodes that contributed it.
     */
    public static class PropertyStats {
	public Hashtable<Node, Integer> _otypes;
	public Hashtable<Node, Integer> _odtypes;
	public Hashtable<Node, Integer> _stypes;
	int _count = 0;

	public PropertyStats() {
	    _otypes = new Hashtable<Node, Integer>();
	    _odtypes = new Hashtable<Node, Integer>();
	    _stypes = new Hashtable<Node, Integer>();
	}

	/**
	 * A key seen for the first time starts at 1; the three increment methods follow the same
	 * pattern on their own maps.
	 */
	public void incrementOType(Node otype) {
	    Integer co = _otypes.get(otype);
	    if (co == null) {
		_otypes.put(otype, 1);
	    } else {
		_otypes.put(otype, co.intValue() + 1);
	    }
	}

	public void incrementODType(Node odtype) {
	    Integer co = _odtypes.get(odtype);
	    if (co == null) {
		_odtypes.put(odtype, 1);
	    } else {
		_odtypes.put(odtype, co.intValue() + 1);
	    }
	}

	public void incrementSType(Node stype) {
	    Integer cs = _stypes.get(stype);
	    if (cs == null) {
		_stypes.put(stype, 1);
	    } else {
		_stypes.put(stype, cs.intValue() + 1);
	    }
	}
    }
}
