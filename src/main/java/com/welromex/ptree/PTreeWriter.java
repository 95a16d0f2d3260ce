package com.welromex.ptree;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.om.AllElementStripper;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.tinytree.TinyDocumentImpl;
import net.sf.saxon.tinytree.TinyTextImpl;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.WhitespaceTextImpl;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;

/**
 * A PTreeWriter writes a TinyTree to a binary data stream in Persistent Tree form.
 */
public class PTreeWriter {

	/**
	 * Name pool of the tree being written.
	 */
	NamePool pool;
	/**
	 * Each entry is a {prefix, URI, local name} array. An entry's position in the list is the
	 * compact code written to the stream.
	 */
	List names = new ArrayList(500);
	IntToIntHashMap map = new IntToIntHashMap(500);

	public PTreeWriter(){
		// -1 marks a name code not yet allocated
		map.setDefaultValue(-1);
	}

	/**
	 * Writes the header, then the name tables, then one record per node in document order. The
	 * caller's stream is closed on return.
	 */
	public void writeTree(TinyTree tree, DataOutputStream dataOut) throws IOException{

		int numNodes = tree.getNumberOfNodes();
		int [] nameCodeArray = tree.getNameCodeArray();
		byte [] kindArray = tree.getNodeKindArray();
		short [] depthArray = tree.getNodeDepthArray();
		int [] typeArray = tree.getTypeCodeArray();
		int [] alpha = tree.getAlphaArray();
		int [] beta = tree.getBetaArray();
		CharSequence chars = tree.getCharacterBuffer();
		CharSequence comments = tree.getCommentBuffer();

		int numAttributes = tree.getNumberOfAttributes();
		int [] attributeNameCodeArray = tree.getAttributeNameCodeArray();
		int [] attributeParentArray = tree.getAttributeParentArray();
		int [] attributeTypeArray = tree.getAttributeTypeCodeArray();
		CharSequence [] attributeValueArray = tree.getAttributeValueArray();

		int numNameSpaces = tree.getNumberOfNamespaces();
		int[] namespaceCodeArray = tree.getNamespaceCodeArray();
		int [] namespaceParentArray = tree.getNamespaceParentArray();

		pool = tree.getNamePool();


		// *** Header ***

		dataOut.writeInt(0xbee9ac1d);		// Identifies the file format
		dataOut.writeInt(0);
		dataOut.writeInt(0);
		dataOut.writeInt(numNodes);  		// Nodes
		dataOut.writeInt(numAttributes);	// Attributes
		dataOut.writeInt(numNameSpaces);	// Namespaces
		dataOut.writeInt(chars.length());	// Length of the character buffer


		// *** Handle Names ***

		// From the element and attribute name codes and type codes, make a table of required names,
		// then write them out
		handleNames(dataOut,nameCodeArray,typeArray,attributeNameCodeArray,attributeTypeArray);


		// ** Main Loop **

		for (int nr =0 ; nr<numNodes; nr++){

			// Write the node kind as a byte; the top 2 bits say how the depth differs from the previous node
			int depthFlag = 0;

			// Flag 0 means same depth, 1 one level deeper, 2 depth in a following byte, 3 depth in
			// a following int.
			if(nr!=0 && depthArray[nr]!=depthArray[nr-1]) {
				if(depthArray[nr]==depthArray[nr-1]+1) depthFlag = 1;
				else if (depthArray[nr]<=0xFF) depthFlag = 2;
				else depthFlag = 3;
			}

			// Node kinds must fit in the low 6 bits, because the top two bits hold the depth flag.
			dataOut.writeByte(kindArray[nr] | (depthFlag<<6));

			if(depthFlag==2) {
				dataOut.writeByte(depthArray[nr]);
			} else if(depthFlag==3) {
				dataOut.writeInt(depthArray[nr]);
			}

			switch(kindArray[nr]){
				case Type.ELEMENT:

					// **** Elements ****

					// 1. Name of Element, and whether attributes and namespaces exist.

					int nc = allocateNameCode(nameCodeArray[nr]);
					int ncLength = integerLength(nc);

					// Bits 7-6 hold the name length minus one, bit 5 means attributes follow, bit
					// 4 means namespaces follow, and bits 3-2 hold the type length.
					int by = ((ncLength-1)<<6) | ((alpha[nr]>=0)?(1<<5):0) | ((beta[nr]>=0)?(1<<4):0);

					int tc = 0;
					int tcLength = 0;

					if(typeArray!=null && typeArray[nr]>=0) {
						tc = allocateNameCode(typeArray[nr]);
						tcLength = integerLength(tc);
						by = (by | (tcLength & 3)<<2);
					}

					dataOut.writeByte(by);					// Byte tells us if there are attributes, namespaces and/or type info, and how long the numbers are
					writeVariableInt(dataOut,nc,ncLength);  // Writes a variable number of bytes.


					// 2. Type of Element if necessary

					if(tcLength>0) {
						writeVariableInt(dataOut,tc,tcLength);
					}

					// 3. Namespaces (if necessary)

					if (beta[nr]>=0) {
						// An element's namespaces are contiguous from beta.
						int z = beta[nr];
						int namespaceCount = 0;
						while (z<numNameSpaces && namespaceParentArray[z++]==nr) namespaceCount++;
						dataOut.writeShort(namespaceCount);

						for(int i=0; i<namespaceCount; i++) {
							int nsc = namespaceCodeArray[beta[nr]+i];
							dataOut.writeUTF(pool.getPrefixFromNamespaceCode(nsc));
							dataOut.writeUTF(pool.getURIFromNamespaceCode(nsc));
						}
					}

					// 4. Attributes

					if(alpha[nr]>=0) {

						// Attributes are counted the same way as namespaces: contiguous from
						// alpha, while the parent is this node.
						int z = alpha[nr];
						int attCount = 0;
						while (z<numAttributes && attributeParentArray[z++]==nr) attCount++;
						dataOut.writeShort(attCount);

						for(int i=0; i<attCount; i++) {
							// -1: no type
							int atc=-1;
							if (attributeTypeArray!=null && attributeTypeArray[alpha[nr]+i]>=0) {
								atc = allocateNameCode(attributeTypeArray[alpha[nr]+i]);
							}
							writeAttribute(
									dataOut,
									allocateNameCode(attributeNameCodeArray[alpha[nr]+i]),
									atc,
									attributeValueArray[alpha[nr]+i].toString());
						}

					}

					break;

				case Type.TEXT:

					// **** Text nodes ****

					String s = TinyTextImpl.getStringValue(tree,nr).toString();

					try{
						// writeUTF checks the encoded length before writing any bytes.
						dataOut.writeUTF(s);
					} catch (UTFDataFormatException udfe) {
						// The string is too long for writeUTF: write an empty string, then the number of chunks, then the data in chunks.
						dataOut.writeUTF("");
						writeText(s, dataOut);
					}

					break;
				case Type.WHITESPACE_TEXT: // Saxon specific

					String sW = WhitespaceTextImpl.getStringValue(tree,nr).toString();

					// writeUTF uses an unsigned short as the size indicator, so throws an exception if there are more than 65535 bytes

					try{
						dataOut.writeUTF(sW);
					} catch (UTFDataFormatException udfe) {
						// The string is too long for writeUTF: write an empty string, then the number of chunks, then the data in chunks.
						dataOut.writeUTF("");
						writeText(sW, dataOut);
					}
					break;


				case Type.PROCESSING_INSTRUCTION: // the value is held in the comment buffer

					dataOut.writeUTF(pool.getLocalName(nameCodeArray[nr])); // Local name of PI
					int startPI = alpha[nr];
					int lenPI = beta[nr];
					// A PI value is always chunked, even when short, so readers expect a chunk
					// count here.
					writeText(comments.subSequence(startPI, startPI+lenPI).toString(), dataOut);

					break;

				case Type.COMMENT:

					int startC = alpha[nr];
					int lenC = beta[nr];

					writeText(comments.subSequence(startC, startC+lenC).toString(), dataOut);

					break;

				// Other kinds write only the kind byte and any depth bytes.
				default:
					// Do nothing
					break;
			} //Switch

		}

		// Closes the caller's stream
		dataOut.close();
	}

