/*
 * Runs queries through SPARQLAlgebraTransformer alone and then through YARSAlgebraTransformer, and
 * checks plan shapes, mostly from the printed plan text. The tests cover variable selection, empty
 * groups, CONSTRUCT templates with graphs, DESCRIBE, OPTIONAL with filters, range pushing into
 * quads, keyword and binding-limit filter functions, and building a ranged quad by hand.
 */
package org.semanticweb.yars2.query.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.sparql.OpDistinct;
import org.semanticweb.yars2.query.algebra.sparql.OpLeftJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpProject;
import org.semanticweb.yars2.query.algebra.sparql.OpZ;
import org.semanticweb.yars2.query.algebra.sparql.out.OpConstruct;
import org.semanticweb.yars2.query.parser.QueryParser;

/**
 * Plan rules of the parser and both plan transformers.
 */
public class TransformTest {
	/**
	 * Function IRIs used in FILTER calls below: the keyword search function and the binding-limit
	 * function.
	 */
	static final String KW="<http://sw.deri.org/2006/07/yars2/keyword>";
	static final String BL="<http://sw.deri.org/2006/07/yars2/binding-limit>";

	static Operator sparql(String q) throws Exception {
		return new SPARQLAlgebraTransformer().transform(QueryParser.parse(q));
	}

	/**
	 * Builds the SPARQL algebra first and then rewrites it, so every YARS plan tested here has
	 * passed through both transformers in that order.
	 */
	static Operator yars(String q) throws Exception {
		return new YARSAlgebraTransformer().transform(sparql(q));
	}

	@Test
	public void selectAllSkipsBlankNodesAndEmptyGroupIsZ() throws Exception {
		Operator op=sparql("SELECT * WHERE { ?s <http://p> _:b . _:b <http://q> ?x }");
		// SELECT * over a pattern with _:b yields only ?s and ?x.
		assertEquals(2,op.getVariables().size());
		// An empty group becomes OpZ, and a filter over an empty group prints as a filter over Z.
		assertTrue(yars("SELECT * {}") instanceof OpZ);
		assertTrue(yars("SELECT * { FILTER(true) }").toString().startsWith("FILTER( Z"));
	}

	@Test
	public void constructWithGraphTemplate() throws Exception {
		String q="CONSTRUCT { ?s <http://q> ?o . GRAPH <http://g> { ?o <http://r> ?s } } WHERE { ?s <http://p> ?o }";
		OpConstruct c=(OpConstruct)sparql(q);
		ArrayList<Triple> t=c.getConstructTemplate();
		// The default-graph template entry stays a plain Triple, while the GRAPH entry becomes a
		// Quad carrying its context.
		assertFalse(t.get(0) instanceof Quad);
		assertEquals("<http://g>",((Quad)t.get(1)).getContext().toN3());
		Operator y=yars(q);
		// The YARS plan wraps the CONSTRUCT in an OpDistinct.
		assertTrue(y instanceof OpDistinct && ((OpDistinct)y).getSubOperator() instanceof OpConstruct);
	}

	@Test
	public void describeConstantsBecomeAUnion() throws Exception {
		String y=yars("DESCRIBE <http://a> <http://b>").toString();
		// Constant resources with no WHERE clause become a union of per-resource constructs with
		// no join. With a WHERE clause, the plan joins it with the construct.
		assertTrue(y, y.startsWith("DISTINCT( CONSTRUCT(") && y.contains("UNION(") && !y.contains("JOIN("));
		y=yars("DESCRIBE ?s WHERE { ?s <http://p> 5 }").toString();
		assertTrue(y, y.contains("JOIN(") && y.contains("CONSTRUCT("));
	}

	@Test
	public void optionalWithFilter() throws Exception {
		String q="SELECT ?s ?r WHERE { ?s <http://p> ?o OPTIONAL { ?o <http://q> ?r FILTER(?r > 5) } }";
		OpLeftJoin lj=(OpLeftJoin)((OpProject)sparql(q)).getSubOperator();
		// The filter inside OPTIONAL is attached to the left join itself, not left as a separate
		// filter.
		assertEquals(1,lj.getFilterOperator().size());
		String y=yars(q).toString();
		assertTrue(y, y.contains("LEFTJOIN(") && y.contains("RANGEQUAD( ?o <http://q> ?r"));
	}

