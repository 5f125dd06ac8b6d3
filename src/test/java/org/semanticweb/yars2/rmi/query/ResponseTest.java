/*
 * Drives RMIServerQP.Response over three rows bound as (x, y) and an END_OF_RESULT marker, with a
 * block size of two and project order (y, x). It then checks the batch sizes, the column swap and
 * that the marker comes through.
 */
package org.semanticweb.yars2.rmi.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.yars2.OpQuad;
import org.semanticweb.yars2.query.iter.push.RemoteValuationsIterator;
import org.semanticweb.yars2.query.iter.push.RightSideJoinIterator;

public class ResponseTest {
	/**
	 * Answers come in batches of at most the block size, in the order of the query's project
	 * variables; END_OF_RESULT rows pass through.
	 */
	@Test
	public void batchesInProjectOrder() throws Exception {
		Variable x = new Variable("x"), y = new Variable("y");
		OpQuad op = new OpQuad(new Quad(x, new Resource("http://ex/p"), y, new Variable("c")));
		op.setProjectVariables(new ArrayList<Variable>(Arrays.asList(y, x)));
		ArrayList<Node[]> rows = new ArrayList<Node[]>();
		for (int i=0; i<3; i++)
			rows.add(new Node[] { new Resource("http://ex/x" + i), new Resource("http://ex/y" + i) });
		// Four rows with a block size of two give exactly two full batches and nothing after them.
		rows.add(RightSideJoinIterator.END_OF_RESULT);
		RMIServerQP.Response r = new RMIServerQP.Response(new RemoteValuationsIterator(rows, new Variable[] { x, y }), op, 2);
		ArrayList<Node[]> b1 = new ArrayList<Node[]>(r.next()), b2 = new ArrayList<Node[]>(r.next());
		assertEquals(2, b1.size());
		assertEquals(2, b2.size());
		assertFalse(r.hasNext());
		assertEquals("http://ex/y0", b1.get(0)[0].toString());
		assertEquals("http://ex/x0", b1.get(0)[1].toString());
		// The second batch holds the x2 row and then the marker, which stays one Unbound node long
		// instead of being reordered into two columns.
		assertEquals(1, b2.get(1).length);
		assertEquals(Unbound.class, b2.get(1)[0].getClass());
	}
}
