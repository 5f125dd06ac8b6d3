// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Node;

/**
 * Reads N-Quads line by line from a reader; next() gives null for a line
 * that does not parse, and blank and comment lines are skipped.
 */
public class NqParser implements Iterator<Node[]> {
	private final BufferedReader _in;
	private String _line;

	public NqParser(Reader in, boolean strict) {
		_in = in instanceof BufferedReader ? (BufferedReader)in : new BufferedReader(in);
		_line = readLine();
	}

	private String readLine() {
		try {
			String l;
			while ((l = _in.readLine()) != null) {
				String t = l.trim();
				if (t.length() > 0 && !t.startsWith("#"))
					return l;
			}
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean hasNext() {
		return _line != null;
	}

	public Node[] next() {
		if (_line == null)
			throw new NoSuchElementException();
		String l = _line;
		_line = readLine();
		try {
			return NxParser.parseNodes(l);
		} catch (ParseException e) {
			return null;
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
