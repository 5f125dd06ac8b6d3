package org.semanticweb.yars2.index.disk.block;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.GZIPOutputStream;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;

/**
 * Writes a node block file: the header, then blocks of whole statements. A block is an int byte
 * length followed by that many bytes of gzip data holding, per statement, an int byte length and
 * the statement as an N-Triples/N-Quads line in UTF-8. All statements of a file have the same
 * length. The header is written before the first block; its counts are filled in at close.
 */
public class NodeBlockOutputStream {
	// statements per block
	static final int BLOCK_SIZE = 1024;

	private String _path;
	private RandomAccessFile _raf;
	private Header _header = new Header();
	private boolean _headerWritten = false;
	private ByteArrayOutputStream _buf = new ByteArrayOutputStream();
	private DataOutputStream _block = null;
	private int _inBlock = 0;

	public NodeBlockOutputStream(String path) throws IOException {
		_path = path;
		_raf = new RandomAccessFile(path, "rw");
		_raf.setLength(0);
	}

	/**
	 * Encodes the statement at once, so the caller may reuse the array.
	 */
	public void write(Node[] nodes) throws IOException {
		if (_header._statementLength == Integer.MIN_VALUE)
			_header._statementLength = nodes.length;
		else if (nodes.length != _header._statementLength)
			throw new IOException("Statement of length " + nodes.length + " in " + _path
					+ " which holds statements of length " + _header._statementLength + ": " + Nodes.toN3(nodes));
		if (_block == null) {
			_buf.reset();
			_block = new DataOutputStream(new GZIPOutputStream(_buf));
		}
		byte[] b = Nodes.toN3(nodes).getBytes("UTF-8");
		_block.writeInt(b.length);
		_block.write(b);
		_header._statementCount++;
		if (++_inBlock == BLOCK_SIZE)
			flush();
	}

	/**
	 * Ends the current block and writes it out.
	 */
	public void flush() throws IOException {
		writeHeader();
		if (_block == null)
			return;
		_block.close();
		_raf.writeInt(_buf.size());
		_raf.write(_buf.toByteArray());
		_block = null;
		_inBlock = 0;
	}

	private void writeHeader() throws IOException {
		if (_headerWritten)
			return;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		_header.write(new DataOutputStream(b));
		_raf.write(b.toByteArray());
		_headerWritten = true;
	}

	/**
	 * Writes what is left and the final counts; may be called more than once.
	 */
	public void close() throws IOException {
		if (_raf == null)
			return;
		flush();
		if (_header._totalStatementCount == Integer.MIN_VALUE)
			_header._totalStatementCount = _header._statementCount;
		_raf.seek(Header.COUNTS_OFFSET);
		_raf.writeInt(_header._statementCount);
		_raf.writeInt(_header._statementLength);
		_raf.writeInt(_header._totalStatementCount);
		_raf.close();
		_raf = null;
	}

	public int getStatementCount() {
		return _header._statementCount;
	}

	/**
	 * Takes order, hashed-by, flags, oneOf, total count and comment from h; the counts of this
	 * file stay its own.
	 */
	public void copyHeader(Header h) {
		Header c = h.copy();
		c._statementCount = _header._statementCount;
		c._statementLength = _header._statementLength;
		_header = c;
	}

	public void setOrder(Element[] order) {
		_header._order = order == null ? null : order.clone();
	}

	public void setHashedBy(Element e) {
		_header._hashedBy = e;
	}

	public void setComment(String comment) {
		_header._comment = comment;
	}

	public void setOneOf(int oneOf) {
		_header._oneOf = oneOf;
	}

	public void setTotalStatementCount(int count) {
		_header._totalStatementCount = count;
	}

	public void setSorted(boolean b) {
		_header._sorted = Flag.of(b);
	}

	public void setSorted(Flag f) {
		_header._sorted = f;
	}

	public void setCleaned(Flag f) {
		_header._cleaned = f;
	}

	public void setConsolidated(boolean b) {
		_header._consolidated = Flag.of(b);
	}

	public void setConsolidated(Flag f) {
		_header._consolidated = f;
	}

	public void setRanked(boolean b) {
		_header._ranked = Flag.of(b);
	}

	public void setRanked(Flag f) {
		_header._ranked = f;
	}

	public void setReasoned(boolean b) {
		_header._reasoned = Flag.of(b);
	}

	public void setReasoned(Flag f) {
		_header._reasoned = f;
	}

	@Override
	public String toString() {
		return _path;
	}
}