	@Test
	public void filtersAllKeptAndRangesPushed() throws Exception {
		// two bounds on one variable in a join both reach the quad
		String y=yars("SELECT ?s WHERE { ?s <http://p> ?o . ?s <http://q> ?x FILTER(?o > 1 && ?o < 10) FILTER(regex(?x, \"a\")) }").toString();
		// Both bounds on ?o stay in the plan and are pushed into a ranged quad, and the regex
		// filter is kept.
		assertTrue(y, y.contains("( ?o > ") && y.contains("( ?o < ") && y.contains("RANGEQUAD(") && y.contains("Regex("));
		// a range over two variables is kept as a filter
		y=yars("SELECT ?s WHERE { ?s <http://p> ?o . ?s <http://q> ?x FILTER(?o < ?x) }").toString();
		// A comparison between two variables has no constant bound to push, so it stays as a
		// filter.
		assertTrue(y, y.contains("( ?o < ?x )"));
		// a filter before a keyword search is not dropped
		y=yars("SELECT ?s WHERE { ?s <http://p> ?o FILTER(?o != 3) FILTER "+KW+"(?s, \"x\") }").toString();
		assertTrue(y, y.contains("KEYWORD( ?s") && y.contains("!="));
	}

	@Test
	public void keywordAndBindingLimit() throws Exception {
		String y=yars("SELECT ?s ?sc WHERE { ?s <http://p> ?o FILTER "+KW+"(?o, \"semantic web\"@en, 10, ?sc) }").toString();
		// Either printing of the score variable is accepted.
		assertTrue(y, y.contains("KEYWORD( ?o , \"semantic web\"@en , 10 , sc )") || y.contains("KEYWORD( ?o , \"semantic web\"@en , 10 , ?sc )"));
		y=yars("SELECT ?s WHERE { ?s <http://p> ?o FILTER(?o > 2) FILTER "+BL+"(?s, 3, 1) }").toString();
		// The arguments (?s, 3, 1) print as limit 3 and offset 1, so the second argument is the
		// limit and the third the offset. The range filter on ?o survives alongside.
		assertTrue(y, y.contains("BINDINGLIMIT(") && y.contains("offset:1 , limit:3") && y.contains("?o > "));
	}

	@Test
	public void rangedQuadWithoutOrFromListOfRanges() throws Exception {
		org.semanticweb.yars2.query.algebra.filter.noop.Noop o=new org.semanticweb.yars2.query.algebra.filter.noop.Noop(new org.semanticweb.yars.nx.Variable("o"));
		org.semanticweb.yars2.query.algebra.filter.noop.Noop one=new org.semanticweb.yars2.query.algebra.filter.noop.Noop(new org.semanticweb.yars.nx.NumericLiteral(1));
		org.semanticweb.yars2.query.algebra.yars2.OpQuad q=new org.semanticweb.yars2.query.algebra.yars2.OpQuad(
				new Quad(new org.semanticweb.yars.nx.Variable("s"),new org.semanticweb.yars.nx.Resource("http://p"),o.getNode(),new org.semanticweb.yars.nx.Variable("c")));
		// A ranged quad with no range operators still prints as RANGEQUAD.
		assertTrue(new org.semanticweb.yars2.query.algebra.yars2.OpRangedQuad(q).toString().startsWith("RANGEQUAD("));
		ArrayList<org.semanticweb.yars2.query.algebra.filter.RangeOperator> r=new ArrayList<org.semanticweb.yars2.query.algebra.filter.RangeOperator>();
		r.add(new org.semanticweb.yars2.query.algebra.filter.bool.GreaterThan(o,one));
		// A second range on ?o with the constant on the left, 1 < ?o, is accepted and
		// addRangeOperator returns true.
		assertTrue(new org.semanticweb.yars2.query.algebra.yars2.OpRangedQuad(q,r).addRangeOperator(new org.semanticweb.yars2.query.algebra.filter.bool.LessThan(one,o)));
	}
}
