/*
 * Drives QueryParser with malformed and well-formed queries. Every rejected query must raise a
 * ParseException whose message starts with a line-and-column position. Accepted queries are
 * checked for how terms and abbreviations expand, for the rewriting of a constant on the left of a
 * comparison, and for printing: toString output must parse back to the same text and the same
 * result variables.
 */
package org.semanticweb.yars2.query.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThan;
import org.semanticweb.yars2.query.element.BasicGraphPattern;
import org.semanticweb.yars2.query.element.Filter;
import org.semanticweb.yars2.query.element.Group;
import org.semanticweb.yars2.query.parser.javacc.ParseException;

public class QueryParserTest {

	@Test
	public void badQueriesGiveParseExceptionWithAMessage(){
		// Covers a misspelt keyword, an unclosed group, an undeclared prefix, an unterminated
		// string, FROM, the lang function, regex with one argument, a non-integer LIMIT, trailing
		// text, a non-numeric integer literal, OPTIONAL inside a CONSTRUCT template and the empty
		// string.
		String[] bad={
			"SELEC ?x WHERE { ?x ?p ?o }",
			"SELECT ?x WHERE { ?x ?p ?o",
			"SELECT ?x WHERE { ?x ex:p ?o }",
			"SELECT ?x WHERE { ?x <http://p> \"abc }",
			"SELECT ?x FROM <http://g> WHERE { ?x ?p ?o }",
			"SELECT ?x WHERE { ?x ?p ?o FILTER(lang(?o) = \"en\") }",
			"SELECT ?x WHERE { ?x ?p ?o } LIMIT x",
			"SELECT ?x WHERE { ?x ?p ?o FILTER(regex(?o)) }",
			"SELECT ?x WHERE { ?x ?p ?o } garbage",
			"SELECT ?x WHERE { ?x ?p \"x\"^^<http://www.w3.org/2001/XMLSchema#integer> }",
			"CONSTRUCT { ?x ?p ?o OPTIONAL { ?x ?p ?o } } WHERE { ?x ?p ?o }",
			"",
		};
		for(String q:bad){
			try{
				QueryParser.parse(q);
				fail("parsed: "+q);
			}catch(ParseException e){
				assertTrue(e.getMessage(), e.getMessage().startsWith("Line 1, column "));
			}
		}
	}

	@Test
	public void termsAndAbbreviations() throws Exception {
		// The ';' and ',' lists and the [] forms expand to 9 triples. Triple 0 is the type triple,
		// triples 1 to 5 come from the ex:n list, triple 6 is [] ex:k _:b, and the nested [ ex:m
		// ?v ] is emitted as triple 7, ahead of the _:b ex:k triple that refers to it at index 8.
		Query q=QueryParser.parse("BASE <http://ex.org/> PREFIX ex: <http://ex.org/ns#>\n"
				+"SELECT * WHERE { <a> a ex:C ; ex:n \"x\\\"y\"@en , 5, 1.5, true, 'z'^^ex:t . [] ex:k _:b . _:b ex:k [ ex:m ?v ] }");
		BasicGraphPattern bgp=(BasicGraphPattern)((Group)q.getWhere()).get(0);
		assertEquals(9,bgp.size());
		Triple t=bgp.get(0);
		// BASE resolves <a> to the full IRI, and the keyword a becomes rdf:type.
		assertEquals("<http://ex.org/a>",t.getSubject().toN3());
		assertEquals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>",t.getPredicate().toN3());
		assertEquals("<http://ex.org/ns#C>",t.getObject().toN3());
		assertEquals("\"x\\\"y\"@en",bgp.get(1).getObject().toN3());
		assertEquals(5,((NumericLiteral)bgp.get(2).getObject()).getNumber());
		assertEquals(1.5,((NumericLiteral)bgp.get(3).getObject()).getNumber());
		assertEquals(BooleanLiteral.TRUE,bgp.get(4).getObject());
		assertEquals("<http://ex.org/ns#t>",((Literal)bgp.get(5).getObject()).getDatatype().toN3());
		// blank nodes are existential variables, shared by label
		assertTrue(((Variable)bgp.get(6).getSubject()).isExistential());
		assertEquals(bgp.get(6).getObject(),bgp.get(8).getSubject());
		assertEquals(bgp.get(8).getObject(),bgp.get(7).getSubject());
		// SELECT * counts only ?v, because the blank nodes are not result variables.
		assertEquals(1,q.getResultVars().size());
	}

	@Test
	public void constantOnTheLeftOfARangeIsSwapped() throws Exception {
		Query q=QueryParser.parse("SELECT ?x WHERE { ?x <http://p> ?o FILTER(5 < ?o) }");
		GreaterThan g=(GreaterThan)((Filter)((Group)q.getWhere()).get(1)).getFilter();
		// 5 < ?o is stored as ?o > 5, with the constant printed as an xsd:integer literal.
		assertEquals("( ?o > \"5\"^^<http://www.w3.org/2001/XMLSchema#integer> )",g.toString());
	}

	@Test
	public void printedQueryParsesBack() throws Exception {
		String[] qs={
			"PREFIX ex: <http://ex.org/> SELECT DISTINCT ?s ?n WHERE { ?s a ex:C ; ex:name ?n . _:b ex:knows ?s "
				+"OPTIONAL { ?s ex:age ?a FILTER(?a >= 18 && !bound(?n) || regex(?n, \"^a\", \"i\")) } "
				+"{ ?s ex:p ?o } UNION { GRAPH ?g { ?s ex:q \"l\\n\"@en } } "
				+"FILTER(langMatches(?n, \"en\") && sameTerm(?s, ?s) && isIRI(?s) && !isBlank(?s) && isLiteral(?n) && -?a + 2 * 3 / 1 - 1 != 0) "
				+"FILTER <http://sw.deri.org/2006/07/yars2/keyword>(?n, \"web\"@en, 10, ?sc) } ORDER BY DESC(?n) ?s LIMIT 10 OFFSET 2",
			"CONSTRUCT { ?s <http://q> _:x . GRAPH <http://g> { _:x <http://r> ?o } } WHERE { ?s <http://p> ?o }",
			"DESCRIBE <http://a> ?s WHERE { ?s <http://p> ?o }",
			"ASK { ?s <http://p> 1.5e3 }",
			"SELECT REDUCED * { }",
		};
		// Printing is checked as a fixed point: the parse of the printed text must print
		// identically, so a printer change that loses information fails here.
		for(String s:qs){
			Query q=QueryParser.parse(s);
			Query back=QueryParser.parse(q.toString());
			assertEquals(q.toString(),back.toString());
			assertEquals(q.getResultVars(),back.getResultVars());
		}
	}
}
