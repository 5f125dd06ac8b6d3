/*
 * Unchecked exception for wrong argument counts or valuations; as an IllegalArgumentException,
 * callers need not declare it.
 */
package org.semanticweb.yars2.query.algebra.filter;

public class UnsupportedArgumentException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public UnsupportedArgumentException(){
		super();
	}
	
	public UnsupportedArgumentException(String message){
		super(message);
	}
	
	public UnsupportedArgumentException(Exception ex){
		super(ex);
	}
}
