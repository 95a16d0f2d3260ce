package com.obdelor.stylus;

import com.obdelor.stylus.io.StylusFileFactory;

import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.OutputURIResolver;

/**
 * Supplies output Results from the StylusFileFactory and closes their streams; any failure reaches
 * Saxon as a TransformerException.
 */
public class CSaxonResolver implements OutputURIResolver {

    private StylusFileFactory m_factory = StylusFileFactory.getFactory();

    public void close(Result r) throws TransformerException {
        if (!(r instanceof StreamResult)) {
            throw new TransformerException(
                    "The Result passed to SaxonResolver.close must be a StreamResult"
            );
        }
        OutputStream aos = ((StreamResult) r).getOutputStream();
        try {
            // A StreamResult built on a Writer or only a system id has no OutputStream, so there
            // is nothing to close.
            if (aos != null) {
                aos.close();
            }
        }
        catch (Throwable e) {
            throw createTransformerException(e);
        }
    }

    public Result resolve(String href, String base)
            throws TransformerException {
        try {
            return m_factory.outputStreamResolver(href, base);
        }
        catch (Throwable e) {
            throw createTransformerException(e);
        }
    }

    /**
     * An existing TransformerException is returned unchanged. Anything else is wrapped using its
     * toString text and its stack trace, but it is not attached as the cause.
     */
    public static TransformerException createTransformerException(Throwable t) {
        if (t instanceof TransformerException) {
            return (TransformerException) t;
        }
        TransformerException ex = new TransformerException(t.toString());
        ex.setStackTrace(t.getStackTrace());
        return ex;
    }

}
