package org.semanticweb.yars2.rmi.index;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.query.iter.push.BlockingQueueIterator;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.rmi.Servers;

/**
 * Builds a distributed index of an input stream of quads.
 * 
 * 1. start the index build at every server; this server, if set, builds its share locally
 * 2. send each statement, once per hashed element, to the server its hash maps to
 * 3. send poison at the end of each stream, then sort, keyword and sparse phases at every server
 */
public class RemoteIndexBuilder {
	private Servers _servers;
	private RMIClientIB _rmic;
	
	private static final String DELIMITER = "%";
	private static final int BATCH = 10000;
	
	public RemoteIndexBuilder(Servers servers, int thisServer) throws RemoteException, NotBoundException {
		_servers = servers;
		// -1 leaves the this-server setting of servers unchanged.
		if (thisServer != -1)
			_servers.setThisServer(thisServer);
		_rmic = new RMIClientIB(servers);
	}
	
	public void buildRemoteIndex(Iterator<Node[]> in, String indexpath, Element[] order) throws Exception {
		System.err.println("Starting remote index build to " + _servers.getServerCount() + " servers; indexpath set to " + indexpath);
		long b4 = System.currentTimeMillis();
		
		// one stream per distinct hashed element
		ArrayList<Element> hashed = new ArrayList<Element>();
		for (Element e : Yars2.HASHED_BY)
			if (!hashed.contains(e))
				hashed.add(e);
		Element[] hashedBy = new Element[hashed.size()];
		hashed.toArray(hashedBy);
		int[] hashon = new int[hashedBy.length];
		for (int i=0; i<hashedBy.length; i++)
			hashon[i] = Element.firstIndexOf(hashedBy[i], order);
		
		NodeArrayBlockingQueue[][] outQ = new NodeArrayBlockingQueue[_servers.getServerCount()][hashedBy.length];
		BuilderThread[] ibts = new BuilderThread[outQ.length];
		for (int i=0; i<outQ.length; i++) {
			for (int j=0; j<hashedBy.length; j++)
				outQ[i][j] = new NodeArrayBlockingQueue(20000);
			if (_servers.thisServerId() == i)
				ibts[i] = new LocalIndexBuilderThread(outQ[i], getPath(indexpath, i), order, hashedBy);
			else
				ibts[i] = new RemoteIndexBuilderThread(outQ[i], i, getPath(indexpath, i), order, hashedBy);
			ibts[i].start();
		}
		
		int count = 0;
		while (in.hasNext()) {
			Node[] next = in.next();
			if (++count % 500000 == 0)
				System.err.println("Read " + count + " from input");
			for (int i=0; i<hashon.length; i++)
				outQ[_servers.getServerNo(next[hashon[i]])][i].put(next);
		}
		
		//send poisons to terminate streams
		for (int i=0; i<outQ.length; i++)
			for (int j=0; j<outQ[i].length; j++)
				outQ[i][j].put(NodeArrayBlockingQueue.POISON_TOKEN);
		join(ibts);
		
		BuilderThread[] kbts = new BuilderThread[outQ.length];
		for (int i=0; i<kbts.length; i++) {
			if (_servers.thisServerId() == i)
				kbts[i] = new LocalKeywordBuilderThread(getPath(indexpath, i));
			else
				kbts[i] = new RemotePhaseThread(i, true);
			kbts[i].start();
		}
		join(kbts);
		
		BuilderThread[] sbts = new BuilderThread[outQ.length];
		for (int i=0; i<sbts.length; i++) {
			if (_servers.thisServerId() == i)
				sbts[i] = new LocalSparseBuilderThread(getPath(indexpath, i));
			else
				sbts[i] = new RemotePhaseThread(i, false);
			sbts[i].start();
		}
		join(sbts);
		
		System.err.println("Remote index build of " + count + " statements finished in " + (System.currentTimeMillis()-b4) + " ms");
	}
	