	private void writeVariableInt(DataOutputStream stream, int i, int byteNo) throws IOException
	{
		// A variable number of bytes (1 to 4) is written, starting with the most significant byte.

		if(byteNo==4) {
			stream.writeInt(i);
		} else if(byteNo==3) {
			stream.writeByte(i>>>16);
			stream.writeByte(i>>>8);
			stream.writeByte(i);
		} else if(byteNo==2) {
			stream.writeByte(i>>>8);
			stream.writeByte(i);
		} else if(byteNo==1) {
			stream.writeByte(i);
		}
	}

	/**
	 * Writes the table of all names the tree uses, ahead of the node records that refer to them.
	 */
	private void handleNames(DataOutputStream dataOut, int[] nameCodes, int[] typeCodes, int[] attributeNameCodes, int[] attributeTypeCodes) throws IOException
	{

		// Go through name codes for various purposes, and store them

		indexNames(nameCodes);
		// Type codes share one table with element and attribute names.
		indexNames(typeCodes);
		indexNames(attributeNameCodes);
		indexNames(attributeTypeCodes);

		dataOut.writeInt(names.size());

		// Build tables of prefixes and URIs, writing each name as prefix index, URI index and local name

		HashMap uriIndexes = new HashMap(16);
		List uris = new ArrayList(16);
		HashMap prefixIndexes = new HashMap(16);
		List prefixes = new ArrayList(16);

		// Prefix and URI indexes are assigned in first-seen order, which matches the order of the
		// lists written after the names.
		for(int loc=0; loc<names.size(); loc++) {
			String [] nameParts = (String[])names.get(loc);
			Short prefixIndex = (Short)prefixIndexes.get(nameParts[0]);
			if(prefixIndex==null) {
				prefixIndex = new Short((short)prefixIndexes.size());
				prefixIndexes.put(nameParts[0], prefixIndex);
				prefixes.add(nameParts[0]);
			}

			Short uriIndex = (Short)uriIndexes.get(nameParts[1]);
			if(uriIndex==null) {
				uriIndex = new Short((short)uriIndexes.size());
				uriIndexes.put(nameParts[1], uriIndex);
				uris.add(nameParts[1]);
			}

			dataOut.writeShort(prefixIndex.shortValue());		// Short is enough for the number of Prefixes
			dataOut.writeShort(uriIndex.shortValue()); 	// Short is likely to be enough for the number of URIs
			// writeUTF cannot accept null, so a missing local name is written as an empty string.
			if(nameParts[2]==null) nameParts[2] = "";
			dataOut.writeUTF(nameParts[2]);

		}

		dataOut.writeInt(prefixIndexes.size());
		for(int n=0; n<prefixes.size(); n++) {
			dataOut.writeUTF((String)prefixes.get(n));
		}

		dataOut.writeInt(uriIndexes.size());
		for(int n=0; n<uris.size(); n++) {
			dataOut.writeUTF((String)uris.get(n));
		}
	}


