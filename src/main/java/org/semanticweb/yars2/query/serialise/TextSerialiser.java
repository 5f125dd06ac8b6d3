package org.semanticweb.yars2.query.serialise;

import java.io.PrintWriter;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;

/**
 * Tab-separated values: a line of variables, then one line of N3 terms per row, unbound empty.
 */
public class TextSerialiser {
	public static void createOutput(Iterator<Node[]> it, Variable[] vars, PrintWriter out) {
		if (vars != null) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < vars.length; i++)
				b.append(i > 0 ? "\t" : "").append(vars[i].toN3());
			out.println(b);
		}
		while (it.hasNext()) {
			Node[] row = it.next();
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < row.length; i++)
				b.append(i > 0 ? "\t" : "").append(row[i] == null || row[i] instanceof Unbound ? "" : row[i].toN3());
			out.println(b);
		}
		out.flush();
	}
}
