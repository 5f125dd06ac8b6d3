/*
 * Parses a query string by recursive descent over one cursor, _p into _s, with no separate
 * tokenizer: each method skips whitespace and # comments, consumes what it recognises and advances
 * _p. query() reads the prologue, then the query form with its WHERE group, then ORDER BY, LIMIT
 * and OFFSET, and fails if text remains. PREFIX and BASE fill _prefixes and _base for later IRIs,
 * while _template switches blank-node handling and the allowed group contents during a CONSTRUCT
 * template. Filter expressions descend through one method per precedence level, from || down to
 * primary terms.
 */
package org.semanticweb.yars2.query.parser;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Triple;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.bool.And;
import org.semanticweb.yars2.query.algebra.filter.bool.Bound;
import org.semanticweb.yars2.query.algebra.filter.bool.Equals;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThan;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThanOrEquals;
import org.semanticweb.yars2.query.algebra.filter.bool.IsBlank;
import org.semanticweb.yars2.query.algebra.filter.bool.IsIRI;
import org.semanticweb.yars2.query.algebra.filter.bool.IsLiteral;
import org.semanticweb.yars2.query.algebra.filter.bool.LangMatches;
import org.semanticweb.yars2.query.algebra.filter.bool.LessThan;
import org.semanticweb.yars2.query.algebra.filter.bool.LessThanOrEquals;
import org.semanticweb.yars2.query.algebra.filter.bool.Not;
import org.semanticweb.yars2.query.algebra.filter.bool.NotEquals;
import org.semanticweb.yars2.query.algebra.filter.bool.Or;
import org.semanticweb.yars2.query.algebra.filter.bool.Regex;
import org.semanticweb.yars2.query.algebra.filter.bool.SameTerm;
import org.semanticweb.yars2.query.algebra.filter.noop.Function;
import org.semanticweb.yars2.query.algebra.filter.noop.Keyword;
import org.semanticweb.yars2.query.algebra.filter.noop.Noop;
import org.semanticweb.yars2.query.algebra.filter.num.Add;
import org.semanticweb.yars2.query.algebra.filter.num.Divide;
import org.semanticweb.yars2.query.algebra.filter.num.Minus;
import org.semanticweb.yars2.query.algebra.filter.num.Multiply;
import org.semanticweb.yars2.query.algebra.filter.num.Plus;
import org.semanticweb.yars2.query.algebra.filter.num.Subtract;
import org.semanticweb.yars2.query.algebra.order.OrderCondition;
import org.semanticweb.yars2.query.element.BasicGraphPattern;
import org.semanticweb.yars2.query.element.Filter;
import org.semanticweb.yars2.query.element.Graph;
import org.semanticweb.yars2.query.element.Group;
import org.semanticweb.yars2.query.element.Optional;
import org.semanticweb.yars2.query.element.Union;
import org.semanticweb.yars2.query.parser.javacc.ParseException;

/**
 * Recursive-descent parser for the SPARQL subset the query engine plans: PREFIX/BASE, SELECT,
 * ASK, CONSTRUCT (with GRAPH in the template), DESCRIBE, OPTIONAL, UNION, GRAPH, FILTER, ORDER
 * BY, LIMIT and OFFSET.
 */
public class QueryParser {
	static final String RDF_TYPE="http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	static final String XSD="http://www.w3.org/2001/XMLSchema#";

	/**
	 * _s is the whole query and _p the index of the next unread character; every helper moves _p
	 * forward past what it consumes.
	 */
	String _s;
	int _p=0;
	String _base=null;
	HashMap<String,String> _prefixes=new HashMap<String,String>();
	/**
	 * Counter for [ ] blank nodes, so that each one gets its own genid label within one parse.
	 */
	int _bnodes=0;
	/**
	 * True only while a CONSTRUCT template is being parsed.
	 */
	boolean _template=false;

	QueryParser(String s){
		_s=s;
	}