	private void indexNames(int[] array) {
		if(array!=null) {
			for(int x=0; x<array.length; x++){
				if(array[x]>=0){
					allocateNameCode(array[x]);
				}
			}
		}
	}

	/**
	 * Maps a pool name code to its index in names, adding it the first time it is seen, so
	 * repeated codes share one entry.
	 */
	private int allocateNameCode(int nc) {

		// We return a new nameCode, which represents the index position in a complete list of names.
		// In effect we're like a mini-NamePool!

		// hashmap reports -1 if not found: we'll be returning int_pointers to the name array
		int p = map.get(nc);

		if(p==-1) {
			String [] nameParts = {pool.getPrefix(nc), pool.getURI(nc), pool.getLocalName(nc)};

			p = names.size();
			names.add(nameParts);
			map.put(nc,p);
		}
		return p;
	}

	private int integerLength(int p){
		// Number of bytes (1..4) used to write the value
		if(p<0) return 4;
		else if(p<255) return 1;
		else if(p<65535) return 2;
		else if(p<16777216) return 3;
		else return 4;
	}

	private void writeAttribute(DataOutputStream dataOut, int nc, int atc, String val) throws IOException{

		int ncLength = integerLength(nc);

		// Bits 7-6 hold the name length minus one, bits 5-4 the type length, and bit 3 marks a
		// non-empty value. An empty value writes no value bytes at all.
		int by = ((ncLength-1)<<6);

		int tcLength = integerLength(atc);
		if(atc>=0) {
			by = (by | (tcLength & 3)<<4);
		}

		int valFlag = (val.length()>0) ? 8 : 0;	// Indicate length <> 0

		// 1. Name/Type/Val Byte Count
		dataOut.writeByte(by | valFlag);

		// 2. Name Code
		writeVariableInt(dataOut,nc,ncLength);

		// 3. Type Code
		if(atc>=0) {
			writeVariableInt(dataOut,atc,tcLength);
		}

		// 4. Write value
		if(val.length()>0) {
			try{
				dataOut.writeUTF(val);
			} catch (UTFDataFormatException udfe) {
				dataOut.writeUTF("");
				writeText(val, dataOut);
			}
		}
	}


