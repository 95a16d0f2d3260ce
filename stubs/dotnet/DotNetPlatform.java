package dotnet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.JavaPlatform;
import net.sf.saxon.Platform;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the .NET platform, which SchemaAwareConfiguration.setPlatform recognizes by its
 * suffix "N". This replacement runs on the JDK: it answers "N" and does the rest as the Java
 * platform does.
 */
public class DotNetPlatform implements Platform {

    private static final JavaPlatform JAVA = JavaPlatform.getInstance();

    public void initialize(Configuration config) {
        JAVA.initialize(config);
    }

    public URI makeAbsolute(String relativeURI, String base) throws URISyntaxException {
        return JAVA.makeAbsolute(relativeURI, base);
    }

    public String getPlatformVersion() {
        return ".NET stand-in on " + JAVA.getPlatformVersion();
    }

    public String getPlatformSuffix() {
        return "N";
    }

    public Source getParserSource(StreamSource input, int validation, boolean dtdValidation, int stripspace) {
        return JAVA.getParserSource(input, validation, dtdValidation, stripspace);
    }

    public RegularExpression compileRegularExpression(CharSequence regex, boolean isXPath, CharSequence flags)
            throws XPathException {
        return JAVA.compileRegularExpression(regex, isXPath, flags);
    }

    public Comparator makeCollation(Configuration config, Properties props) throws XPathException {
        return JAVA.makeCollation(config, props);
    }

    public boolean canReturnCollationKeys(Comparator collation) {
        return JAVA.canReturnCollationKeys(collation);
    }

    public Object getCollationKey(Comparator collation, String value) {
        return JAVA.getCollationKey(collation, value);
    }
}
