/*
 * Negates one literal argument, keeping its numeric type where the number is an int, short, byte,
 * long or float, and otherwise negating it as a double. A literal that does not parse as a number,
 * or any non-literal argument, raises UnsupportedArgumentException.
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

public class Minus extends UnaryOperator
{
	public Minus()
	{
		super();
	}
	
	public Minus(ArrayList<FilterOperator> args) throws UnsupportedArgumentException
	{
		super(args);
	}
	
	public Minus(FilterOperator arg)
	{
		super(arg);
		
	}
	
	@Override
	public NumericLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException
	{
		Node n1 = ns.get(0);
		if(n1 instanceof NumericLiteral || n1 instanceof Literal)
		{
			try
			{
				// An argument that is already a numeric literal is used as is; any other literal
				// is parsed first.
				NumericLiteral nl = (n1 instanceof NumericLiteral) ? (NumericLiteral) n1 : NumericLiteral.getNumericLiteral((Literal) n1);
				Number n = nl.getNumber();
				if(n instanceof Integer)
				{
					// Multiplying by -1 wraps at the minimum value, so Integer.MIN_VALUE stays
					// negative. The short and byte branches promote to int, so a short -32768
					// becomes int 32768.
					return new NumericLiteral(n.intValue() * -1);
				}
				if(n instanceof Short)
				{
					return new NumericLiteral(n.shortValue() * -1);
				}
				if(n instanceof Byte)
				{
					return new NumericLiteral(n.byteValue() * -1);
				}
				if(n instanceof Long)
				{
					return new NumericLiteral(n.longValue() * -1L);
				}
				if(n instanceof Float)
				{
					return new NumericLiteral(n.floatValue() * -1.0f);
				}
				// default, use double
				return new NumericLiteral(n.doubleValue() * -1.0);
			}
			catch(NumberFormatException nfe)
			{
				// Both kinds of parse failure map to the same message naming the literal.
				throw new UnsupportedArgumentException("Cannot perform UnaryMinus operation on non-numeric literal argument " + n1.toString() + ".");
			}
			catch(ParseException pe)
			{
				throw new UnsupportedArgumentException("Cannot perform UnaryMinus operation on non-numeric literal argument " + n1.toString() + ".");
			}
		}
		else
		{
			throw new UnsupportedArgumentException("Cannot perform UnaryMinus operation on " + n1.getClass().getSimpleName() + " argument."); 
		}
	}
	
	@Override
	public String toString()
	{
		return "-" + _args.get(0);
	}
}
