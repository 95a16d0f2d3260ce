/*
 * Reads a persistent tree file back into a TinyTree. load opens the system ID as a URL, and read
 * decodes, in order, a fixed header, a name table whose entries become name pool codes on demand,
 * and one record per node, replaying each record as Receiver events on a TinyBuilder. Element ends
 * are derived from the depth stored with each record, by comparing it with the depth of the
 * innermost element still open.
 */
package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.tinytree.CompressedWhitespace;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A PTreeSource names a file in Persistent Tree form, as written by PTreeWriter. The configuration
 * resolves it by calling load, which reads the file back into a TinyTree.
 */
public class PTreeSource implements Source {

	private String systemId;

	/**
	 * @param systemId the absolute URI of the persistent tree file
	 */
	public PTreeSource(String systemId) {
		this.systemId = systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}

	/**
	 * Reads the file and returns its document. A file that does not start with PTreeWriter's
	 * header, or that cannot be read, is reported as an error. SchemaAwareConfiguration.resolveSource
	 * calls this with itself.
	 */
	public DocumentInfo load(Configuration config) throws XPathException {
		try {
			// Any URL scheme the JDK can open can be read; the stream is closed in the finally
			// block even when decoding fails.
			InputStream stream = new URL(systemId).openStream();
			try {
				// Buffering matters because the decoder reads a byte or a short at a time.
				return read(new DataInputStream(new BufferedInputStream(stream)), config);
			} finally {
				stream.close();
			}
		} catch (IOException err) {
			throw new DynamicError("Cannot read persistent tree " + systemId, err);
		}
	}

	/**
	 * Reads the header, the name tables and the node records in the order PTreeWriter.writeTree
	 * writes them, and sends the nodes to a TinyBuilder.
	 */
	private DocumentInfo read(DataInputStream in, Configuration config) throws IOException, XPathException {

		// The first int must match the fixed header value; anything else is rejected before any
		// node is built.
		if (in.readInt() != 0xbee9ac1d) {
			throw new DynamicError(systemId + " is not a persistent tree");
		}
		in.readInt();
		in.readInt();
		// Only the node count is used; the other header values are read just to move past them.
		int numNodes = in.readInt();
		in.readInt();		// Attributes
		in.readInt();		// Namespaces
		in.readInt();		// Length of the character buffer

		// Names: prefix index, URI index and local name each, then the prefixes, then the URIs.
		int [][] entries = new int[in.readInt()][2];
		String [] localNames = new String[entries.length];
		for (int i=0; i<entries.length; i++) {
			entries[i][0] = in.readUnsignedShort();
			entries[i][1] = in.readUnsignedShort();
			localNames[i] = in.readUTF();
		}
		String [] prefixes = new String[in.readInt()];
		for (int i=0; i<prefixes.length; i++) prefixes[i] = in.readUTF();
		String [] uris = new String[in.readInt()];
		for (int i=0; i<uris.length; i++) uris[i] = in.readUTF();

		// Each entry as {prefix, URI, local name}, as PTreeWriter's list holds it. Pool codes are
		// allocated when a node first refers to an entry, because the table also holds unused
		// entries that the writer found in its arrays.
		String [][] names = new String[entries.length][];
		for (int i=0; i<entries.length; i++) {
			// Example: entry {2, 1} with local name "item", prefixes[2] = "p" and uris[1] = "u"
			// becomes {"p", "u", "item"}.
			names[i] = new String[] {prefixes[entries[i][0]], uris[entries[i][1]], localNames[i]};
		}
		NamePool pool = config.getNamePool();
		int [] codes = new int[names.length];
		// -1 marks an entry with no pool code yet; nameCode fills it in on first use.
		for (int i=0; i<codes.length; i++) codes[i] = -1;

		TinyBuilder builder = new TinyBuilder();
		builder.setPipelineConfiguration(config.makePipelineConfiguration());
		builder.setSystemId(systemId);
		builder.open();

		// depth is the depth of the current record; the document is at depth 0, so elements start
		// at 1.
		int depth = 0;
		int open = 0;		// Depth of the innermost open element, 0 when none is open

		for (int nr=0; nr<numNodes; nr++) {

			int kindByte = in.readUnsignedByte();
			// The low six bits give the kind and the top two bits how the depth is coded: 1 means
			// one deeper than the previous record, 2 a following byte, 3 a following int, 0 the
			// same depth; for example 0x41 gives kind 1 one level deeper.
			int kind = kindByte & 0x3f;
			switch (kindByte>>6) {
				case 1: depth++; break;
				case 2: depth = in.readUnsignedByte(); break;
				case 3: depth = in.readInt(); break;
				default: break;
			}

			// The builder adds its own stopper and parent pointer nodes.
			if (kind==Type.DOCUMENT) {
				// A document record goes straight to startDocument without closing any open
				// element.
				builder.startDocument(0);
				continue;
			} else if (kind==Type.STOPPER || kind==Type.PARENT_POINTER) {
				continue;
			}

			// A node ends every open element at its own depth or deeper.
			while (open>=depth) {
				builder.endElement();
				open--;
			}

			switch (kind) {
				case Type.ELEMENT:

					// Flag byte: the top two bits give the name index length minus one (1 to 4
					// bytes), bits 2 and 3 the type index length (0 for none), bit 4 that
					// namespaces follow, bit 5 that attributes follow.
					int by = in.readUnsignedByte();
					int nc = nameCode(readVariableInt(in, (by>>6)+1), names, codes, pool);
					int tc = -1;
					if (((by>>2)&3)>0) {
						// A type annotation is a fingerprint, so the bits outside FP_MASK are
						// cleared from the pool code.
						tc = nameCode(readVariableInt(in, (by>>2)&3), names, codes, pool) & NamePool.FP_MASK;
					}
					builder.startElement(nc, tc, 0, 0);

					if ((by & (1<<4))!=0) {
						int namespaceCount = in.readUnsignedShort();
						for (int i=0; i<namespaceCount; i++) {
							String prefix = in.readUTF();
							// The prefix is read into a variable first, so it is taken from the
							// stream before the URI.
							builder.namespace(pool.allocateNamespaceCode(prefix, in.readUTF()), 0);
						}
					}

					if ((by & (1<<5))!=0) {
						int attCount = in.readUnsignedShort();
						for (int i=0; i<attCount; i++) {
							// Attribute flag byte: the top two bits give the name index length
							// minus one, bits 4 and 5 the type index length, and bit 3 that a
							// value follows; without bit 3 the value is empty.
							int aby = in.readUnsignedByte();
							int anc = nameCode(readVariableInt(in, (aby>>6)+1), names, codes, pool);
							int atc = -1;
							if (((aby>>4)&3)>0) {
								atc = nameCode(readVariableInt(in, (aby>>4)&3), names, codes, pool) & NamePool.FP_MASK;
							}
							String val = ((aby & 8)!=0) ? readString(in) : "";
							builder.attribute(anc, atc, val, 0, 0);
						}
					}

					// After startContent no more namespaces or attributes are added, and this
					// element becomes the innermost open one.
					builder.startContent();
					open = depth;
					break;

				case Type.TEXT:
					builder.characters(readString(in), 0, 0);
					break;

				case Type.WHITESPACE_TEXT: // the builder keeps it as whitespace text when it is compressed
					builder.characters(CompressedWhitespace.compress(readString(in)), 0, ReceiverOptions.WHOLE_TEXT_NODE);
					break;

				case Type.PROCESSING_INSTRUCTION:
					String target = in.readUTF();
					// Processing instruction data and comments always use the chunked form, while
					// text goes through readString.
					builder.processingInstruction(target, readText(in), 0, 0);
					break;

				case Type.COMMENT:
					builder.comment(readText(in), 0, 0);
					break;

				// Records of any other kind are skipped without reading more bytes after the
				// depth.
				default:
					break;
			}
		}

		// Elements still open after the last record are closed innermost first, before the
		// document ends.
		while (open>0) {
			builder.endElement();
			open--;
		}
		builder.endDocument();
		builder.close();
		return (DocumentInfo)builder.getCurrentRoot();
	}

