/*
 * Parses each expression inside an ASK query, takes the filter operator the parser built, and
 * evaluates it directly on supplied values. The tests cover numeric type promotion and division,
 * boolean ordering, effective boolean values, unbound arguments, regex flags and langMatches
 * patterns. Each call parses a fresh query, so the cases share no state.
 */
package org.semanticweb.yars2.query.algebra.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;
import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.element.Filter;
import org.semanticweb.yars2.query.element.Group;
import org.semanticweb.yars2.query.parser.QueryParser;

/**
 * Filter conditions as parsed, evaluated on the values of their variables in order.
 */
public class FilterOperatorTest {

	/**
	 * In the parsed where group, element 0 is the triple pattern and element 1 is the filter
	 * wrapping the expression.
	 */
	static Node eval(String expr, Node... vals) throws Exception {
		Query q=QueryParser.parse("ASK { ?x <http://p> ?y FILTER("+expr+") }");
		FilterOperator f=((Filter)((Group)q.getWhere()).get(1)).getFilter();
		return f.evaluate(vals);
	}

	@Test
	public void numericPromotion() throws Exception {
		// An integer plus a decimal gives the double 3.5, while integer-only arithmetic stays an
		// Integer, here 3 * 2 + 1 = 7.
		assertEquals(3.5,((NumericLiteral)eval("?x + 2.5",new NumericLiteral(1))).getNumber());
		assertEquals(7,((NumericLiteral)eval("?x * 2 + 1",new NumericLiteral(3))).getNumber());
		// 10000000000 is beyond the int range, so the result must stay a Long. Division truncates
		// as well: 10000000000 / 3 gives 3333333333.
		assertEquals(10000000001L,((NumericLiteral)eval("?x + 1",new NumericLiteral(10000000000L))).getNumber());
		// The double 2.0 equals the integer 2, and the float 9.5 compares below the integer 10.
		assertEquals(BooleanLiteral.TRUE,eval("?x = 2",new NumericLiteral(2.0)));
		assertEquals(BooleanLiteral.TRUE,eval("?x < 10",new NumericLiteral(9.5f)));
		assertEquals(9999999999L,((NumericLiteral)eval("?x - 1",new NumericLiteral(10000000000L))).getNumber());
		assertEquals(30000000003L,((NumericLiteral)eval("?x * 3",new NumericLiteral(10000000001L))).getNumber());
		assertEquals(3333333333L,((NumericLiteral)eval("?x / 3",new NumericLiteral(10000000000L))).getNumber());
		// decimals held as BigDecimal take the double fallback
		Node d=new NumericLiteral("1.5",new Resource("http://www.w3.org/2001/XMLSchema#decimal"),new BigDecimal("1.5"));
		// Both operands are the BigDecimal 1.5, and 1.5 / 1.5 comes back as the Double 1.0.
		assertEquals(1.0,((NumericLiteral)eval("?x / ?y",d,d)).getNumber());
	}

	@Test
	public void booleanOrdering() throws Exception {
		// true orders above false in both strict and non-strict comparisons.
		assertEquals(BooleanLiteral.TRUE,eval("?x > false",BooleanLiteral.TRUE));
		assertEquals(BooleanLiteral.TRUE,eval("?x >= false",BooleanLiteral.TRUE));
		assertEquals(BooleanLiteral.TRUE,eval("?x < true",BooleanLiteral.FALSE));
	}

	@Test
	public void effectiveBooleanValue() throws Exception {
		// An empty plain literal counts as false and a non-empty one as true. The number 0 is
		// false, so !0 is true.
		assertEquals(BooleanLiteral.FALSE,eval("?x && true",new Literal("")));
		assertEquals(BooleanLiteral.TRUE,eval("?x || false",new Literal("a")));
		assertEquals(BooleanLiteral.TRUE,eval("!?x",new NumericLiteral(0)));
	}

	@Test
	public void unboundArguments() throws Exception {
		// bound is the one case shown that accepts an Unbound argument. Comparing an Unbound with
		// > throws UnsupportedArgumentException.
		assertEquals(BooleanLiteral.FALSE,eval("bound(?x)",new Unbound()));
		assertEquals(BooleanLiteral.TRUE,eval("bound(?x)",new Resource("http://a")));
		try{
			eval("?x > 1",new Unbound());
			fail();
		}catch(UnsupportedArgumentException e){
		}
	}

	@Test
	public void regexFlagsAndLangMatches() throws Exception {
		// Regex matching is case-sensitive unless the "i" flag is given. An unknown flag such as
		// "q" is rejected with UnsupportedArgumentException.
		assertEquals(BooleanLiteral.FALSE,eval("regex(?x, \"^AB\")",new Literal("abc")));
		assertEquals(BooleanLiteral.TRUE,eval("regex(?x, \"^AB\", \"i\")",new Literal("abc")));
		try{
			eval("regex(?x, \"a\", \"q\")",new Literal("abc"));
			fail();
		}catch(UnsupportedArgumentException e){
		}
		// The range "en" matches the tag "en-GB", while "de, fr" does not match "en".
		assertEquals(BooleanLiteral.TRUE,eval("langMatches(?x, \"en\")",new Literal("en-GB")));
		assertEquals(BooleanLiteral.FALSE,eval("langMatches(?x, \"de, fr\")",new Literal("en")));
		// "*" matches any non-empty tag but not the empty one. A pattern with inner wildcards,
		// "*n-G*", matches "en-GB".
		assertEquals(BooleanLiteral.TRUE,eval("langMatches(?x, \"*\")",new Literal("en")));
		assertEquals(BooleanLiteral.FALSE,eval("langMatches(?x, \"*\")",new Literal("")));
		assertEquals(BooleanLiteral.TRUE,eval("langMatches(?x, \"*n-G*\")",new Literal("en-GB")));
	}
}
