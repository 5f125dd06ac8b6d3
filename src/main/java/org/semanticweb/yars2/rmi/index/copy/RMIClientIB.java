/*
 * Holds one RMI stub per remote server and forwards each call to the stub of the given server
 * number. Stubs are looked up once, at construction, under the name "yars2IBRMIserver" in each
 * server's registry. The stub table and server list are static, so each new client replaces them
 * for all instances. The table has no entry for this server, so calls must name remote servers
 * only.
 */
package org.semanticweb.yars2.rmi.index.copy;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.rmi.Server;
import org.semanticweb.yars2.rmi.Servers;

/**
 * Implements a RMI client for distributed bulk loading.
 * 
 * 
 */
public class RMIClientIB {
	private static Hashtable<Integer,RMIInterfaceIB> _stubs;
	private static Servers _servers;

	public RMIClientIB(Servers servers) 
	throws RemoteException, NotBoundException {
		_servers = servers;
		_stubs = new Hashtable<Integer,RMIInterfaceIB>();
		for (int i = 0; i < _servers.getServerCount(); i++) {
			Server server = _servers.getServer(i);
			//if server is not the local one and an actual remote server
			if ( !server.equals(servers.thisServer())) { 
				// getRegistry makes no connection; the lookup below does, and throws
				// RemoteException or NotBoundException if the server is unreachable or has no such
				// name bound.
				Registry registry = LocateRegistry.getRegistry(server.getServerUrl(), server.getPort());
				RMIInterfaceIB stub = (RMIInterfaceIB) registry.lookup("yars2IBRMIserver");
				// Keys are server numbers as used by Servers.getServer, matching the numbers the
				// builder threads pass in.
				_stubs.put(i, stub);
			}
		}
	}
	
	public void beginBuild(int server, String indexpath)
	throws RemoteException {
		RMIInterfaceIB rmii = _stubs.get(server);
		rmii.beginBuild(indexpath);
	}
	
	public void writeData(int server, TreeSet<Node[]> stmts, Element[] order, Element hashedBy)
	throws RemoteException {
		RMIInterfaceIB rmii = _stubs.get(server);
		rmii.writeData(stmts, order, hashedBy);
	}
	
	public void endBuild(int server)
	throws RemoteException {
		RMIInterfaceIB rmii = _stubs.get(server);
		rmii.endBuild();
	}
	
	public void mergesort(int server)
	throws RemoteException {
		RMIInterfaceIB rmii = _stubs.get(server);
		rmii.mergeSort();
	}

	public void buildKeyword(int server) throws RemoteException {
		RMIInterfaceIB rmii = _stubs.get(server);
		rmii.buildKeyword();
	}

	public void buildSparse(int server) throws RemoteException {
		RMIInterfaceIB rmii = _stubs.get(server);
		rmii.buildSparse();
		
	}
}