	/**
	 * Returns the pool's name code for an entry of the name table, allocating it on first use.
	 */
	private static int nameCode(int p, String[][] names, int[] codes, NamePool pool) {
		// Example: the first use of entry 5 calls allocate and caches the code in codes[5]; later
		// uses return the cached code.
		if (codes[p]==-1) {
			codes[p] = pool.allocate(names[p][0], names[p][1], names[p][2]);
		}
		return codes[p];
	}

	/**
	 * Reads 1 to 4 bytes, most significant first, as PTreeWriter.writeVariableInt writes them.
	 */
	private static int readVariableInt(DataInputStream in, int byteNo) throws IOException {
		int i = 0;
		for (int n=0; n<byteNo; n++) {
			// Example: byteNo 2 with bytes 0x01 and 0x2C gives 0x012C, which is 300.
			i = (i<<8) | in.readUnsignedByte();
		}
		return i;
	}

	/**
	 * Reads a value written by writeUTF, where an empty string means that the value follows in
	 * chunks because it was too long.
	 */
	private static String readString(DataInputStream in) throws IOException {
		String s = in.readUTF();
		// writeUTF holds at most 65535 bytes; since an empty string is the marker, an empty value
		// is always followed by a chunk count, 0 or more.
		return (s.length()>0) ? s : readText(in);
	}

	/**
	 * Reads the number of chunks, then the chunks, as PTreeWriter.writeText writes them.
	 */
	private static String readText(DataInputStream in) throws IOException {
		int chunks = in.readInt();
		StringBuffer sb = new StringBuffer();
		for (int n=0; n<chunks; n++) {
			sb.append(in.readUTF());
		}
		return sb.toString();
	}
}
