package cli.System.Xml;

import org.w3c.dom.NodeList;

/**
 * Stand-in for the .NET class System.Xml.XmlNodeList, which DotNetVerifier calls on that platform.
 * This replacement wraps a JDK DOM node list.
 */
public class XmlNodeList {

    private final NodeList list;

    XmlNodeList(NodeList list) {
        this.list = list;
    }

    public XmlNode Item(int index) {
        return XmlNode.wrap(list.item(index));
    }

    public int get_Count() {
        return list.getLength();
    }
}
