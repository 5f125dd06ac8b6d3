/*
 * Splits a block-format quad file into n files as Split does, but first permutes each quad's
 * positions by a digit mask and hashes on the new first position, so each output is keyed on the
 * chosen element. main checks the arguments, opens OFFSET-numbered outputs and calls
 * splitAndReorder. Headers are set up by initHeaders before any quad is written.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

public class SplitReorder {

    private static final String USAGE = "usage java SplitReorder in.nqx out%.nqx n 2301\n" + 
	    "where % is a placeholder for split output file number, n is the number of split files" +
	    "where 0123 is an integer mask, out[0] = in[2], out[1] = in[3], out[2] = in[0], out[3] = in[1]\n"+
	    "example: spoc => pocs, pocs => ocsp, ocsp => cspo, cspo => spoc 1230\n" +
	    "example: pocs => spoc, spoc => cspo, cspo => ocsp, ocsp => pocs 3012\n" +
	    "example: spoc => sopc 0213\n" +
	    "example: spoc => cpso 3102";

    // first index number used in split output file names
    public static final int OFFSET = 20;

    public static void main(String[] args) throws IOException {
	if (args.length != 4) {
	    System.err.println(USAGE);
	    System.exit(0);
	}

	if (!args[1].contains("%")) {
	    System.err.println("Second argument must contain a % placeholder for file index number");
	    System.exit(0);
	}

	// openning file pointers
	NodeBlockInputStream nbis = new NodeBlockInputStream(args[0]);
	int splits = Integer.parseInt(args[2]);
	// A mask of "2301" means out[0]=in[2], out[1]=in[3], out[2]=in[0], out[3]=in[1].
	int[] reorder = Reorder.getMask(args[3]);

	if (splits < 2) {
	    System.err.println("Number of splits must be at least 2");
	    System.exit(0);
	}

	// Same zero-padded naming as Split, so both tools produce names from OFFSET up to n+OFFSET-1.
	int numLength = Integer.toString(splits + OFFSET - 1).length();
	String output = args[1];
	NodeBlockOutputStream[] nbos = new NodeBlockOutputStream[splits];
	for (int i = 0; i < splits; i++) {
	    String num = Integer.toString(i + OFFSET);
	    while (num.length() < numLength)
		num = "0" + num;
	    nbos[i] = new NodeBlockOutputStream(output.replace("%", num));
	}

	splitAndReorder(nbis, nbos, reorder);

	nbis.close();
	for (int i = 0; i < splits; i++)
	    nbos[i].close();
    }

    public static void splitAndReorder(NodeBlockInputStream nbis, NodeBlockOutputStream[] nbos, int[] order)
	    throws IOException {

	initHeaders(nbis, nbos, order);
	System.err.println("Splitting " + nbis.toString() + " to " + nbos.length
		+ " distinct files. Reordering by order " + Arrays.toString(order));

	Iterator<Node[]> iter = new QuadStringScanIterator(nbis);
	int hash, fileIndex;
	int splits = nbos.length;
	Node first;
	while (iter.hasNext()) {
	    Node[] quad = iter.next();
	    // The permuted quad is both hashed and written, so outputs hold quads in the new order;
	    // e.g. mask 1230 turns s p o c into p o c s and hashes on p.
	    Node[] reordered = Reorder.reorder(quad, order);
	    first = reordered[0];
	    hash = first.hashCode();
	    // The remainder lies strictly between -splits and splits, so its absolute value is always
	    // a valid file index.
	    fileIndex = Math.abs(hash % splits);
	    nbos[fileIndex].write(reordered);
	}

	for (int i = 0; i < splits; i++)
	    nbos[i].flush();
    }

    /**
     * Split.initHeaders copies the input header first; Reorder.initHeader runs after it, so any
     * field it sets replaces the copied value.
     */
    public static void initHeaders(NodeBlockInputStream nbis, NodeBlockOutputStream[] nbos, int[] order) {
	Split.initHeaders(nbis, nbos, 0);
	for (NodeBlockOutputStream out : nbos) {
	    Reorder.initHeader(nbis, out, order);
	}
    }
}
