package cli.System.Security.Cryptography.Xml;

import cli.System.Security.Cryptography.RSACryptoServiceProvider;
import cli.System.Xml.XmlDocument;
import cli.System.Xml.XmlElement;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Node;

/**
 * Stand-in for the .NET class System.Security.Cryptography.Xml.SignedXml, which DotNetVerifier
 * calls on that platform. This replacement reads and checks the signature through the JDK's
 * XML-signature API (javax.xml.crypto.dsig).
 */
public class SignedXml {

    private Node element;
    private XMLSignature signature;

    /**
     * The document is ignored, unlike .NET, which keeps it to resolve references; here they
     * resolve against the owner document of the loaded element.
     */
    public SignedXml(XmlDocument document) {
    }

    /**
     * Read a Signature element; like .NET, fails on a null or malformed one
     */
    public void LoadXml(XmlElement value) {
        try {
            element = value.getDomNode();
            signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(element));
        } catch (Exception err) {
            throw new RuntimeException("Malformed signature element", err);
        }
    }

    /**
     * Check the signature, and the digests of what it references, against the given key; false
     * also when the JDK cannot check it, as for a signature made with a key of another length
     */
    public boolean CheckSignature(RSACryptoServiceProvider key) {
        try {
            return signature.validate(new DOMValidateContext(key.getPublicKey(), element));
        } catch (Exception err) {
            return false;
        }
    }
}
