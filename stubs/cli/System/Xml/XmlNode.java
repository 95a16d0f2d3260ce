package cli.System.Xml;

import org.w3c.dom.Node;

/**
 * Stand-in for the .NET class System.Xml.XmlNode, which DotNetVerifier calls on that platform.
 * This replacement wraps a JDK DOM node.
 */
public class XmlNode {

    final Node node;

    XmlNode(Node node) {
        this.node = node;
    }

    static XmlNode wrap(Node node) {
        if (node == null) {
            return null;
        }
        return (node.getNodeType() == Node.ELEMENT_NODE ? new XmlElement(node) : new XmlNode(node));
    }

    public XmlNodeList get_ChildNodes() {
        return new XmlNodeList(node.getChildNodes());
    }

    public String get_Name() {
        return node.getNodeName();
    }

    public String get_LocalName() {
        // A text or comment node gives null here, unlike .NET, where LocalName is "#text" or
        // "#comment".
        return node.getLocalName();
    }

    public String get_InnerText() {
        return node.getTextContent();
    }
}
