/*
 * Compiles small XSLT 2.0 stylesheets with a SchemaAwareConfiguration and runs them on in.xml. The
 * tests cover the saxon: extension functions, the optimizer's rewrites of filters into key
 * lookups, saxon:read-once copying and the stack traces the error listeners print. Every
 * stylesheet is FUNCTIONS plus the test's own declarations, so the f: helpers are always present.
 * The configuration's StandardErrorListener writes into messages, which run resets before each
 * compile. The error helper therefore returns only what the failing run reported. documents runs
 * before each test and installs that redirection before any run.
 */
package com.welromex.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The saxon: extension functions, the optimizer's rewrites and the error listeners, through
 * stylesheets run with the schema-aware configuration.
 */
public class ExtraFunctionsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own configuration. A URI
     * resolver set in one test never reaches another.
     */
    private final Configuration config = new SchemaAwareConfiguration();
    /**
     * Collects what the configuration's error listener prints; documents points the listener here.
     */
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

    private static final String FUNCTIONS =
            "<xsl:function name='f:add'><xsl:param name='a'/><xsl:param name='b'/><xsl:sequence select='$a + $b'/></xsl:function>"
            + "<xsl:function name='f:key'><xsl:param name='p'/><xsl:sequence select='string($p/@k)'/></xsl:function>"
            + "<xsl:function name='f:sum'><xsl:param name='g'/><xsl:sequence select=\"concat($g[1]/@k, '=', sum($g))\"/></xsl:function>"
            + "<xsl:function name='f:match'><xsl:param name='s'/><xsl:param name='g'/><xsl:sequence select=\"concat('[', $g[1], ']')\"/></xsl:function>"
            + "<xsl:function name='f:upper'><xsl:param name='s'/><xsl:sequence select='upper-case($s)'/></xsl:function>"
            + "<xsl:function name='f:catch'><xsl:param name='e'/><xsl:sequence select=\"concat('caught ', $e/error/@code)\"/></xsl:function>"
            + "<xsl:function name='f:div'><xsl:param name='x'/><xsl:sequence select='1 idiv $x'/></xsl:function>";

    @Before
    public void documents() throws Exception {
        // The p elements have keys a, b, a, c and values 1 to 4; the expected strings below depend
        // on this.
        Files.writeString(new File(dir.getRoot(), "in.xml").toPath(),
                "<doc><p k='a'>1</p><p k='b'>2</p><p k='a'>3</p><p k='c'>4</p></doc>");
        // a has two b children, and a third b sits under d. Paths such as /a/b and //b therefore
        // select different nodes.
        Files.writeString(new File(dir.getRoot(), "x.xml").toPath(),
                "<a><b n='1'>one<c/></b><d><b n='x'>no</b></d><b n='2'>two</b></a>");
        ((StandardErrorListener) config.getErrorListener()).setErrorOutput(new PrintStream(messages, true));
    }

    private String run(String declarations) throws Exception {
        // Uses the test's schema-aware configuration; the two-argument form lets a test compare it
        // with a plain one.
        return run(config, declarations);
    }

    /**
     * Runs a stylesheet made of FUNCTIONS and the given declarations on in.xml.
     */
    private String run(Configuration config, String declarations) throws Exception {
        // Every run overwrites the same t.xsl. The saxon, f and xs prefixes are excluded so that
        // result elements carry no declarations for them.
        File xsl = new File(dir.getRoot(), "t.xsl");
        Files.writeString(xsl.toPath(), "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/' xmlns:f='urn:f' xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                + " exclude-result-prefixes='saxon f xs'>" + FUNCTIONS + declarations + "</xsl:stylesheet>");
        // Reset before compiling, so errors from this compile are kept and anything older is
        // dropped.
        messages.reset();
        // A new factory is built on the given configuration each time, so the stylesheet compiles
        // with that configuration's optimizer and listener.
        Transformer t = new TransformerFactoryImpl(config).newTransformer(new StreamSource(xsl));
        // Without this setting, XML output would start with a declaration and the copy-of
        // comparisons would not match.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new File(dir.getRoot(), "in.xml")), new StreamResult(out));
        return out.toString();
    }

    private String value(String select) throws Exception {
        // The separator '|' joins the items of the select sequence, which is how the expected
        // strings divide their results.
        return run("<xsl:template match='/'><xsl:value-of separator='|' select=\"" + select + "\"/></xsl:template>");
    }

    /** Runs a stylesheet that must fail, and returns what the listener reported. */
    private String error(String select) throws Exception {
        try {
            // A TransformerException from compiling or from running both count, and both leave
            // their report in messages.
            value(select);
        } catch (TransformerException e) {
            return messages.toString();
        }
        // Reached only when value returned normally. fail throws, so the return after it only
        // satisfies the compiler.
        fail("no error from " + select);
        return null;
    }

    @Test
    public void functionsOnGoodArguments() throws Exception {
        // Tracing the result: f:add(3,4) is 7. Grouping by @k gives a=1+3=4, b=2 and c=4.
        // analyze-string turns the matches 12 and 345 into [1] and [3], and the unmatched text
        // into AB and CD. Finding 'a' in the index gives 1 and 3. find with no key returns all 4 p
        // elements. saxon:try returns 2+4=6 because nothing fails.
        assertEquals("7|a=4 b=2 c=4|AB[1]CD[3]|01/03/2006|10:20 1 March|10-20-30|1,234.50|1 3|4|6",
                value("saxon:call(saxon:function('f:add', 2), 3, 4),"
                + " string-join(saxon:for-each-group(doc/p, saxon:function('f:key', 1), saxon:function('f:sum', 1)), ' '),"
                + " string-join(saxon:analyze-string('ab12cd345', '([0-9])[0-9]*', saxon:function('f:match', 2), saxon:function('f:upper', 1)), ''),"
                + " saxon:format-date(xs:date('2006-03-01'), '[D01]/[M01]/[Y0001]'),"
                + " saxon:format-dateTime(xs:dateTime('2006-03-01T10:20:30'), '[H01]:[m01] [D] [MNn]'),"
                + " saxon:format-time(xs:time('10:20:30'), '[H01]-[m01]-[s01]'),"
                + " saxon:format-number(1234.5, '#,##0.00'),"
                + " string-join(saxon:find(saxon:index(doc/p, saxon:expression('@k')), 'a'), ' '),"
                + " count(saxon:find(saxon:index(doc/p, saxon:expression('@k')))),"
                + " saxon:try(2 + count(doc/p), 'unused')"));
    }

    @Test
    public void errorsThatTheFunctionsCheck() throws Exception {
        // the error of a constant is caught as the same error raised at run time
        assertEquals("recovered|caught FORG0001|caught FORG0001", value("saxon:try(xs:integer(string(doc/p[1]/@k)), 'recovered'),"
                + " saxon:try(xs:integer(string(doc/p[1]/@k)), saxon:function('f:catch', 1)),"
                + " saxon:try(xs:integer('a'), saxon:function('f:catch', 1))"));
        // error returns everything the listener printed, so each check looks only for its message.
        assertTrue(error("saxon:find(doc, 'a')").contains("must be an indexed sequence, as returned by saxon:index"));
        assertTrue(error("saxon:function('f:none', 1)").contains("There is no user-defined function named {urn:f}none with 1 argument"));
        assertTrue(error("saxon:call(doc, 1)").contains("The first argument to saxon:call must be a function"));
        // f:add is bound with arity 2, so calling it with one argument is refused.
        assertTrue(error("saxon:call(saxon:function('f:add', 2), 1)").contains("takes 2 arguments, not 1"));
    }

    @Test
    public void indexedFilterGivesTheSameNodesAsThePlainOne() throws Exception {
        // The explain output goes to System.err. It is captured in explained, and the old stream
        // is restored in finally even when the run throws.
        PrintStream err = System.err;
        ByteArrayOutputStream explained = new ByteArrayOutputStream();
        System.setErr(new PrintStream(explained, true));
        String out;
        try {
            // The filters come in pairs, a plain one and its form compared with true();
            // saxon:explain on the template prints the compiled expressions.
            out = run("<xsl:param name='v' select=\"('a', 'c')\"/><xsl:param name='n' select='3' as='xs:integer'/>"
                    + "<xsl:template match='/' saxon:explain='yes'><xsl:value-of separator='|' select="
                    + "\"string-join(/doc/p[@k = $v], ' '), string-join(/doc/p[(@k = $v) = true()], ' '),"
                    + " string-join(/doc/p[. = $n], ' '), string-join(/doc/p[(. = $n) = true()], ' ')\"/></xsl:template>");
        } finally {
            System.setErr(err);
        }
        // Keys a and c select the values 1, 3 and 4, and $n=3 selects the third p. Each filter
        // must give the same nodes as its twin.
        assertEquals("1 3 4|1 3 4|3|3", out);
        // the first and third filters, and only those, became key lookups
        assertEquals(3, explained.toString().split("function fn:key").length);
    }

    @Test
    public void rewrittenComparisonsGiveWhatTheyGiveWithoutTheRewrites() throws Exception {
        Files.writeString(new File(dir.getRoot(), "n.xml").toPath(), "<data><item id='1' grp='g1' n='7'/><item id='2' grp='g2' n='7.0'/>"
                + "<item id='3' grp='g1' n=' 7 '/><item id='4' grp='g3' n='5'/><item id='5' grp='g2' n='8'/></data>");
        String stylesheet = "<xsl:param name='num' as='xs:integer' select='7'/><xsl:param name='dbl' as='xs:double' select='7.0e0'/>"
                + "<xsl:param name='mixed' select=\"(5, 'x')\"/><xsl:param name='given' select=\"data(doc('n.xml')/data/item[2]/@id)\"/>"
                + "<xsl:param name='pair' select=\"('g2', 'g1')\"/><xsl:param name='g' select=\"'g1'\"/>"
                + "<xsl:template match='/'><xsl:for-each select=\"doc('n.xml')\"><xsl:variable name='items' select='data/item'/>"
                // key lookups, and a general comparison whose first pair is strings and whose second is not
                + "<xsl:value-of select=\"/data/item[@n = $num]/@id, /data/item[$dbl = @n]/@id, count(/data/item[@n = $mixed]),"
                + " /data/item[xs:integer(@id) = $given]/@n, /data/item[@id = 1]/@n = ('x', $num)\"/>"
                // filters of an indexed variable, read in a loop
                + "<xsl:for-each select='1 to 2'>|<xsl:value-of select='$items[@grp = $pair]/@id, $items[@grp = ($g, $g)]/@id,"
                + " $items[@n = $mixed]/@id'/></xsl:for-each></xsl:for-each></xsl:template>";
        // The same stylesheet run on a plain Configuration is the reference. The parameters cover
        // integer, double, mixed and untyped comparands, and an indexed variable read twice in a
        // loop. Equal strings mean every rewritten comparison kept its result.
        assertEquals(run(new Configuration(), stylesheet), run(stylesheet));
    }

    @Test
    public void keyLookupsFindTheNodesOfTheirOwnPath() throws Exception {
        // A b with id 1 appears under c inside a and also directly under a. A lookup that ignored
        // its own path would return both.
        Files.writeString(new File(dir.getRoot(), "d.xml").toPath(), "<root><a><c><b id='1'>deep</b></c><b id='1'>near</b></a></root>");
        // String.format puts each select expression in place of %s. doc('d.xml') resolves against
        // the stylesheet, which sits in the same folder.
        String lookup = "<xsl:param name='v' select=\"'1'\"/><xsl:template match='/'>"
                + "<xsl:for-each select=\"doc('d.xml')\"><xsl:value-of select=\"%s\"/></xsl:for-each></xsl:template>";
        // a descendant step followed by a child step
        assertEquals("near", run(String.format(lookup, "/root//a/b[@id = $v]")));
        // two paths with the same steps in another order
        assertEquals("near |", run(String.format(lookup, "/root/a/b[@id = $v], '|', /a/root/b[@id = $v]")));
    }

    @Test
    public void copyOfDocumentPathIsReadOnItsOwnThread() throws Exception {
        // A one-element array lets the anonymous resolver record the thread it ran on, since a
        // captured local must be effectively final.
        final Thread[] reader = new Thread[1];
        config.setURIResolver(new URIResolver() {
            public Source resolve(String href, String base) {
                reader[0] = Thread.currentThread();
                // Returning null leaves resolution to the default, so the document still loads;
                // the resolver only notes the thread.
                return null;
            }
        });
        assertEquals("<r><b n=\"1\">one<c/></b><b n=\"2\">two</b></r>",
                run("<xsl:template match='/'><r><xsl:copy-of select=\"doc('x.xml')/a/b\" saxon:read-once='yes'/></r></xsl:template>"));
        // With read-once the document is resolved on a thread other than the test's. The b under d
        // is not copied because only children of a match.
        assertTrue(reader[0] != null && reader[0] != Thread.currentThread());
        // with read-once each of these paths gives what it gives without
        String copies = "<xsl:copy-of select=\"doc('x.xml')//d/@n\"/><xsl:copy-of select=\"doc('x.xml')/a/b/text()\"/>"
                + "<xsl:copy-of select=\"doc('x.xml')/a/b[1]\"/><xsl:copy-of select=\"doc('x.xml')/a//b\"/>";
        // copies mixes an attribute reached through //, text nodes, a positional step and a
        // descendant step. Adding saxon:read-once to each copy-of must leave the serialized result
        // unchanged.
        assertEquals(run("<xsl:template match='/'><r>" + copies + "</r></xsl:template>"),
                run("<xsl:template match='/'><r>" + copies.replace("/>", " saxon:read-once='yes'/>") + "</r></xsl:template>"));
    }

    @Test
    public void listenersReportErrorsWithTheirStackTrace() throws Exception {
        // count(doc/p) is 4, so f:div divides by 0. The report must name the function, its call
        // site and the enclosing template.
        String xslt = error("f:div(count(doc/p) - 4)");
        assertTrue(xslt, xslt.contains("Integer division by zero"));
        assertTrue(xslt, xslt.contains("In function f:div called from line 1"));
        assertTrue(xslt, xslt.contains("In template at line 1"));

        messages.reset();
        // A query's DynamicQueryContext has its own listener, so it is pointed at messages
        // separately.
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        ((StandardErrorListener) dqc.getErrorListener()).setErrorOutput(new PrintStream(messages, true));
        try {
            // count(()) is 0, so the query also divides by zero inside f:div, and its trace must
            // name that function.
            new StaticQueryContext(config).compileQuery("declare namespace f='urn:f';"
                    + " declare function f:div($x) { 1 idiv $x }; <r>{f:div(count(()))}</r>")
                    .run(dqc, new StreamResult(new StringWriter()), new Properties());
            fail();
        } catch (TransformerException e) {
            assertTrue(messages.toString(), messages.toString().contains("In function f:div called from line 1"));
        }
    }
}
