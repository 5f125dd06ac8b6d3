package org.semanticweb.yars2.rmi.query;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Collection;
import java.util.Hashtable;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.rmi.Server;
import org.semanticweb.yars2.rmi.Servers;

/**
 * Sends query plans to the query servers of a servers file.
 */
public class RMIClientQP {
	private Servers _servers;
	private Hashtable<Integer, RMIInterfaceQP> _stubs = new Hashtable<Integer, RMIInterfaceQP>();
	
	public RMIClientQP(Servers servers) {
		_servers = servers;
	}
	
	/**
	 * Looks up every server other than this one.
	 */
	public void initServers() throws RemoteException, NotBoundException {
		for (int i=0; i<_servers.getServerCount(); i++)
			if (i != _servers.thisServerId())
				lookup(i);
	}
	
	/**
	 * A server not yet looked up, as peers of a starting server are, is looked up on first use.
	 */
	private synchronized RMIInterfaceQP lookup(int server) throws RemoteException, NotBoundException {
		RMIInterfaceQP stub = _stubs.get(server);
		if (stub == null) {
			Server s = _servers.getServer(server);
			stub = (RMIInterfaceQP) LocateRegistry.getRegistry(s.getServerUrl(), s.getPort()).lookup(RMIServerQP.NAME);
			_stubs.put(server, stub);
		}
		return stub;
	}
	
	private RMIInterfaceQP stub(int server) throws RemoteException {
		try {
			return lookup(server);
		} catch (NotBoundException e) {
			throw new RemoteException("server " + server + " not bound", e);
		}
	}
	
	public Servers getServers() {
		return _servers;
	}
	
	/**
	 * The server holding the data hashed on n: the same rule that placed it.
	 */
	public int getServerFromHash(Node n) {
		return _servers.getServerNo(n);
	}
	
	public RMIResponseIteratorQP query(int server, Operator op, int block) throws RemoteException {
		return stub(server).query(op, block);
	}
	
	public RMIResponseIteratorQP query(int server, Operator op, Collection<Node[]> vals, Variable[] valMask, int block) throws RemoteException {
		return stub(server).query(op, vals, valMask, block);
	}
}
