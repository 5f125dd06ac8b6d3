package org.semanticweb.yars2.query.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.sparql.OpDistinct;
import org.semanticweb.yars2.query.algebra.sparql.OpGraph;
import org.semanticweb.yars2.query.algebra.sparql.OpLeftJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpOrder;
import org.semanticweb.yars2.query.algebra.sparql.OpProject;
import org.semanticweb.yars2.query.algebra.sparql.OpSlice;
import org.semanticweb.yars2.query.algebra.sparql.OpUnion;
import org.semanticweb.yars2.query.algebra.sparql.OpZ;
import org.semanticweb.yars2.query.algebra.sparql.out.OpAsk;
import org.semanticweb.yars2.query.algebra.sparql.out.OpConstruct;
import org.semanticweb.yars2.query.algebra.yars2.distrib.OpDistributeQuery;
import org.semanticweb.yars2.query.parser.QueryParser;

/**
 * Each query form through the parser and both plan transformers.
 */
public class TransformTest {
	static final String KW="<http://sw.deri.org/2006/07/yars2/keyword>";
	static final String BL="<http://sw.deri.org/2006/07/yars2/binding-limit>";

	static Operator sparql(String q) throws Exception {
		return new SPARQLAlgebraTransformer().transform(QueryParser.parse(q));
	}

	static Operator yars(String q) throws Exception {
		return new YARSAlgebraTransformer().transform(sparql(q));
	}

	static int count(String s, String sub){
		return s.split(java.util.regex.Pattern.quote(sub),-1).length-1;
	}

	@Test
	public void select() throws Exception {
		String q="SELECT ?s ?x WHERE { ?s <http://p> ?o . ?o <http://q> ?x }";
		Operator op=sparql(q);
		assertTrue(op instanceof OpProject);
		assertEquals(Arrays.asList(new Variable("s"),new Variable("x")),op.getVariables());
		String y=yars(q).toString();
		assertTrue(y, y.contains("JOIN(") && y.contains("<http://p> ?o ?y2tempcon") && y.contains("<http://q> ?x ?y2tempcon"));
	}

	@Test
	public void selectAllSkipsBlankNodesAndEmptyGroupIsZ() throws Exception {
		Operator op=sparql("SELECT * WHERE { ?s <http://p> _:b . _:b <http://q> ?x }");
		assertEquals(2,op.getVariables().size());
		assertTrue(yars("SELECT * {}") instanceof OpZ);
		assertTrue(yars("SELECT * { FILTER(true) }").toString().startsWith("FILTER( Z"));
	}

	@Test
	public void ask() throws Exception {
		assertTrue(yars("ASK { <http://a> <http://p> ?o FILTER(?o != 1) }") instanceof OpAsk);
	}

	@Test
	public void constructWithGraphTemplate() throws Exception {
		String q="CONSTRUCT { ?s <http://q> ?o . GRAPH <http://g> { ?o <http://r> ?s } } WHERE { ?s <http://p> ?o }";
		OpConstruct c=(OpConstruct)sparql(q);
		ArrayList<Triple> t=c.getConstructTemplate();
		assertFalse(t.get(0) instanceof Quad);
		assertEquals("<http://g>",((Quad)t.get(1)).getContext().toN3());
		Operator y=yars(q);
		assertTrue(y instanceof OpDistinct && ((OpDistinct)y).getSubOperator() instanceof OpConstruct);
	}

	@Test
	public void describeConstantsBecomeAUnion() throws Exception {
		String y=yars("DESCRIBE <http://a> <http://b>").toString();
		assertTrue(y, y.startsWith("DISTINCT( CONSTRUCT(") && y.contains("UNION(") && !y.contains("JOIN("));
		y=yars("DESCRIBE ?s WHERE { ?s <http://p> 5 }").toString();
		assertTrue(y, y.contains("JOIN(") && y.contains("CONSTRUCT("));
	}

	@Test
	public void optionalWithFilter() throws Exception {
		String q="SELECT ?s ?r WHERE { ?s <http://p> ?o OPTIONAL { ?o <http://q> ?r FILTER(?r > 5) } }";
		OpLeftJoin lj=(OpLeftJoin)((OpProject)sparql(q)).getSubOperator();
		assertEquals(1,lj.getFilterOperator().size());
		String y=yars(q).toString();
		assertTrue(y, y.contains("LEFTJOIN(") && y.contains("RANGEQUAD( ?o <http://q> ?r"));
	}

