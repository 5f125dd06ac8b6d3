package org.semanticweb.yars2.index.disk.lookup;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * One KeyPosition per block of a sorted block file, in file order. A .spi file holds the array
 * in Java serialisation.
 */
public class SparseIndex {
	public KeyPosition[] _sparse;
	
	public SparseIndex(KeyPosition[] sparse) {
		_sparse = sparse;
	}
	
	/**
	 * Reads a sparse index written by write(OutputStream).
	 */
	public SparseIndex(InputStream in) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(in);
		try {
			_sparse = (KeyPosition[]) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public void write(OutputStream out) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(_sparse);
		oos.flush();
	}
	
	public int size() {
		return _sparse.length;
	}
	
	/**
	 * @throws ArrayIndexOutOfBoundsException past the last block
	 */
	public long getPosition(int i) {
		return _sparse[i].getPosition();
	}
}