	public static Query parse(String query) throws ParseException {
		try{
			// A fresh parser is made per call, because the cursor, prefixes and base belong to one
			// query.
			return new QueryParser(query).query();
		}catch(RuntimeException e){
			throw new ParseException("Cannot parse query: "+e.getMessage());
		}
	}

	Query query() throws ParseException {
		Query q=new Query();
		// BASE and PREFIX may come in any order and number; a later PREFIX with the same name
		// replaces the earlier one.
		while(true){
			if(kw("BASE"))
				_base=iriRef();
			else if(kw("PREFIX")){
				ws();
				int start=_p;
				// The prefix name may be empty, so "PREFIX : <...>" declares the prefix used by
				// ":name".
				while(_p<_s.length() && isName(_s.charAt(_p)) && _s.charAt(_p)!=':')
					_p++;
				String pfx=_s.substring(start,_p);
				expect(":");
				_prefixes.put(pfx,iriRef());
			}else
				break;
		}
		if(kw("SELECT")){
			if(kw("DISTINCT"))
				q.setDistinct();
			else if(kw("REDUCED"))
				q.setReduced();
			if(sym("*"))
				q.setReturnAll();
			else{
				ArrayList<Variable> vars=new ArrayList<Variable>();
				while(peek('?') || peek('$'))
					vars.add(var());
				if(vars.isEmpty())
					throw err("expected variables or * after SELECT");
				q.setSelect(vars);
			}
			where(q,true);
		}else if(kw("CONSTRUCT")){
			q.setType(Query.CONSTRUCT);
			// Set around the template, so its blank nodes become BNodes rather than existential
			// variables, and group() does not recognise OPTIONAL, FILTER or UNION.
			_template=true;
			q.setConstructTemplate(group());
			_template=false;
			where(q,true);
		}else if(kw("DESCRIBE")){
			q.setType(Query.DESCRIBE);
			// Continues while the next token can start a variable or IRI; atKeyword stops a word
			// such as WHERE from being read as a prefixed name.
			do
				q.getDescribeNodes().add(varOrIri());
			while(peek('?') || peek('$') || peek('<') || (_p<_s.length() && isName(_s.charAt(_p)) && !atKeyword()));
			where(q,false);
		}else if(kw("ASK")){
			q.setType(Query.ASK);
			where(q,true);
		}else
			throw err("expected SELECT, CONSTRUCT, DESCRIBE or ASK");

		if(kw("ORDER")){
			if(!kw("BY"))
				throw err("expected BY after ORDER");
			ArrayList<OrderCondition> ocs=new ArrayList<OrderCondition>();
			// Continues while the next token can start another condition: a variable, a bracketed
			// expression, ASC or DESC.
			do
				ocs.add(orderCondition());
			while(peek('?') || peek('$') || peek('(') || atKw("ASC") || atKw("DESC"));
			q.setOrderByConditions(ocs);
		}
		// Two passes let LIMIT and OFFSET come in either order.
		for(int i=0;i<2;i++){
			if(kw("LIMIT"))
				q.setLimit(integer());
			else if(kw("OFFSET"))
				q.setOffset(integer());
		}
		ws();
		// Anything left after the last clause, other than whitespace and comments, is an error.
		if(_p<_s.length())
			throw err("unexpected text");
		return q;
	}

	private boolean atKeyword(){
		return atKw("WHERE") || atKw("ORDER") || atKw("LIMIT") || atKw("OFFSET");
	}

	private void where(Query q, boolean required) throws ParseException {
		// The WHERE keyword is optional when the opening brace follows directly.
		if(kw("WHERE") || peek('{'))
			q.setWhere(group());
		else if(required)
			throw err("expected WHERE {");
	}

	private OrderCondition orderCondition() throws ParseException {
		boolean desc=false;
		if(kw("DESC"))
			desc=true;
		else if(!kw("ASC")){
			// A bare variable sorts ascending. ASC, DESC or no keyword otherwise requires a
			// bracketed expression, so "(?x + 1)" also sorts ascending.
			if(peek('?') || peek('$'))
				return new OrderCondition(new Noop(var()),false);
		}
		expect("(");
		FilterOperator e=expression();
		expect(")");
		return new OrderCondition(e,desc);
	}

