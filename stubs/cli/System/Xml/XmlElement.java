package cli.System.Xml;

import org.w3c.dom.Node;

/**
 * Stand-in for the .NET class System.Xml.XmlElement, which DotNetVerifier calls on that platform.
 * This replacement wraps a JDK DOM element.
 */
public class XmlElement extends XmlNode {

    XmlElement(Node node) {
        super(node);
    }

    /**
     * The DOM element, for the stand-in of SignedXml
     */
    public Node getDomNode() {
        return node;
    }
}
