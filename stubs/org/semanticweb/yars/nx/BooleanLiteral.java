// Stand-in for the outside node library: only the members this project calls, written from its callers.
package org.semanticweb.yars.nx;

import org.semanticweb.yars.nx.parser.ParseException;

/** The two xsd:boolean literals. */
public class BooleanLiteral extends Literal {
	private static final long serialVersionUID = 1L;
	static final Resource BOOLEAN = new Resource(NumericLiteral.XSD + "boolean");

	public static final BooleanLiteral TRUE = new BooleanLiteral("true");
	public static final BooleanLiteral FALSE = new BooleanLiteral("false");

	BooleanLiteral(String data) {
		super(data, null, BOOLEAN);
	}

	public boolean toBoolean() {
		return getData().equals("true");
	}

	/**
	 * @return the effective boolean value of a literal
	 * @throws ParseException if the literal has none
	 */
	public static BooleanLiteral getEffectiveBooleanLit(Literal l) throws ParseException {
		Resource dt = l.getDatatype();
		if (dt != null && dt.equals(BOOLEAN))
			return l.getData().equals("true") || l.getData().equals("1") ? TRUE : FALSE;
		if (dt == null || dt.equals(STRING))
			return l.getData().length() > 0 ? TRUE : FALSE;
		try {
			Number n = NumericLiteral.parse(l.getData().trim(), dt);
			if (n != null)
				return n.doubleValue() != 0 && !Double.isNaN(n.doubleValue()) ? TRUE : FALSE;
		} catch (NumberFormatException e) {
			return FALSE;
		}
		throw new ParseException("No effective boolean value: " + l.toN3());
	}
}
