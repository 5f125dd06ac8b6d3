package org.semanticweb.yars2.query.serialise;

import java.io.PrintWriter;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Variable;

/**
 * One line per row: N3 terms separated by spaces, ending " .".
 */
public class NQSerialiser {
	public static void createOutput(Iterator<Node[]> it, PrintWriter out) {
		while (it.hasNext())
			out.println(Nodes.toN3(it.next()));
		out.flush();
	}

	/**
	 * The variables first, as a line of their own.
	 */
	public static void createOutput(Iterator<Node[]> it, PrintWriter out, Variable[] vars) {
		if (vars != null)
			out.println(Nodes.toN3(vars));
		createOutput(it, out);
	}
}
