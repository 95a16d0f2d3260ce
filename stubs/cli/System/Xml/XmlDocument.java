package cli.System.Xml;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the .NET class System.Xml.XmlDocument, which DotNetVerifier calls on that platform.
 * This replacement parses with the JDK's namespace-aware DOM parser.
 */
public class XmlDocument {

    private Document doc;

    public void Load(String filename) {
        parse(new InputSource(new File(filename).toURI().toString()));
    }

    public void LoadXml(String xml) {
        parse(new InputSource(new StringReader(xml)));
    }

    private void parse(InputSource source) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Whitespace-only text nodes are kept, unlike .NET's XmlDocument, whose
            // PreserveWhitespace is false by default so it drops them.
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(source);
        } catch (Exception err) {
            throw new RuntimeException(err.getMessage(), err);
        }
    }

    public XmlNodeList GetElementsByTagName(String localName, String namespaceURI) {
        return new XmlNodeList(doc.getElementsByTagNameNS(namespaceURI, localName));
    }

    public XmlElement get_DocumentElement() {
        return (XmlElement)XmlNode.wrap(doc.getDocumentElement());
    }
}