	private int integer() throws ParseException {
		ws();
		int start=_p;
		// Reads only unsigned digits; an empty or int-overflowing run fails Integer.parseInt and
		// is reported at the number's start.
		while(_p<_s.length() && Character.isDigit(_s.charAt(_p)))
			_p++;
		try{
			return Integer.parseInt(_s.substring(start,_p));
		}catch(NumberFormatException e){
			_p=start;
			throw err("expected a number");
		}
	}

	/**
	 * A group { ... }; in a CONSTRUCT template only triples, nested groups and GRAPH.
	 */
	private Group group() throws ParseException {
		expect("{");
		Group g=new Group();
		// The pattern that consecutive triples are added to. It is cleared after GRAPH, OPTIONAL
		// and nested groups, so the next triples start a new one. A FILTER leaves it open, so the
		// triples around a FILTER share one pattern.
		BasicGraphPattern bgp=null;
		while(!sym("}")){
			ws();
			if(_p>=_s.length())
				throw err("expected }");
			// Stray dots between elements are skipped.
			if(sym("."))
				continue;
			if(kw("GRAPH")){
				Node n=varOrIri();
				g.add(new Graph(n,group()));
				bgp=null;
			}else if(!_template && kw("OPTIONAL")){
				g.add(new Optional(group()));
				bgp=null;
			}else if(!_template && kw("FILTER")){
				g.add(new Filter(constraint()));
			}else if(peek('{')){
				Group sub=group();
				// A group followed by UNION collects itself and every further UNION group into one
				// Union.
				if(!_template && atKw("UNION")){
					Union u=new Union();
					u.add(sub);
					while(kw("UNION"))
						u.add(group());
					g.add(u);
				}else
					g.add(sub);
				bgp=null;
			}else{
				if(bgp==null){
					bgp=new BasicGraphPattern();
					g.add(bgp);
				}
				Node s;
				// A subject "[ ... ]" may stand alone, as in "[ :p ?o ] .", so the property list
				// after it is optional.
				if(peek('[')){
					s=blankPropertyList(bgp);
					if(!peek('.') && !peek('}'))
						propertyList(s,bgp);
				}else{
					s=term();
					propertyList(s,bgp);
				}
				// After triples a dot is required, unless the group ends or a brace, FILTER,
				// OPTIONAL or GRAPH follows.
				if(!sym(".") && !peek('}') && !peek('{') && !atKw("FILTER") && !atKw("OPTIONAL") && !atKw("GRAPH"))
					throw err("expected .");
			}
		}
		return g;
	}

	private void propertyList(Node s, BasicGraphPattern bgp) throws ParseException {
		do{
			// Stops at the end of the list or after a trailing ";", so "?s :p ?o ;." is accepted.
			if(peek('.') || peek('}') || peek(']') || peek(';'))
				break;
			Node p;
			ws();
			// "a" means rdf:type only as a whole word, so a prefixed name such as "ab:c" is not
			// split.
			if(_s.startsWith("a",_p) && (_p+1>=_s.length() || !isName(_s.charAt(_p+1)))){
				_p++;
				p=new Resource(RDF_TYPE);
			}else
				p=varOrIri();
			// Objects separated by "," share subject and predicate; predicates separated by ";"
			// share the subject.
			do
				bgp.add(new Triple(s,p,peek('[') ? blankPropertyList(bgp) : term()));
			while(sym(","));
		}while(sym(";"));
	}

	private Node blankPropertyList(BasicGraphPattern bgp) throws ParseException {
		expect("[");
		// The label comes from the counter, so two "[ ]" in one query give distinct nodes.
		Node b=blank("genid"+_bnodes++);
		if(!sym("]")){
			propertyList(b,bgp);
			expect("]");
		}
		return b;
	}