	/**
	 * The folder of server n: a % in indexpath is replaced by n, and the path ends in /.
	 */
	static String getPath(String indexpath, int n) {
		String path = indexpath.replaceAll(DELIMITER, String.valueOf(n));
		return path.endsWith("/") ? path : path + "/";
	}
	
	/**
	 * Phases run strictly in sequence: the first failed thread's exception is rethrown.
	 */
	private static void join(BuilderThread[] bts) throws Exception {
		for (BuilderThread bt : bts) {
			bt.join();
			if (!bt.successful())
				throw bt.getException();
		}
	}
	
	/**
	 * Builds the index of one remote server. Its queues are drained at once, one thread each, so
	 * the reader never waits on a full queue that nobody reads.
	 */
	private class RemoteIndexBuilderThread extends BuilderThread {
		private NodeArrayBlockingQueue[] _q;
		private int _server;
		private String _indexpath;
		private Element[] _order;
		private Element[] _hashedBy;
		
		RemoteIndexBuilderThread(NodeArrayBlockingQueue[] q, int server, String indexpath, Element[] order, Element[] hashedBy) {
			_q = q;
			_server = server;
			_indexpath = indexpath;
			_order = order;
			_hashedBy = hashedBy;
		}
		
		public void run() {
			setName(getClass().getName() + " " + _server);
			RemoteStreamThread[] threads = new RemoteStreamThread[_q.length];
			try {
				_rmic.beginBuild(_server, _indexpath);
			} catch (RemoteException e) {
				_error = e;
			}
			for (int i=0; i<_q.length; i++) {
				threads[i] = new RemoteStreamThread(_q[i], _server, _order, _hashedBy[i], _error != null);
				threads[i].start();
			}
			try {
				for (int i=0; i<_q.length; i++) {
					threads[i].join();
					if (_error == null && !threads[i].successful())
						_error = threads[i].getException();
				}
				if (_error != null)
					return;
				_rmic.endBuild(_server);
				for (String f : Yars2.QUAD_INDEX_FILES)
					_rmic.sort(_server, f + ".nqx", f + ".idx");
			} catch (Exception e) {
				_error = e;
			}
		}
	}
	
	/**
	 * Sends one stream to one server in batches. After an error, it still drains its queue.
	 */
	private class RemoteStreamThread extends BuilderThread {
		private BlockingQueueIterator _q;
		private int _server;
		private Element[] _order;
		private Element _hashedBy;
		private boolean _drain;
		
		RemoteStreamThread(NodeArrayBlockingQueue q, int server, Element[] order, Element hashedBy, boolean drain) {
			_q = new BlockingQueueIterator(q, Integer.MAX_VALUE);
			_server = server;
			_order = order;
			_hashedBy = hashedBy;
			_drain = drain;
		}
		
		public void run() {
			setName(getClass().getName() + " " + _server + ":" + _hashedBy);
			ArrayList<Node[]> batch = new ArrayList<Node[]>();
			while (_q.hasNext()) {
				batch.add(_q.next());
				if (batch.size() == BATCH || !_q.hasNext())
					send(batch);
			}
		}
		
		private void send(ArrayList<Node[]> batch) {
			try {
				if (!_drain)
					_rmic.writeData(_server, batch, _order, _hashedBy);
			} catch (RemoteException e) {
				_error = e;
				_drain = true;
			}
			batch.clear();
		}
	}
	
	/**
	 * Runs the keyword or the sparse phase at one remote server.
	 */
	private class RemotePhaseThread extends BuilderThread {
		private int _server;
		private boolean _keyword;
		
		RemotePhaseThread(int server, boolean keyword) {
			_server = server;
			_keyword = keyword;
		}
		
		public void run() {
			try {
				if (_keyword)
					_rmic.buildKeyword(_server);
				else
					_rmic.buildSparse(_server);
			} catch (RemoteException e) {
				_error = e;
			}
		}
	}
}
