/*
 * Scans a block-format quad file and checks that the number of quads read equals the statement
 * count in its header, and optionally that the quads are in strictly ascending order under
 * NodeComparator.NC. main reads the file name and the -s flag and calls verify. Mismatches are
 * only reported on standard error.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

public class Verify {

    public static void main(String[] args) throws IOException {

	Option inputi = new Option("i", "name of file to verify");
	inputi.setArgs(1);
	inputi.setRequired(true);

	Option inputs = new Option("s", "force sort check if not in header");
	inputs.setArgs(0);
	inputs.setRequired(false);

	// add options
	Options options = new Options();
	options.addOption(inputi);
	options.addOption(inputs);

	// create the parser
	CommandLineParser parser = new BasicParser();
	CommandLine cmd = null;
	try {
	    // parse the command line arguments
	    cmd = parser.parse(options, args);
	} catch (ParseException e) {
	    System.err.println("***ERROR: " + e.getClass() + ": " + e.getMessage());
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp("parameters:", options);
	    return;
	}

	/*
	 * Read input and verify the number of statements is the same as what's
	 * in the header!
	 */

	NodeBlockInputStream nbis = new NodeBlockInputStream(cmd.getOptionValue("i"));
	boolean checksort = cmd.hasOption("s");
	// The sort check runs when -s is given or when the header already marks the file as sorted.
	checksort |= nbis.isSorted().toBoolean();
	verify(nbis, checksort);
    }

    public static void verify(NodeBlockInputStream nbis, boolean forcechecksort) throws IOException {
	int stmts = nbis.getStatementCount();
	// verify applies the same rule itself, so callers other than main also get the header-based
	// check.
	boolean checksort = forcechecksort | nbis.isSorted().toBoolean();
	NodeComparator nc = NodeComparator.NC;

	QuadStringScanIterator in = new QuadStringScanIterator(nbis);

	// old only advances while sort checking, so it holds the previous quad whenever it is
	// compared.
	Node[] old = null;
	Node[] neu = null;
	int count = 0, dupes = 0, misorder = 0, comp;
	System.err.println("Verifying following index :\n");
	System.err.println(nbis.getHeader() + "\n");
	while (in.hasNext()) {
	    neu = in.next();
	    count++;
	    if (count % 1000000 == 0)
		System.err.println("Read " + count);
	    if (checksort) {
		if (old != null) {
		    comp = nc.compare(old, neu);
		    // Strict order is required: an equal neighbour counts as a duplicate and a greater one
		    // as a misordering, e.g. quads A, A, C, B give one of each.
		    if (comp == 0) {
			System.err.println("Duplicate in sorted file! \n" + "previous: " + Nodes.toN3(old) + " || \n"
				+ "current.: " + Nodes.toN3(neu) + "\n");
			dupes++;
		    } else if (comp > 0) {
			System.err.println("Wrong sorting order! \n" + "previous: " + Nodes.toN3(old) + " || \n"
				+ "current.: " + Nodes.toN3(neu) + "\n");
			misorder++;
		    }
		}
		old = neu;
	    }
	}
	System.err.println("Finished scan...");

	// A count mismatch is printed, but the method still goes on to the sort summary.
	if (count == stmts) {
	    System.err.println("Scan and header statements count match!");
	} else {
	    System.err.println("***ERROR: Scan count (" + count + ") conflicting with statement count!");
	}

	if (checksort) {
	    if (dupes == 0 && misorder == 0) {
		System.err.println("Index sorting order verified!");
	    } else {
		if (dupes > 0) {
		    System.err.println("***ERROR: Found " + dupes + " duplicates from scan!");
		}
		if (misorder > 0) {
		    System.err.println("***ERROR: Found " + misorder + " incorrect orderings from scan!");
		}
		System.err.println("Recommend re-sorting data!");
	    }
	}

    }

}
