package cli.System.Security.Cryptography;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the .NET class System.Security.Cryptography.RSACryptoServiceProvider, which
 * DotNetVerifier calls on that platform. This replacement reads the public part of an
 * RSAKeyValue (Modulus and Exponent) into a JDK RSA public key.
 */
public class RSACryptoServiceProvider {

    private PublicKey key;

    public void FromXmlString(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            // Only Modulus and Exponent are read; unlike .NET, which also imports private-key
            // elements such as D, any other elements are ignored.
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(number(doc, "Modulus"), number(doc, "Exponent")));
        } catch (Exception err) {
            throw new RuntimeException(err.getMessage(), err);
        }
    }

    private static BigInteger number(Document doc, String name) {
        String text = doc.getElementsByTagName(name).item(0).getTextContent().trim();
        return new BigInteger(1, Base64.getMimeDecoder().decode(text));
    }

    /**
     * The JDK public key, for the stand-in of SignedXml
     */
    public PublicKey getPublicKey() {
        return key;
    }
}
