package org.semanticweb.yars2.cli;

import java.io.IOException;
import java.util.Arrays;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

/**
 * Copies a node block file with every statement permuted by a mask: out[i] = in[mask[i]]. For
 * example mask 1230 turns spoc into pocs.
 */
public class Reorder {

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage java Reorder in.nqx out.nqx 1230");
			System.err.println("where 1230 is an integer mask, out[0] = in[1], out[1] = in[2], out[2] = in[3], out[3] = in[0]");
			System.exit(0);
		}
		NodeBlockInputStream nbis = new NodeBlockInputStream(args[0]);
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(args[1]);
		int[] mask = getMask(args[2]);
		nbos.copyHeader(nbis.getHeader());
		initHeader(nbis, nbos, mask);

		QuadStringScanIterator iter = new QuadStringScanIterator(nbis);
		while (iter.hasNext())
			nbos.write(reorder(iter.next(), mask));
		nbis.close();
		nbos.close();
		System.err.println("Wrote " + nbos.getStatementCount() + " statements to " + nbos);
	}

	/**
	 * The mask that turns statements in order from into order to.
	 */
	public static int[] getReorder(Element[] from, Element[] to) {
		int[] m = new int[to.length];
		for (int i = 0; i < to.length; i++)
			m[i] = Element.firstIndexOf(to[i], from);
		return m;
	}

	/**
	 * A new array with out[i] = in[m[i]]; in is not changed.
	 */
	public static Node[] reorder(Node[] in, int[] m) {
		Node[] out = new Node[m.length];
		for (int i = 0; i < m.length; i++)
			out[i] = in[m[i]];
		return out;
	}

	/**
	 * "1230" gives {1,2,3,0}.
	 */
	public static int[] getMask(String s) {
		int[] m = new int[s.length()];
		for (int i = 0; i < m.length; i++)
			m[i] = Character.digit(s.charAt(i), 10);
		return m;
	}

	/**
	 * Permutes the input's order by m, marks the output unsorted and notes the reorder in the
	 * comment.
	 */
	public static void initHeader(NodeBlockInputStream nbis, NodeBlockOutputStream nbos, int[] m) {
		Element[] order = nbis.getOrder();
		if (order != null && order.length == m.length) {
			Element[] neu = new Element[m.length];
			for (int i = 0; i < m.length; i++)
				neu[i] = order[m[i]];
			nbos.setOrder(neu);
		}
		nbos.setSorted(false);
		nbos.setComment("REORDER " + Arrays.toString(m) + " - " + nbis.getComment());
	}
}