	@Test
	public void unionAndGraph() throws Exception {
		Operator op=((OpProject)sparql("SELECT ?s WHERE { { ?s <http://p> ?o } UNION { GRAPH ?g { ?s <http://q> ?o } } }")).getSubOperator();
		assertTrue(op instanceof OpUnion && ((OpUnion)op).getRightOperator() instanceof OpGraph);
		String y=yars("SELECT ?s ?g WHERE { { ?s <http://p> ?o } UNION { GRAPH ?g { ?s <http://q> ?o } } }").toString();
		assertTrue(y, y.contains("UNION(") && y.contains("?s <http://q> ?o ?g ."));
	}

	@Test
	public void filtersAllKeptAndRangesPushed() throws Exception {
		// two bounds on one variable in a join both reach the quad
		String y=yars("SELECT ?s WHERE { ?s <http://p> ?o . ?s <http://q> ?x FILTER(?o > 1 && ?o < 10) FILTER(regex(?x, \"a\")) }").toString();
		assertTrue(y, y.contains("( ?o > ") && y.contains("( ?o < ") && y.contains("RANGEQUAD(") && y.contains("Regex("));
		// a range over two variables is kept as a filter
		y=yars("SELECT ?s WHERE { ?s <http://p> ?o . ?s <http://q> ?x FILTER(?o < ?x) }").toString();
		assertTrue(y, y.contains("( ?o < ?x )"));
		// a filter before a keyword search is not dropped
		y=yars("SELECT ?s WHERE { ?s <http://p> ?o FILTER(?o != 3) FILTER "+KW+"(?s, \"x\") }").toString();
		assertTrue(y, y.contains("KEYWORD( ?s") && y.contains("!="));
	}

	@Test
	public void keywordAndBindingLimit() throws Exception {
		String y=yars("SELECT ?s ?sc WHERE { ?s <http://p> ?o FILTER "+KW+"(?o, \"semantic web\"@en, 10, ?sc) }").toString();
		assertTrue(y, y.contains("KEYWORD( ?o , \"semantic web\"@en , 10 , sc )") || y.contains("KEYWORD( ?o , \"semantic web\"@en , 10 , ?sc )"));
		y=yars("SELECT ?s WHERE { ?s <http://p> ?o FILTER(?o > 2) FILTER "+BL+"(?s, 3, 1) }").toString();
		assertTrue(y, y.contains("BINDINGLIMIT(") && y.contains("offset:1 , limit:3") && y.contains("?o > "));
	}

	@Test
	public void modifiers() throws Exception {
		String q="SELECT DISTINCT ?s WHERE { ?s <http://p> ?o } ORDER BY DESC(?o) ?s LIMIT 10 OFFSET 5";
		OpSlice sl=(OpSlice)sparql(q);
		assertEquals(5,sl.getOffset());
		assertEquals(10,sl.getLimit());
		Operator p=((OpDistinct)sl.getSubOperator()).getSubOperator();
		assertEquals(2,((OpOrder)((OpProject)p).getSubOperator()).getOrderBy().size());
		assertEquals(-1,((OpSlice)sparql("SELECT ?s WHERE { ?s <http://p> ?o } LIMIT 3")).getOffset());
		String y=yars(q).toString();
		assertTrue(y, y.startsWith("SLICE(") && y.contains("ORDER(") && y.contains("DESC(?o)"));
	}

	@Test
	public void distributedSliceAppliesTheOffsetOnce() throws Exception {
		Query q=QueryParser.parse("SELECT ?s WHERE { ?s <http://p> ?o } ORDER BY ?o LIMIT 10 OFFSET 5");
		OpSlice sl=(OpSlice)new YARSDistributedAlgebraTransformer().transform(q);
		Query sent=((OpDistributeQuery)((OpOrder)sl.getSubOperator()).getSubOperator()).getQuery();
		assertEquals(15,sent.getLimit());
		assertEquals(-1,sent.getOffset());
		assertEquals(5,q.getOffset());
		assertEquals(new Variable("s"),sent.getResultVars().get(0));
	}
}
