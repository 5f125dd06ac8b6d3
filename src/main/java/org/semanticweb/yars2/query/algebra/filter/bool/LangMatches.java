/*
 * Matches a language tag against a comma-separated list of language ranges. executeOperation
 * passes the first literal's data as the tag and the second literal's data as the range list to
 * match. match splits the list with split, tests the ranges in order and returns TRUE at the first
 * one that matches. Non-literal arguments throw UnsupportedArgumentException.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.filter.BinaryOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class LangMatches extends BinaryOperator {

	public LangMatches() {
		super();
	}

	public LangMatches(ArrayList<FilterOperator> args)
			throws UnsupportedArgumentException {
		super(args);
	}

	public LangMatches(FilterOperator arg1, FilterOperator arg2) {
		super(arg1, arg2);
	}

	public BooleanLiteral executeOperation(ArrayList<Node> ns)
			throws UnsupportedArgumentException {

		Node n1 = ns.get(0);
		Node n2 = ns.get(1);

		if (n1 instanceof Literal && n2 instanceof Literal) {

			if (match(((Literal) n1).getData(), ((Literal) n2).getData())) {
				return BooleanLiteral.TRUE;
			} else {
				return BooleanLiteral.FALSE;
			}
		} else {
			throw new UnsupportedArgumentException(
					"Cannot perform LangMatches operation on "
							+ n1.getClass().getSimpleName() + " "
							+ n2.getClass().getSimpleName() + " arguments.");
		}
	}

	/**
	 * Splits on commas and trims each piece, so "en, de" yields the ranges "en" and "de"; an empty
	 * input yields a single empty range.
	 */
	private String[] split(String langRange) {
		String[] ss = langRange.split(",");

		for (int i = 0; i < ss.length; i++) {
			ss[i] = ss[i].trim();
		}

		return ss;
	}

	private boolean match(String lang, String langRanges) {

		String[] lrs = split(langRanges);

		for (String lr : lrs) {

			// a lone wildcard matches any non-empty language tag
			if (lr.equals("*") && lang != null && lang.length() != 0) {
				return true;
			}

			if (lr.contains("*") && !lr.equals("*")) {
				// Semantics of the wildcard * are either
				// *something
				// something*
				// *something*

				if (lr.startsWith("*") && !lr.endsWith("*")) {
					// "*gb" matches "en-GB": the text after the star must end the tag, ignoring
					// case.
					if (lang.toLowerCase().endsWith(lr.substring(1).toLowerCase()))
						return true;
				} else if (lr.endsWith("*") && !lr.startsWith("*")) {
					// "en*" matches any tag that begins with "en", ignoring case.
					if (lang.toLowerCase().startsWith(lr.substring(0, lr.length() - 1).toLowerCase()))
						return true;
				} else if (lr.startsWith("*") && lr.endsWith("*")) {
					// "*en*" matches any tag that contains the inner text anywhere, ignoring case.
					if (lang.toLowerCase().contains(lr.substring(1, lr.length() - 1).toLowerCase()))
						return true;
				} else { // multiple wildcards
					// Ranges with stars only in the middle are split at each star, and every piece
					// must occur somewhere in the tag, case-sensitively and in any order; for
					// example "e*GB" needs both "e" and "GB".
					String[] wcs = lr.split("\\*");

					boolean match = true;
					for (String wc : wcs) {
						if (!lang.contains(wc)) {
							match = false;
							break;
						}
					}
					if (match) {
						return true;
					}
				}
			// basic prefix filtering
			} else if (lang.toLowerCase().startsWith(lr.toLowerCase())) {
				return true;
			}
		}

		return false;
	}
}
