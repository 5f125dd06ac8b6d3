package org.semanticweb.yars2.query.serialise;

import java.io.PrintWriter;
import java.util.Iterator;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Variable;

/**
 * SPARQL query results XML; with no variables and a boolean row, the ASK form.
 */
public class XMLSerialiser {
	public static void createOutput(Iterator<Node[]> it, Variable[] vars, PrintWriter out, boolean distinct, boolean ordered) {
		out.println("<?xml version=\"1.0\"?>");
		out.println("<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">");
		if (vars == null) {
			out.println("<head/>");
			if (it.hasNext())
				out.println("<boolean>" + ((BooleanLiteral) it.next()[0]).toBoolean() + "</boolean>");
		} else {
			out.println("<head>");
			for (Variable v : vars)
				out.println("<variable name=\"" + escape(v.toString()) + "\"/>");
			out.println("</head>");
			out.println("<results distinct=\"" + distinct + "\" ordered=\"" + ordered + "\">");
			while (it.hasNext()) {
				Node[] row = it.next();
				out.println("<result>");
				for (int i = 0; i < vars.length && i < row.length; i++) {
					String t = term(row[i]);
					if (t != null)
						out.println("<binding name=\"" + escape(vars[i].toString()) + "\">" + t + "</binding>");
				}
				out.println("</result>");
			}
			out.println("</results>");
		}
		out.println("</sparql>");
		out.flush();
	}

	private static String term(Node n) {
		if (n instanceof Resource)
			return "<uri>" + escape(n.toString()) + "</uri>";
		if (n instanceof BNode)
			return "<bnode>" + escape(n.toString()) + "</bnode>";
		if (n instanceof Literal) {
			Literal l = (Literal) n;
			String a = l.getLanguageTag() != null ? " xml:lang=\"" + escape(l.getLanguageTag()) + "\""
					: l.getDatatype() != null ? " datatype=\"" + escape(l.getDatatype().toString()) + "\"" : "";
			return "<literal" + a + ">" + escape(l.getUnescapedData()) + "</literal>";
		}
		return null;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
