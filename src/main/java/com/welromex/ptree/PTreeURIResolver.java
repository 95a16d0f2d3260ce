/*
 * Extends the standard resolver by overriding only the hook that builds a source for persistent
 * tree files.
 */
package com.welromex.ptree;

import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.StandardURIResolver;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * The URIResolver installed by the -p option of com.welromex.Transform. The standard resolver,
 * when it recognises query parameters, passes a URI ending in ".ptree" to getPTreeSource; such a
 * document is loaded as a PTreeSource, and every other one is resolved as before.
 */
public class PTreeURIResolver extends StandardURIResolver {

	public PTreeURIResolver() {
		// Without query parameter recognition the standard resolver would not pass ".ptree" URIs
		// to getPTreeSource.
		setRecognizeQueryParameters(true);
	}

	protected Source getPTreeSource(String href, String base) throws XPathException {
		try {
			// The href is made absolute against the base because PTreeSource opens its system ID
			// directly as a URL; nothing is read until load is called.
			return new PTreeSource(getPlatform().makeAbsolute(href, base).toString());
		} catch (URISyntaxException err) {
			throw new DynamicError("Invalid URI " + href + " - base " + base, err);
		}
	}
}