	/**
	 * A query blank node: an existential variable in a pattern, a blank node in a template.
	 */
	private Node blank(String label){
		if(_template)
			return new BNode(label);
		Variable v=new Variable("_:"+label);
		v.setExistential(true);
		return v;
	}

	private Node varOrIri() throws ParseException {
		if(peek('?') || peek('$'))
			return var();
		return iri();
	}

	private Variable var() throws ParseException {
		ws();
		// Skips the leading ? or $; the name is made of letters, digits and underscores.
		_p++;
		int start=_p;
		while(_p<_s.length() && (Character.isLetterOrDigit(_s.charAt(_p)) || _s.charAt(_p)=='_'))
			_p++;
		if(start==_p)
			throw err("expected a variable name");
		return new Variable(_s.substring(start,_p));
	}

	private Resource iri() throws ParseException {
		ws();
		if(peek('<'))
			return new Resource(iriRef());
		int start=_p;
		// The prefix part stops at the colon; the colon and a declared prefix are then required,
		// and _p is reset so the error points at the name.
		while(_p<_s.length() && isName(_s.charAt(_p)) && _s.charAt(_p)!=':')
			_p++;
		String pfx=_s.substring(start,_p);
		if(!_s.startsWith(":",_p)){
			_p=start;
			throw err("expected an IRI or a prefixed name");
		}
		String ns=_prefixes.get(pfx);
		if(ns==null){
			_p=start;
			throw err("unknown prefix '"+pfx+":'");
		}
		int local=++_p;
		// The local part may also contain colons and %.
		while(_p<_s.length() && (isName(_s.charAt(_p)) || _s.charAt(_p)=='%'))
			_p++;
		// A trailing dot belongs to the triple, not the name: "ex:a." gives ex:a and leaves "." to
		// end the triple.
		while(_p>local && _s.charAt(_p-1)=='.')
			_p--;
		return new Resource(ns+_s.substring(local,_p));
	}

	private String iriRef() throws ParseException {
		expect("<");
		// The IRI text is taken verbatim up to the next ">", with no escapes.
		int end=_s.indexOf('>',_p);
		if(end<0)
			throw err("expected >");
		String iri=_s.substring(_p,end);
		_p=end+1;
		// Only IRIs without a scheme are resolved, using java.net.URI; against a base whose path
		// is /a/x, <b> resolves to path /a/b.
		if(_base!=null && !iri.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")){
			try{
				iri=URI.create(_base).resolve(iri).toString();
			}catch(IllegalArgumentException e){
				throw err("cannot resolve <"+iri+"> against the base");
			}
		}
		return iri;
	}

	/**
	 * A variable, IRI, blank node or literal.
	 */
	private Node term() throws ParseException {
		ws();
		if(_p>=_s.length())
			throw err("unexpected end of query");
		char c=_s.charAt(_p);
		if(c=='?' || c=='$')
			return var();
		if(_s.startsWith("_:",_p)){
			// A blank node label takes name characters up to a colon, with trailing dots trimmed
			// as for prefixed names.
			int start=_p+=2;
			while(_p<_s.length() && isName(_s.charAt(_p)) && _s.charAt(_p)!=':')
				_p++;
			while(_p>start && _s.charAt(_p-1)=='.')
				_p--;
			if(start==_p)
				throw err("expected a blank node label");
			return blank(_s.substring(start,_p));
		}
		if(c=='"' || c=='\'')
			return literal();
		// A sign or dot counts as the start of a number only when a digit or dot follows, so a
		// lone "-" is not taken as one.
		if(Character.isDigit(c) || ((c=='+' || c=='-' || c=='.') && _p+1<_s.length() && (Character.isDigit(_s.charAt(_p+1)) || _s.charAt(_p+1)=='.')))
			return number();
		if(kw("true"))
			return BooleanLiteral.TRUE;
		if(kw("false"))
			return BooleanLiteral.FALSE;
		return iri();
	}

