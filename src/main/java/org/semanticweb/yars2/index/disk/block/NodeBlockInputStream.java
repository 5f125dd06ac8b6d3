/*
 * Opens the file and reads its header first, so `_start` is the offset of the first block.
 * `readNodes` decodes the block at a given offset. The caller then takes the offset of the
 * following block from `getFilePointer`, until `readNodes` returns null. Every read goes through
 * one shared file pointer, so the synchronized methods keep a seek and its reads together. The
 * remaining getters expose header fields.
 */
package org.semanticweb.yars2.index.disk.block;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;

/**
 * Reads a node block file written by NodeBlockOutputStream. Blocks are read by position, so
 * several iterators may share one stream.
 */
public class NodeBlockInputStream extends InputStream {
	private String _path;
	private RandomAccessFile _raf;
	private Header _header;
	private long _start;
	private int _blocksRead = 0;

	public NodeBlockInputStream(String path) throws IOException {
		_path = path;
		_raf = new RandomAccessFile(path, "r");
		_header = Header.read(_raf);
		_start = _raf.getFilePointer();
	}

	/**
	 * Decodes the block at pos into one flat array of whole statements and leaves the file
	 * pointer at the next block; null at the end of the data.
	 */
	public synchronized Node[] readNodes(long pos) throws IOException {
		if (pos >= _raf.length())
			return null;
		_raf.seek(pos);
		// The block's byte length comes first. The whole compressed block is read into memory
		// before it is inflated.
		byte[] b = new byte[_raf.readInt()];
		_raf.readFully(b);
		DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(b)));
		ArrayList<Node> nodes = new ArrayList<Node>();
		while (true) {
			int len;
			try {
				// An `EOFException` on a length int is the normal end of the block and the only
				// exit from the loop. One thrown later by `readFully` is passed on to the caller.
				len = in.readInt();
			} catch (EOFException e) {
				break;
			}
			byte[] line = new byte[len];
			in.readFully(line);
			Node[] stmt;
			try {
				stmt = NxParser.parseNodes(new String(line, "UTF-8"));
			} catch (ParseException e) {
				throw new IOException("Bad statement in block at " + pos + " of " + _path, e);
			}
			// A statement whose node count differs from the header's fails the whole block, and no
			// partial array is returned.
			if (stmt.length != getStatementLength())
				throw new IOException("Statement of wrong length in block at " + pos + " of " + _path);
			for (Node n : stmt)
				nodes.add(n);
		}
		// Counts decodes, not distinct blocks: reading the same offset twice counts twice.
		_blocksRead++;
		return nodes.toArray(new Node[nodes.size()]);
	}

	public synchronized long getFilePointer() throws IOException {
		return _raf.getFilePointer();
	}

	public long getStartPosition() {
		return _start;
	}

	/**
	 * Resets both the position and the block counter, so a scan can begin again from the first
	 * block.
	 */
	public synchronized void restart() throws IOException {
		_raf.seek(_start);
		_blocksRead = 0;
	}

	@Override
	public synchronized int read() throws IOException {
		// Reads one raw byte at the shared pointer, which moves the position later readers will
		// see.
		return _raf.read();
	}

	@Override
	public synchronized void close() throws IOException {
		// A second call finds `_raf` null and does nothing.
		if (_raf != null)
			_raf.close();
		_raf = null;
	}

	public Header getHeader() {
		return _header;
	}

	public int getBlocksRead() {
		return _blocksRead;
	}

	/**
	 * Nodes per statement; Integer.MIN_VALUE if unknown (no statement was written).
	 */
	public int getStatementLength() {
		return _header._statementLength;
	}

	public int getStatementCount() {
		return _header._statementCount;
	}

	public int getTotalStatementCount() {
		return _header._totalStatementCount;
	}

	public Element[] getOrder() {
		// The array is cloned, so callers cannot alter the header's order.
		return _header._order == null ? null : _header._order.clone();
	}

	public Element getHashedBy() {
		return _header._hashedBy;
	}

	public int getOneOf() {
		return _header._oneOf;
	}

	public String getComment() {
		return _header._comment;
	}

	public Flag isSorted() {
		return _header._sorted;
	}

	public Flag isCleaned() {
		return _header._cleaned;
	}

	public Flag isConsolidated() {
		return _header._consolidated;
	}

	public Flag isRanked() {
		return _header._ranked;
	}

	public Flag isReasoned() {
		return _header._reasoned;
	}

	@Override
	public String toString() {
		return _path;
	}
}
