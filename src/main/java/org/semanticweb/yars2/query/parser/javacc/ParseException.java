package org.semanticweb.yars2.query.parser.javacc;

/**
 * A query that is not in the SPARQL the parser accepts; the message tells where and why.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message){
		super(message);
	}
}
