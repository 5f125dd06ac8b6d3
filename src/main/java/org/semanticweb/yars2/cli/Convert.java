/*
 * Converts N-Triples or N-Quads text into a NodeBlock file. With two arguments each parsed
 * statement is written as it is. With three, the middle argument becomes a context resource added
 * as the fourth element of every triple. Both paths first write the same header through
 * initHeader, which marks the data as unsorted, unreasoned, unconsolidated and unranked, in
 * QUAD_INDEX_ORDER[0].
 */
package org.semanticweb.yars2.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

public class Convert {
	public static void main(String[] args) throws Exception {
		// Any other argument count prints the usage and exits with status 0.
		if (args.length != 2 && args.length != 3) {
			System.err
					.println("usage java Convert [<rdf.nt> <context>|<rdf.nq>] <output.nqx>");
			System.exit(0);
		}

		InputStream fr = null;
		NodeBlockOutputStream nbos = null;

		if (args.length == 2) {
			fr = new FileInputStream(args[0]);
			nbos = new NodeBlockOutputStream(args[1]);
			convert(fr, nbos);
		} else if (args.length == 3) {
			fr = new FileInputStream(args[0]);
			nbos = new NodeBlockOutputStream(args[2]);
			convert(fr, nbos, args[1]);
		}

		fr.close();
		nbos.close();
	}

	public static void convert(InputStream r, NodeBlockOutputStream output)
			throws IOException {
		System.err.println("Creating NodeBlocked file at " + output);
		// 1. initialize header
		initHeader(output);

		NxParser parser = null;

		int count = 0;
		parser = new NxParser(r, false);
		while (parser.hasNext()) {
			count++;
			Node[] nodes = parser.next();
			output.write(nodes);
		}
		System.err.println("DONE!");
		System.err.println("Parsed " + count + " statements");
	}

	public static void convert(InputStream r, NodeBlockOutputStream output, String context)
			throws IOException {
		System.err.println("Adding context " + context + " to " + r.getClass().getSimpleName()
				+ " storing result at " + output);

		// 1. initialize header
		initHeader(output);

		NxParser parser = null;
		// One quad array is refilled for every statement, and each fill is written before the next
		// one.
		Node[] quad = new Node[4];

		int count = 0;
		parser = new NxParser(r, false);
		while (parser.hasNext()) {
			count++;
			Node[] triple = parser.next();

			// Only the first three parsed elements are kept, so each line must yield at least
			// three nodes.
			System.arraycopy(triple, 0, quad, 0, 3);
			quad[3] = new Resource(context);
			output.write(quad);
		}
		System.err.println("DONE!");
		System.err.println("parsed " + count + " statements");
	}

	/**
	 * Must run before the first write, as both convert methods do.
	 */
	public static void initHeader(NodeBlockOutputStream nbos) {
		nbos.setHashedBy(null);
		nbos.setOneOf(1);
		nbos.setOrder(Yars2.QUAD_INDEX_ORDER[0]);
		nbos.setReasoned(false);
		nbos.setConsolidated(false);
		nbos.setRanked(false);
		nbos.setSorted(false);
		nbos.setComment("Convert " + nbos.toString());
	}
}
