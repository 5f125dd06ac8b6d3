/*
 * Applies unary plus to one literal argument by parsing it into a numeric literal, so a numeric
 * literal comes back as a typed number with its value unchanged.
 */
package org.semanticweb.yars2.query.algebra.filter.num;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class Plus extends UnaryOperator
{
	public Plus()
	{
		super();
	}
	
	public Plus(ArrayList<FilterOperator> args) throws UnsupportedArgumentException
	{
		super(args);
	}
	
	public Plus(FilterOperator arg)
	{
		super(arg);
		
	}
	
	@Override
	public Literal executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException
	{
		// Only the first node of ns is read.
		Node n1 = ns.get(0);
		// Any non-literal node, and any literal that fails number parsing with either exception,
		// becomes an UnsupportedArgumentException naming the argument.
		if(n1 instanceof Literal)
		{
			try
			{
				return NumericLiteral.getNumericLiteral((Literal) n1);
			}
			catch(NumberFormatException nfe)
			{
				throw new UnsupportedArgumentException("Cannot perform UnaryPlus operation on non-numeric literal argument " + n1.toString() + ".");
			}
			catch(ParseException pe)
			{
				throw new UnsupportedArgumentException("Cannot perform UnaryPlus operation on non-numeric literal argument " + n1.toString() + ".");
			}
		}
		else
		{
			throw new UnsupportedArgumentException("Cannot perform UnaryPlus operation on " + n1.getClass().getSimpleName() + " argument."); 
		}
	}
	
	/**
	 * Renders as the argument's text after a plus sign, with no surrounding parentheses.
	 */
	@Override
	public String toString()
	{
		return "+" + _args.get(0);
	}
}