	private Node number() throws ParseException {
		// Matches the numeric literal at _p; "5." matches only "5", leaving the dot to end the
		// triple.
		java.util.regex.Matcher m=java.util.regex.Pattern.compile("[+-]?(\\d+(\\.\\d+)?|\\.\\d+)([eE][+-]?\\d+)?").matcher(_s);
		if(!m.find(_p) || m.start()!=_p)
			throw err("expected a number");
		String n=m.group();
		_p=m.end();
		// No fraction and no exponent means an integer; the form ".5" has no group 2, so the
		// startsWith test sends it to the double branch.
		if(m.group(2)==null && m.group(3)==null && !n.startsWith(".")){
			long l=Long.parseLong(n.startsWith("+")?n.substring(1):n);
			// A value that fits in an int uses the int constructor: 7 does, 3000000000 takes the
			// long one.
			if(l==(int)l)
				return new NumericLiteral((int)l);
			return new NumericLiteral(l);
		}
		return new NumericLiteral(Double.parseDouble(n));
	}

	private Node literal() throws ParseException {
		char q=_s.charAt(_p);
		// A triple-quoted string may span lines and contain a single quote character; a short
		// string ends at the first matching quote.
		boolean lng=_s.startsWith(""+q+q+q,_p);
		_p+=lng?3:1;
		StringBuffer buf=new StringBuffer();
		while(true){
			if(_p>=_s.length())
				throw err("unterminated string");
			char c=_s.charAt(_p);
			if(lng ? _s.startsWith(""+q+q+q,_p) : c==q){
				_p+=lng?3:1;
				break;
			}
			if(!lng && (c=='\n' || c=='\r'))
				throw err("line break in string");
			if(c=='\\'){
				_p++;
				if(_p>=_s.length())
					throw err("unterminated string");
				char e=_s.charAt(_p);
				int i="tbnrf\"'\\".indexOf(e);
				if(i>=0)
					c="\t\b\n\r\f\"'\\".charAt(i);
				else if(e=='u' && _p+4<_s.length()){
					try{
						c=(char)Integer.parseInt(_s.substring(_p+1,_p+5),16);
					}catch(NumberFormatException nfe){
						throw err("bad \\u escape");
					}
					// Together with the _p++ below, this steps past "uXXXX".
					_p+=4;
				}else
					throw err("bad escape \\"+e);
			}
			buf.append(c);
			_p++;
		}
		// the data is kept escaped as in N-Triples
		StringBuffer data=new StringBuffer();
		for(char c:buf.toString().toCharArray()){
			if(c=='\\' || c=='"')
				data.append('\\').append(c);
			else if(c=='\n')
				data.append("\\n");
			else if(c=='\r')
				data.append("\\r");
			else if(c=='\t')
				data.append("\\t");
			else if(c<' ')
				data.append(String.format("\\u%04X",(int)c));
			else
				data.append(c);
		}
		String d=data.toString();
		// Either a language tag or a datatype may follow; a tag takes letters, digits and hyphens.
		if(_s.startsWith("@",_p)){
			int start=++_p;
			while(_p<_s.length() && (Character.isLetterOrDigit(_s.charAt(_p)) || _s.charAt(_p)=='-'))
				_p++;
			if(start==_p)
				throw err("expected a language tag");
			return new Literal(d,_s.substring(start,_p),null);
		}
		if(_s.startsWith("^^",_p)){
			_p+=2;
			Resource dt=iri();
			String t=dt.toString();
			// Numeric XSD types become NumericLiteral, and a value that cannot be parsed is a
			// parse error. "true" or "false" typed xsd:boolean become the boolean constants. Any
			// other datatype stays a typed literal.
			if(t.startsWith(XSD) && t.substring(XSD.length()).matches("integer|decimal|float|double|int|long|short")){
				try{
					return NumericLiteral.getNumericLiteral(new Literal(d,null,dt));
				}catch(Exception e){
					throw err("not a number: \""+d+"\"");
				}
			}
			if(t.equals(XSD+"boolean") && d.equals("true"))
				return BooleanLiteral.TRUE;
			if(t.equals(XSD+"boolean") && d.equals("false"))
				return BooleanLiteral.FALSE;
			return new Literal(d,null,dt);
		}
		return new Literal(d);
	}

