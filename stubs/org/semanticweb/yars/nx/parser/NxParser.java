// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;

/**
 * Reads N-Triples/N-Quads: one statement a line, of any number of nodes,
 * ending with " .". Blank lines and # comments are skipped; a line that does
 * not parse is reported on stderr and skipped.
 */
public class NxParser implements Iterator<Node[]> {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	private final BufferedReader _in;
	private Node[] _next;
	private int _line = 0;

	public NxParser(InputStream in) throws ParseException {
		this(new InputStreamReader(in, java.nio.charset.Charset.forName("UTF-8")));
	}

	/**
	 * The strict argument is ignored in this stub, so both constructors behave the same, whereas
	 * the library's parser uses the flag to choose how strictly each line is checked.
	 */
	public NxParser(InputStream in, boolean strict) {
		this(new InputStreamReader(in, java.nio.charset.Charset.forName("UTF-8")));
	}

	NxParser(Reader in) {
		_in = in instanceof BufferedReader ? (BufferedReader)in : new BufferedReader(in);
		_next = readNext();
	}

	private Node[] readNext() {
		String line;
		try {
			while ((line = _in.readLine()) != null) {
				_line++;
				try {
					Node[] ns = parseNodes(line);
					if (ns != null)
						return ns;
				} catch (ParseException e) {
					System.err.println("line " + _line + ": " + e.getMessage());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	public boolean hasNext() {
		return _next != null;
	}

	public Node[] next() {
		if (_next == null)
			throw new NoSuchElementException();
		Node[] n = _next;
		_next = readNext();
		return n;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/** @return the resource of "&lt;uri&gt;" or of a bare URI */
	public static Resource parseResource(String s) {
		s = s.trim();
		if (s.startsWith("<") && s.endsWith(">"))
			s = s.substring(1, s.length() - 1);
		return new Resource(s);
	}

	/**
	 * @return the nodes of one line, or null for a blank or comment line
	 */
	public static Node[] parseNodes(String line) throws ParseException {
		ArrayList<Node> ns = new ArrayList<Node>();
		int i = 0, n = line.length();
		while (true) {
			while (i < n && Character.isWhitespace(line.charAt(i)))
				i++;
			if (i == n)
				break;
			char c = line.charAt(i);
			int e;
			if (c == '#' && ns.isEmpty()) {
				break;
			} else if (c == '.' && line.substring(i + 1).trim().length() == 0) {
				break;
			} else if (c == '<') {
				e = line.indexOf('>', i);
				if (e < 0)
					throw new ParseException("unterminated URI: " + line);
				ns.add(new Resource(line.substring(i + 1, e)));
				i = e + 1;
			} else if (c == '_' && i + 1 < n && line.charAt(i + 1) == ':') {
				e = end(line, i);
				ns.add(new BNode(line.substring(i + 2, e)));
				i = e;
			} else if (line.startsWith("UNBOUND", i)) {
				ns.add(new Unbound());
				i += 7;
			} else if (c == '?') {
				e = end(line, i);
				ns.add(new Variable(line.substring(i + 1, e)));
				i = e;
			} else if (c == '"') {
				e = i + 1;
				while (e < n && line.charAt(e) != '"')
					e += line.charAt(e) == '\\' ? 2 : 1;
				if (e >= n)
					throw new ParseException("unterminated literal: " + line);
				String data = line.substring(i + 1, e);
				String lang = null;
				Resource dt = null;
				i = e + 1;
				if (i < n && line.charAt(i) == '@') {
					e = end(line, i);
					lang = line.substring(i + 1, e);
					i = e;
				} else if (line.startsWith("^^<", i)) {
					e = line.indexOf('>', i);
					if (e < 0)
						throw new ParseException("unterminated datatype: " + line);
					dt = new Resource(line.substring(i + 3, e));
					i = e + 1;
				}
				ns.add(literal(data, lang, dt));
			} else {
				throw new ParseException("unexpected '" + c + "' at " + i + ": " + line);
			}
		}
		return ns.isEmpty() ? null : ns.toArray(new Node[ns.size()]);
	}

	private static int end(String line, int i) {
		while (i < line.length() && !Character.isWhitespace(line.charAt(i)))
			i++;
		if (line.charAt(i - 1) == '.' && line.substring(i).trim().length() == 0)
			i--;
		return i;
	}

	/** @return a numeric or boolean literal where the datatype says so */
	private static Literal literal(String data, String lang, Resource dt) {
		if (dt != null && dt.toString().equals(XSD + "boolean")) {
			if (data.equals("true"))
				return BooleanLiteral.TRUE;
			if (data.equals("false"))
				return BooleanLiteral.FALSE;
		} else if (dt != null && dt.toString().startsWith(XSD) && !dt.equals(Literal.STRING)) {
			try {
				return NumericLiteral.getNumericLiteral(new Literal(data, dt));
			} catch (ParseException e) {
			} catch (NumberFormatException e) {
			}
		}
		return new Literal(data, lang, dt);
	}
}
