/*
 * Splits one block-format quad file into n output files by hashing one node of each quad, so every
 * quad that shares that node lands in the same file. main checks the arguments, builds the
 * numbered output names, opens the streams, calls split and then closes everything. split first
 * copies the input header into every output through initHeaders, then scans the input. With k
 * given as s, the hashed node is the object of rdf:type statements and the predicate of all
 * others.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

public class Split {

	public static void main(String[] args) throws IOException {
		if (args.length != 3 && args.length != 4) {
			System.err.println("usage java Split in.nqx out%.nqx n [k]");
			System.err.println("where k is the kth element on which to split (default 0, s for schema (predicate or object of rdf:type)");
			System.err
					.println("where n is number of files to split");
			System.err.println("where out%.nqx is the output files path, and where % will be replaced with file index no.");
			System.exit(0);
		}
		
		if (!args[1].contains("%")) {
			System.err.println("Second argument must contain a % placeholder for file index number");
			System.exit(0);
		}

		// openning file pointers
		NodeBlockInputStream nbis = new NodeBlockInputStream(args[0]);
		int splits = Integer.parseInt(args[2]);
		int on = 0;
		if (args.length==4) {
			if (args[3].equals("s")) {
				// -1 is the schema-mode marker that split checks for; any other value is used
				// directly as the quad position to hash.
				on = -1;
			} else {
				on = Integer.parseInt(args[3]);
			}
		}
			
		
		if (splits < 2) {
			System.err.println("Number of splits must be at least 2");
			System.exit(0);
		}

		// Output numbers start at SplitReorder.OFFSET and are zero-padded to the width of the
		// largest one, e.g. n=5 gives 20 to 24 and n=100 gives 020 to 119.
		int numLength = Integer.toString(splits + SplitReorder.OFFSET - 1).length();
		String output = args[1];
		NodeBlockOutputStream[] nbos = new NodeBlockOutputStream[splits];
		for (int i = 0; i < splits; i++) {
			String num = Integer.toString(i + SplitReorder.OFFSET);
			while (num.length() < numLength)
				num = "0" + num;
			nbos[i] = new NodeBlockOutputStream(output.replace("%", num));
		}

		split(nbis, nbos, on);

		nbis.close();
		for (int i = 0; i < splits; i++)
			nbos[i].close();
	}
	
	/**
	 * Hashes on position 0.
	 */
	public static void split(NodeBlockInputStream nbis, NodeBlockOutputStream[] nbos) throws IOException {
		
		split(nbis, nbos, 0);
	}
	
	public static void split(NodeBlockInputStream nbis, NodeBlockOutputStream[] nbos, int entry) throws IOException {	

		initHeaders(nbis, nbos, entry);
		if (entry == -1) {
			System.err
				.println("Splitting " + nbis.toString() + " to " + nbos.length
					+ " distinct files on schema");
		} else {
			System.err
				.println("Splitting " + nbis.toString() + " to " + nbos.length
					+ " distinct files on entry " + entry);
		}
		
		// Schema mode (-1) also takes the else branch, as it hashes on no single header position.
		if (entry >= 0 && (nbis.getOrder() != null) && (nbis.getOrder().length > entry)) {
			System.err.println("Hashing on " + nbis.getOrder()[entry]);
		} else {
			System.err.println("Error reading order from header... Continuing...");
		}

		Iterator<Node[]> iter = new QuadStringScanIterator(nbis);
		int[] counts = new int[nbos.length];
		for (int i = 0; i < nbos.length; i++)
			counts[i] = 0;
		int hash, fileIndex;
		int splits = nbos.length;
		Node first;
		Node[] quad;
		
		while (iter.hasNext()) {
			quad = iter.next();
			// schema mode: hash on the class for rdf:type, otherwise on the predicate
			if (entry == -1) {
				if (quad[1].equals(RDF.TYPE)) {
					first = quad[2];
				} else {
					first = quad[1];
				}
			} else {
				first = quad[entry];
			}
			hash = first.hashCode();
			// The remainder lies strictly between -splits and splits, so its absolute value is a
			// valid index; e.g. hash -7 with 3 splits gives -1, so file 1.
			fileIndex = Math.abs(hash % splits);
			nbos[fileIndex].write(quad);
			counts[fileIndex]++;
		}
		
		// Streams are only flushed here; closing them is left to the caller, as main does after
		// this returns.
		for (int i = 0; i < splits; i++) nbos[i].flush();

		for (int i = 0; i < nbos.length; i++) { 
			System.err.println("File number " + i + " got " + counts[i] + " entries.");
		}

	}

	/**
	 * Each output gets the input's flags and order, a comment prefixed with "SPLIT n - ", the
	 * input's whole statement count rather than its own share, and the number of splits through
	 * setOneOf.
	 */
	public static void initHeaders(NodeBlockInputStream nbis, NodeBlockOutputStream[] nbos, int entry) {
		for (NodeBlockOutputStream out : nbos) {
			out.setCleaned(nbis.isCleaned());
			out.setComment("SPLIT " + nbos.length + " - " + nbis.getComment());
			out.setConsolidated(nbis.isConsolidated());
			out.setOrder(nbis.getOrder());
			out.setRanked(nbis.isRanked());
			out.setReasoned(nbis.isReasoned());
			out.setSorted(nbis.isSorted());
			out.setTotalStatementCount(nbis.getStatementCount());
			out.setOneOf(nbos.length);
		}
	}
}