	/**
	 * The condition after FILTER: a bracketted expression, a built-in or a function call.
	 */
	private FilterOperator constraint() throws ParseException {
		if(sym("(")){
			FilterOperator f=expression();
			expect(")");
			return f;
		}
		// A plain term is rejected: without brackets, only a built-in or a function call may
		// follow FILTER.
		FilterOperator f=primary();
		if(f instanceof Noop)
			throw err("expected ( after FILTER");
		return f;
	}

	/**
	 * This is the lowest precedence level. Operators at each level group to the left, so 1 - 2 - 3
	 * becomes Subtract(Subtract(1, 2), 3).
	 */
	private FilterOperator expression() throws ParseException {
		FilterOperator f=and();
		while(sym("||"))
			f=new Or(f,and());
		return f;
	}

	private FilterOperator and() throws ParseException {
		FilterOperator f=relational();
		while(sym("&&"))
			f=new And(f,relational());
		return f;
	}

	private FilterOperator relational() throws ParseException {
		FilterOperator f=additive();
		// Two-character operators are tried first, so "<=" is not read as "<" followed by "=". At
		// most one comparison is taken, so comparisons do not chain.
		String[] ops={"<=",">=","!=","=","<",">"};
		for(String op:ops){
			if(sym(op)){
				FilterOperator g=additive();
				// ranges are built as ?v op constant
				if(op.indexOf('=')!=0 && !op.equals("!=") && f instanceof Noop && g instanceof Noop && !(((Noop)f).getNode() instanceof Variable) && ((Noop)g).getNode() instanceof Variable){
					FilterOperator t=f;
					f=g;
					g=t;
					// Swaps < and > through the placeholder x, so "<=" becomes ">=".
					op=op.replace('<','x').replace('>','<').replace('x','>');
				}
				if(op.equals("<="))
					return new LessThanOrEquals(f,g);
				if(op.equals(">="))
					return new GreaterThanOrEquals(f,g);
				if(op.equals("!="))
					return new NotEquals(f,g);
				if(op.equals("="))
					return new Equals(f,g);
				if(op.equals("<"))
					return new LessThan(f,g);
				return new GreaterThan(f,g);
			}
		}
		return f;
	}

	private FilterOperator additive() throws ParseException {
		FilterOperator f=multiplicative();
		while(true){
			if(sym("+"))
				f=new Add(f,multiplicative());
			else if(sym("-"))
				f=new Subtract(f,multiplicative());
			else
				return f;
		}
	}

	private FilterOperator multiplicative() throws ParseException {
		FilterOperator f=unary();
		while(true){
			if(sym("*"))
				f=new Multiply(f,unary());
			else if(sym("/"))
				f=new Divide(f,unary());
			else
				return f;
		}
	}

	private FilterOperator unary() throws ParseException {
		ws();
		// "!" means negation unless it begins "!=".
		if(peek('!') && !_s.startsWith("!=",_p)){
			_p++;
			return new Not(primary());
		}
		// A sign followed by a digit is left to term() as a signed number, so "-5" is a literal
		// while "-?x" becomes a Minus.
		if(_p+1<_s.length() && (peek('+') || peek('-')) && !Character.isDigit(_s.charAt(_p+1))){
			boolean minus=peek('-');
			_p++;
			return minus ? new Minus(primary()) : new Plus(primary());
		}
		return primary();
	}

