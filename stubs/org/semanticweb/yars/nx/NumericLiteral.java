// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

import org.semanticweb.yars.nx.parser.ParseException;

/** A literal of a numeric XML Schema datatype, with its value. */
public class NumericLiteral extends Literal {
	private static final long serialVersionUID = 1L;
	static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	private final Number _number;

	public NumericLiteral(String data, Resource datatype, Number number) {
		super(data, null, datatype);
		_number = number;
	}

	public NumericLiteral(int i) {
		this(Integer.toString(i), new Resource(XSD + "integer"), Integer.valueOf(i));
	}

	public NumericLiteral(long l) {
		this(Long.toString(l), new Resource(XSD + "long"), Long.valueOf(l));
	}

	public NumericLiteral(float f) {
		this(Float.toString(f), new Resource(XSD + "float"), Float.valueOf(f));
	}

	public NumericLiteral(double d) {
		this(Double.toString(d), new Resource(XSD + "double"), Double.valueOf(d));
	}

	public Number getNumber() {
		return _number;
	}

	/** Compares by value, whatever the datatypes. */
	public int compareTo(NumericLiteral nl) {
		Number a = _number, b = nl._number;
		if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long))
			return Long.compare(a.longValue(), b.longValue());
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	/**
	 * @return the literal as a number, read by its datatype; a plain literal
	 * is read if it looks like a number
	 * @throws ParseException if the literal is not numeric
	 */
	public static NumericLiteral getNumericLiteral(Literal l) throws ParseException {
		if (l instanceof NumericLiteral)
			return (NumericLiteral)l;
		Number n = parse(l.getData().trim(), l.getDatatype());
		if (n == null)
			throw new ParseException("Not a numeric literal: " + l.toN3());
		return new NumericLiteral(l.getData(), l.getDatatype(), n);
	}

	/** @return the value, or null if the datatype is not numeric */
	static Number parse(String s, Resource dt) throws NumberFormatException {
		String t = dt == null || dt.equals(STRING) ? null : dt.toString();
		if (t != null && !t.startsWith(XSD))
			return null;
		t = t == null ? null : t.substring(XSD.length());
		if (t == null) {
			try {
				return parse(s, new Resource(XSD + (s.matches("[+-]?[0-9]+") ? "integer" : "double")));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (t.equals("float"))
			return Float.valueOf(s);
		if (t.equals("double") || t.equals("decimal"))
			return Double.valueOf(s);
		if (t.endsWith("nteger") || t.equals("int") || t.equals("long") || t.equals("short") || t.equals("byte")
				|| t.startsWith("unsigned")) {
			long v = Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
			if (v == (int)v)
				return Integer.valueOf((int)v);
			return Long.valueOf(v);
		}
		return null;
	}
}
