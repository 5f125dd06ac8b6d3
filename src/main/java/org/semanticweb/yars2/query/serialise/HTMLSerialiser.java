package org.semanticweb.yars2.query.serialise;

import java.io.PrintWriter;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;

/**
 * An HTML table: a header row of variables, then one row per result; IRIs are links.
 */
public class HTMLSerialiser {
	public static void createOutput(Iterator<Node[]> it, Variable[] vars, PrintWriter out) {
		out.println("<html><body><table border=\"1\">");
		if (vars != null) {
			out.print("<tr>");
			for (Variable v : vars)
				out.print("<th>" + XMLSerialiser.escape(v.toN3()) + "</th>");
			out.println("</tr>");
		}
		while (it.hasNext()) {
			out.print("<tr>");
			for (Node n : it.next()) {
				String t = "";
				if (n instanceof Resource)
					t = "<a href=\"" + XMLSerialiser.escape(n.toString()) + "\">" + XMLSerialiser.escape(n.toN3()) + "</a>";
				else if (n != null && !(n instanceof Unbound))
					t = XMLSerialiser.escape(n.toN3());
				out.print("<td>" + t + "</td>");
			}
			out.println("</tr>");
		}
		out.println("</table></body></html>");
		out.flush();
	}
}
