/*
 * Serialises one fixed set of three result rows in the XML, JSON, text, HTML and N-Quads-style
 * formats and compares each output with an exact expected string. The rows include an IRI with
 * '&', a language literal holding escaped quotes and angle brackets, a blank node, a typed literal
 * and an unbound value, so the checks cover the escaping and the handling of unbound values in
 * every format.
 */
package org.semanticweb.yars2.query.serialise;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;

public class SerialiserTest {
	static final Variable[] VARS = { new Variable("x"), new Variable("l") };

	/**
	 * The third row leaves ?l unbound, which tests how each format handles a missing binding.
	 */
	static Iterator<Node[]> rows() {
		List<Node[]> l = Arrays.asList(new Node[] { new Resource("http://ex/a?b&c"), new Literal("x \\\"<y>\\\"", "en", null) },
				new Node[] { new BNode("b1"), new Literal("5", new Resource("http://www.w3.org/2001/XMLSchema#integer")) },
				new Node[] { new Resource("http://ex/c"), new Unbound() });
		return l.iterator();
	}

	/**
	 * form picks the serialiser: 0 XML, 1 JSON, 2 text, 3 HTML, anything else NQSerialiser.
	 * NQSerialiser takes the writer before the variables.
	 */
	static String out(int form) {
		Iterator<Node[]> it = rows();
		Variable[] vars = VARS;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (form == 0)
			XMLSerialiser.createOutput(it, vars, pw, true, false);
		else if (form == 1)
			JSONSerialiser.createOutput(it, vars, pw);
		else if (form == 2)
			TextSerialiser.createOutput(it, vars, pw);
		else if (form == 3)
			HTMLSerialiser.createOutput(it, vars, pw);
		else
			NQSerialiser.createOutput(it, pw, vars);
		// Read from the StringWriter once the serialiser has written its output.
		return sw.toString();
	}

	@Test
	public void bindings() {
		// The XML flags true and false appear as distinct="true" and ordered="false". The unbound
		// ?l is left out of the third result, and the N3 backslash escapes are dropped before XML
		// escaping.
		assertEquals("<?xml version=\"1.0\"?>\n<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">\n<head>\n<variable name=\"x\"/>\n<variable name=\"l\"/>\n</head>\n"
				+ "<results distinct=\"true\" ordered=\"false\">\n<result>\n<binding name=\"x\"><uri>http://ex/a?b&amp;c</uri></binding>\n"
				+ "<binding name=\"l\"><literal xml:lang=\"en\">x &quot;&lt;y&gt;&quot;</literal></binding>\n</result>\n"
				+ "<result>\n<binding name=\"x\"><bnode>b1</bnode></binding>\n"
				+ "<binding name=\"l\"><literal datatype=\"http://www.w3.org/2001/XMLSchema#integer\">5</literal></binding>\n</result>\n"
				+ "<result>\n<binding name=\"x\"><uri>http://ex/c</uri></binding>\n</result>\n</results>\n</sparql>\n", out(0));
		// JSON keeps '&' as it is, labels the datatyped value "typed-literal", and leaves the
		// unbound variable out of the third object.
		assertEquals("{\"head\":{\"vars\":[\"x\",\"l\"]},\"results\":{\"bindings\":[\n"
				+ "{\"x\":{\"type\":\"uri\",\"value\":\"http://ex/a?b&c\"},\"l\":{\"type\":\"literal\",\"xml:lang\":\"en\",\"value\":\"x \\\"<y>\\\"\"}},\n"
				+ "{\"x\":{\"type\":\"bnode\",\"value\":\"b1\"},\"l\":{\"type\":\"typed-literal\",\"datatype\":\"http://www.w3.org/2001/XMLSchema#integer\",\"value\":\"5\"}},\n"
				+ "{\"x\":{\"type\":\"uri\",\"value\":\"http://ex/c\"}}\n]}}\n", out(1));
		// Text and HTML show the N3 form of each term, backslashes included, and leave an empty
		// cell for the unbound value. The N-Quads form writes UNBOUND instead.
		assertEquals("?x\t?l\n<http://ex/a?b&c>\t\"x \\\"<y>\\\"\"@en\n_:b1\t\"5\"^^<http://www.w3.org/2001/XMLSchema#integer>\n<http://ex/c>\t\n", out(2));
		assertEquals("<html><body><table border=\"1\">\n<tr><th>?x</th><th>?l</th></tr>\n"
				+ "<tr><td><a href=\"http://ex/a?b&amp;c\">&lt;http://ex/a?b&amp;c&gt;</a></td><td>&quot;x \\&quot;&lt;y&gt;\\&quot;&quot;@en</td></tr>\n"
				+ "<tr><td>_:b1</td><td>&quot;5&quot;^^&lt;http://www.w3.org/2001/XMLSchema#integer&gt;</td></tr>\n"
				+ "<tr><td><a href=\"http://ex/c\">&lt;http://ex/c&gt;</a></td><td></td></tr>\n</table></body></html>\n", out(3));
		assertEquals("?x ?l .\n<http://ex/a?b&c> \"x \\\"<y>\\\"\"@en .\n_:b1 \"5\"^^<http://www.w3.org/2001/XMLSchema#integer> .\n<http://ex/c> UNBOUND .\n", out(4));
	}
}
