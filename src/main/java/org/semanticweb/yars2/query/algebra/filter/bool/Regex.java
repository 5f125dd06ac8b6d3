/*
 * Evaluates the REGEX filter test. The first argument's lexical data is the text, the second is a
 * Java regular expression, and an optional third holds flag letters. The flags are trimmed,
 * lowercased, mapped one by one to java.util.regex.Pattern options, and ORed together by
 * getBitMask before compiling. The result is TRUE when the pattern matches anywhere in the text,
 * while an unknown flag letter, bad pattern syntax or a non-literal argument raises
 * UnsupportedArgumentException.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

/** Case insensitive, multi line, dot is all, remove whitespace
 * 
 */
public class Regex extends FilterOperator {
	/**
	 * These are the letters accepted in the third argument, and each maps to one Pattern constant
	 * in executeOperation.
	 */
	public static final char CASE_INSENSITIVE = 'i';
	public static final char DOT_ALL = 's';
	public static final char MULTI_LINE = 'm';
	public static final char REMOVE_WHITESPACE = 'x';

	public Regex() {
	}

	public Regex(ArrayList<FilterOperator> args)
			throws UnsupportedArgumentException {
		super(args);
		// Only this list constructor checks the argument count; the two- and three-argument
		// constructors have a fixed count.
		if (args.size() != 2 && args.size() != 3)
			throw new UnsupportedArgumentException(getClass().getSimpleName()
					+ " binary operator only accepts two or three arguments");
	}

	public Regex(FilterOperator arg1, FilterOperator arg2) {
		super(arg1, arg2);
	}
	
	public Regex(FilterOperator arg1, FilterOperator arg2, FilterOperator arg3) {
		super(arg1, arg2, arg3);
	}

	public BooleanLiteral executeOperation(ArrayList<Node> ns)
			throws UnsupportedArgumentException {
		Node lt = ns.get(0);
		Node lp = ns.get(1);
		Node lf = null;
		if(ns.size() == 3 )
			lf = ns.get(2);
		
		if (lt instanceof Literal && lp instanceof Literal
				&& (lf == null || lf instanceof Literal)) {
			String text = ((Literal) lt).getData();
			String pattern = ((Literal) lp).getData();
			try {
				String flag;
				Pattern p;
				// Because of trim and toLowerCase, " I " is read as "i", and a blank flag string
				// compiles the pattern with no options.
				if(lf!= null && (flag = ((Literal) lf).getData().trim().toLowerCase() ).length() > 0){
					int[] flags = new int[flag.length()];
					for(int i = 0 ; i < flag.length() ; i++){
						char c = flag.charAt(i);
						if(c == CASE_INSENSITIVE){
							flags[i] = Pattern.CASE_INSENSITIVE;
						}
						else if(c == DOT_ALL){
							flags[i] = Pattern.DOTALL;
						}
						else if(c == MULTI_LINE){
							flags[i] = Pattern.MULTILINE;
						}
						else if(c == REMOVE_WHITESPACE){
							flags[i] = Pattern.COMMENTS;
						}
						else{
							// A single unknown letter rejects the whole flag string, which is
							// quoted in the message.
							throw new UnsupportedArgumentException("Cannot recognise REGEX flag :" + flag + "." + 
									"Must be " + CASE_INSENSITIVE + " " + DOT_ALL + " " + MULTI_LINE + " or " + REMOVE_WHITESPACE);
						}
					}
					p = Pattern.compile(pattern, getBitMask(flags));
				}
				else{
					p = Pattern.compile(pattern);
				}
				Matcher m = p.matcher(text);
				// find looks for a match anywhere, so pattern "b" matches text "abc" without
				// anchors.
				if (m.find())
					return BooleanLiteral.TRUE;
				else
					return BooleanLiteral.FALSE;
			} catch (PatternSyntaxException e) {
				throw new UnsupportedArgumentException(
						"Cannot compile pattern " + pattern.toString() + ".\n"
								+ e.getMessage());
			}
		} else {
			throw new UnsupportedArgumentException(
					"Cannot perform Regex operation on "
							+ lt.getClass().getSimpleName() + " "
							+ lp.getClass().getSimpleName() + " arguments.");
		}
	}

	/**
	 * ORs the option bits into one mask. For example, "is" yields CASE_INSENSITIVE | DOTALL, and a
	 * repeated letter such as "ii" changes nothing. An empty array gives 0, meaning no options.
	 */
	private int getBitMask(int[] masks) {
		if (masks == null || masks.length == 0)
			return 0;
		else if (masks.length == 1)
			return masks[0];
		else {
			int bm = masks[0];
			for (int i = 1; i < masks.length; i++)
				bm |= masks[i];
			return bm;
		}
	}
}