	/**
	 * Chunks hold at most 10000 chars, which is at most 30000 UTF bytes and within writeUTF's
	 * limit.
	 */
	private void writeText(CharSequence text, DataOutputStream out) throws IOException {

		// Writes a string to a file, even if it's too big to be accepted by writeUTF:
		// the number of chunks, followed by the chunks themselves.

		if (text==null) text = "";

		int textLen = text.length();

		int maxLen = 10000;

		int chunks = (textLen + maxLen - 1)/maxLen;

		out.writeInt(chunks);

		int start = 0;

		for(int n=0; n<chunks; n++) {
			CharSequence chunk = text.subSequence(start, Math.min(start+maxLen,textLen));
			out.writeUTF(chunk.toString());
			start += maxLen;
		}
	}
	/**
	 * Main program, can be used from the command line as follows:
	 * java com.welromex.ptree.PTreeWriter [-strip] source.xml out.tree
	 * The -strip option strips whitespace-only text nodes.
	 */

	public static void main(String[] params) throws Exception {

		if (params.length<2 || params.length<3 && params[0].equals("-strip")){
			System.err.println("Format: java com.welromex.ptree.PTreeWriter [-strip] source.xml out.tree");
			System.exit(2);
		}

		int n=0;
		boolean strip = false;
		// "-strip" is recognised only as the first argument.
		if(params[n].equals("-strip")) {
			strip= true;
			n++;
		}
		DocumentInfo d = build(new File(params[n++]), strip);

		File file = new File(params[n]);
		DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(file));

		TinyTree tree = ((TinyDocumentImpl)d).getTree();
		PTreeWriter tw = new PTreeWriter();
		tw.writeTree(tree, dataOut);
	}

	private static DocumentInfo build(File file, boolean doStrip)
	throws XPathException
	{
		// A null stripper keeps all whitespace-only text nodes.
		Stripper stripper = null;
		if(doStrip) {
			stripper = AllElementStripper.getInstance();
			stripper.setStripAll();
		}
		StreamSource ss = new StreamSource(file.toURI().toString());
		Configuration conf = new Configuration();

		try {
			return Builder.build(ss, stripper, conf).getDocumentRoot();
		} catch (XPathException err) {
			Throwable cause = err.getException();
			if (cause instanceof SAXParseException) {
				SAXParseException spe = (SAXParseException)cause;
				Exception inner = spe.getException();
				if (inner instanceof RuntimeException) {
					conf.reportFatalError(err);
				}
			} else {
				while (err.getException() instanceof XPathException) {
					err = (XPathException)err.getException();
				}
				conf.reportFatalError(err);
			}
			throw err;
		}
	}

}
