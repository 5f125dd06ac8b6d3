/*
 * Divides the first literal argument by the second as numbers, choosing the arithmetic type from
 * the wider operand in the order double, float, long, int, short, byte. Both literals are parsed
 * into numeric literals, and a parse failure or a non-literal argument raises
 * UnsupportedArgumentException.
 */
package org.semanticweb.yars2.query.algebra.filter.num;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.query.algebra.filter.BinaryOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class Divide extends BinaryOperator
{
	public Divide()
	{
		super();
	}
	
	public Divide(ArrayList<FilterOperator> args) throws UnsupportedArgumentException
	{
		super(args);
	}
	
	public Divide(FilterOperator arg1, FilterOperator arg2)
	{
		super(arg1, arg2);
	}
	
	@Override
	public NumericLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException
	{
		// Only the first two nodes are read, as dividend and divisor; with fewer than two,
		// ArrayList.get throws IndexOutOfBoundsException.
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);
		if(n1 instanceof Literal && n2 instanceof Literal)
		{
			NumericLiteral nl1 = null;
			NumericLiteral nl2 = null;

			try
			{
				nl1 = NumericLiteral.getNumericLiteral((Literal) n1);
				nl2 = NumericLiteral.getNumericLiteral((Literal) n2);
			}
			catch (ParseException e)
			{
				throw new UnsupportedArgumentException("Error parsing number arguments for Add... " + e.getMessage());
			}
			Number nm1 = nl1.getNumber();
			Number nm2 = nl2.getNumber();
			// Integer 7 and Double 2 take this branch and give 3.5. A zero divisor here yields
			// infinity or NaN rather than an exception.
			if(nm1 instanceof Double || nm2 instanceof Double)
			{
				return new NumericLiteral(nm1.doubleValue() / nm2.doubleValue());
			}
			else if(nm1 instanceof Float || nm2 instanceof Float)
			{
				return new NumericLiteral(nm1.floatValue() / nm2.floatValue());
			}
			else if(nm1 instanceof Long || nm2 instanceof Long)
			{
				// Integer branches truncate toward zero, so Integer 7 over Integer 2 gives 3. A
				// zero divisor throws ArithmeticException, which is not wrapped.
				return new NumericLiteral(nm1.longValue() / nm2.longValue());
			}
			else if(nm1 instanceof Integer || nm2 instanceof Integer)
			{
				return new NumericLiteral(nm1.intValue() / nm2.intValue());
			}
			else if(nm1 instanceof Short || nm2 instanceof Short)
			{
				// Short and byte operands promote to int, so these quotients reach the constructor
				// as int. The byte branch needs both operands to be Byte.
				return new NumericLiteral(nm1.shortValue() / nm2.shortValue());
			}
			else if(nm1 instanceof Byte && nm2 instanceof Byte)
			{
				return new NumericLiteral(nm1.byteValue() / nm2.byteValue());
			}
			
			// something unexpected slipped through, use double
			return new NumericLiteral(nm1.doubleValue() / nm2.doubleValue());
		}
		else
		{
			throw new UnsupportedArgumentException("Cannot perform Multiply operation on " + n1.getClass().getSimpleName() + " and " + n2.getClass().getSimpleName() + " arguments."); 
		}
	}
	
	@Override
	public String toString()
	{
		return "( " + _args.get(0) + " / " + _args.get(1) + " )";
	}
}