	private FilterOperator primary() throws ParseException {
		ws();
		if(sym("(")){
			FilterOperator f=expression();
			expect(")");
			return f;
		}
		// Built-in names match case-insensitively, as kw does.
		if(kw("BOUND")){
			expect("(");
			if(!peek('?') && !peek('$'))
				throw err("BOUND takes a variable");
			FilterOperator f=new Bound(new Noop(var()));
			expect(")");
			return f;
		}
		if(kw("isIRI") || kw("isURI"))
			return new IsIRI(args(1,1).get(0));
		if(kw("isBLANK"))
			return new IsBlank(args(1,1).get(0));
		if(kw("isLITERAL"))
			return new IsLiteral(args(1,1).get(0));
		if(kw("LANGMATCHES")){
			ArrayList<FilterOperator> a=args(2,2);
			return new LangMatches(a.get(0),a.get(1));
		}
		if(kw("sameTerm")){
			ArrayList<FilterOperator> a=args(2,2);
			return new SameTerm(a.get(0),a.get(1));
		}
		if(kw("REGEX")){
			ArrayList<FilterOperator> a=args(2,3);
			if(a.size()==3)
				return new Regex(a.get(0),a.get(1),a.get(2));
			return new Regex(a.get(0),a.get(1));
		}
		Node n=term();
		// An IRI followed by "(" is a function call; an IRI equal to Keyword.URI builds a Keyword
		// over the arguments, and any other IRI builds a Function.
		if(n instanceof Resource && peek('(')){
			ArrayList<FilterOperator> a=args(0,Integer.MAX_VALUE);
			if(n.toString().equals(Keyword.URI))
				return new Keyword(a);
			return new Function(n.toString(),a);
		}
		if(n instanceof Variable && ((Variable)n).isExistential())
			throw err("blank nodes are not allowed in FILTER");
		return new Noop(n);
	}

	private ArrayList<FilterOperator> args(int min, int max) throws ParseException {
		expect("(");
		ArrayList<FilterOperator> a=new ArrayList<FilterOperator>();
		// "()" gives an empty argument list; the count is checked only after all arguments are
		// read.
		if(!sym(")")){
			do
				a.add(expression());
			while(sym(","));
			expect(")");
		}
		if(a.size()<min || a.size()>max)
			throw err("wrong number of arguments");
		return a;
	}

	private void ws(){
		while(_p<_s.length()){
			char c=_s.charAt(_p);
			if(Character.isWhitespace(c))
				_p++;
			else if(c=='#'){
				while(_p<_s.length() && _s.charAt(_p)!='\n')
					_p++;
			}else
				return;
		}
	}

	private static boolean isName(char c){
		return Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='.' || c==':';
	}

	/**
	 * Skips whitespace first, so a peek moves _p even when it returns false.
	 */
	private boolean peek(char c){
		ws();
		return _p<_s.length() && _s.charAt(_p)==c;
	}

	private boolean sym(String s){
		ws();
		if(_s.startsWith(s,_p)){
			_p+=s.length();
			return true;
		}
		return false;
	}

	private void expect(String s) throws ParseException {
		if(!sym(s))
			throw err("expected "+s);
	}

	private boolean atKw(String k){
		ws();
		int e=_p+k.length();
		// Matches case-insensitively, and the keyword must not be followed by a name character, so
		// "ORDERS" does not match ORDER.
		return _s.regionMatches(true,_p,k,0,k.length()) && (e>=_s.length() || !isName(_s.charAt(e)));
	}

	private boolean kw(String k){
		if(!atKw(k))
			return false;
		_p+=k.length();
		return true;
	}

	private ParseException err(String msg){
		int line=1, col=1;
		// Line and column are 1-based, counted over the text before _p.
		for(int i=0;i<_p && i<_s.length();i++){
			if(_s.charAt(i)=='\n'){
				line++;
				col=1;
			}else
				col++;
		}
		String near=_p<_s.length() ? " near '"+_s.substring(_p,Math.min(_s.length(),_p+20))+"'" : " at the end";
		return new ParseException("Line "+line+", column "+col+": "+msg+near);
	}
}
