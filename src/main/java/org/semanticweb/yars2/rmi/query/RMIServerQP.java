package org.semanticweb.yars2.rmi.query;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Collection;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Unbound;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.CompleteQuadIndex;
import org.semanticweb.yars2.index.combined.QuadStringIndex;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.keyword.KeywordSearcher;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.iter.QueryIterator;
import org.semanticweb.yars2.query.iter.push.RemoteValuationsIterator;
import org.semanticweb.yars2.query.iter.push.RightSideJoinIterator;
import org.semanticweb.yars2.query.visitor.VisitorRMIExecute;
import org.semanticweb.yars2.rmi.Servers;

/**
 * Query server of one partition: answers plans over its local index with VisitorRMIExecute, asking
 * its peers for the parts that live elsewhere.
 */
public class RMIServerQP implements RMIInterfaceQP {
	public static final String NAME = "yars2QPRMIserver";
	// kept so that the exported server is not collected
	private static RMIServerQP _server;
	
	private KeywordSearcher _kwi;
	private CompleteQuadIndex _cqi;
	private RMIClientQP _rmic;
	
	public RMIServerQP(KeywordSearcher kwi, CompleteQuadIndex cqi, RMIClientQP rmic) {
		_kwi = kwi;
		_cqi = cqi;
		_rmic = rmic;
	}
	
	/**
	 * Starts server number n of a servers file over its index folder: args are -s servers.dat -t n
	 * -i indexdir. It is bound as yars2QPRMIserver in a registry on that server's port.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 6 || !args[0].equals("-s") || !args[2].equals("-t") || !args[4].equals("-i")) {
			System.err.println("parameters: -s servers.dat -t n -i indexdir");
			return;
		}
		Servers servers = new Servers(new File(args[1]));
		servers.setThisServer(Integer.parseInt(args[3]));
		String indexpath = args[5] + "/";
		CompleteQuadIndex cqi = new CompleteQuadIndex();
		for (int i=0; i<Yars2.QUAD_INDEX_FILES.length; i++) {
			String index = indexpath + Yars2.QUAD_INDEX_FILES[i];
			cqi.put(i, new QuadStringIndex(new NodeBlockInputStream(index + ".idx"), new FileInputStream(index + ".spi")));
		}
		_server = new RMIServerQP(new KeywordSearcher(indexpath + "lucene/"), cqi, new RMIClientQP(servers));
		RMIInterfaceQP stub = (RMIInterfaceQP) UnicastRemoteObject.exportObject(_server, 0);
		LocateRegistry.createRegistry(servers.thisServer().getPort()).rebind(NAME, stub);
		System.err.println("Query server ready on port " + servers.thisServer().getPort());
	}
	
	public RMIResponseIteratorQP query(Operator op, int block) throws RemoteException {
		try {
			// one visitor per request: visitors keep state in fields
			return new Response(new VisitorRMIExecute(_kwi, _cqi, _rmic).visit(op), op, block).export();
		} catch (RuntimeException e) {
			throw new RemoteException(e.toString(), e);
		}
	}
	
	public RMIResponseIteratorQP query(Operator op, Collection<Node[]> vals, Variable[] valMask, int block) throws RemoteException {
		try {
			QueryIterator right = new VisitorRMIExecute(_kwi, _cqi, _rmic).visit(op, valMask);
			return new Response(new RightSideJoinIterator(new RemoteValuationsIterator(vals, valMask), right), op, block).export();
		} catch (RuntimeException e) {
			throw new RemoteException(e.toString(), e);
		}
	}
	
	/**
	 * Rows of one query, laid out by the query's project variables (a column the iterator lacks is
	 * unbound; END_OF_RESULT rows pass as they are). It is unexported when its client drops it or
	 * its lease runs out.
	 */
	static class Response implements RMIResponseIteratorQP, Unreferenced {
		private QueryIterator _it;
		private int[] _map;
		private int _width;
		private int _block;
		
		Response(QueryIterator it, Operator op, int block) {
			_it = it;
			_block = block;
			Variable[] mask = it.getMask();
			_width = mask.length;
			_map = new int[op.getProjectVariables().size()];
			for (int i=0; i<_map.length; i++) {
				_map[i] = -1;
				for (int j=0; j<mask.length && _map[i]==-1; j++)
					if (mask[j].equals(op.getProjectVariables().get(i)))
						_map[i] = j;
			}
		}
		
		RMIResponseIteratorQP export() throws RemoteException {
			return (RMIResponseIteratorQP) UnicastRemoteObject.exportObject(this, 0);
		}
		
		public synchronized boolean hasNext() throws RemoteException {
			try {
				return _it.hasNext();
			} catch (RuntimeException e) {
				throw new RemoteException(e.toString(), e);
			}
		}
		
		public synchronized Collection<Node[]> next() throws RemoteException {
			ArrayList<Node[]> batch = new ArrayList<Node[]>();
			try {
				while (batch.size() < _block && _it.hasNext()) {
					Node[] row = _it.next();
					if (row.length == 1 && _width != 1) {
						batch.add(row);
						continue;
					}
					Node[] out = new Node[_map.length];
					for (int i=0; i<_map.length; i++)
						out[i] = _map[i] == -1 ? new Unbound() : row[_map[i]];
					batch.add(out);
				}
			} catch (RuntimeException e) {
				throw new RemoteException(e.toString(), e);
			}
			return batch;
		}
		
		public void unreferenced() {
			try {
				UnicastRemoteObject.unexportObject(this, true);
			} catch (RemoteException e) {
			}
		}
	}
}
