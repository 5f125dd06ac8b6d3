// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

/**
 * A literal. The data is kept in its N-Triples escaped form, as it stands
 * between the quotes in a file.
 */
public class Literal extends Node {
	private static final long serialVersionUID = 1L;
	public static final Resource STRING = new Resource("http://www.w3.org/2001/XMLSchema#string");

	private final String _data;
	private final String _lang;
	private final Resource _dt;

	public Literal(String data) {
		this(data, null, null);
	}

	public Literal(String data, Resource datatype) {
		this(data, null, datatype);
	}

	public Literal(String data, String lang, Resource datatype) {
		_data = data;
		_lang = lang;
		_dt = datatype;
	}

	public String getData() {
		return _data;
	}

	/** @return the data with the N-Triples escapes decoded */
	public String getUnescapedData() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _data.length(); i++) {
			char c = _data.charAt(i);
			if (c != '\\' || i + 1 == _data.length()) {
				sb.append(c);
				continue;
			}
			char e = _data.charAt(++i);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'u':
				if (i + 4 < _data.length()) {
					sb.append((char)Integer.parseInt(_data.substring(i + 1, i + 5), 16));
					i += 4;
					break;
				}
			default: sb.append(e);
			}
		}
		return sb.toString();
	}

	public String getLanguageTag() {
		return _lang;
	}

	/** @return the datatype, or null for a plain literal */
	public Resource getDatatype() {
		return _dt;
	}

	public String toN3() {
		String n3 = "\"" + _data + "\"";
		if (_lang != null)
			return n3 + "@" + _lang;
		if (_dt != null)
			return n3 + "^^" + _dt.toN3();
		return n3;
	}

	public String toString() {
		return _data;
	}
}
