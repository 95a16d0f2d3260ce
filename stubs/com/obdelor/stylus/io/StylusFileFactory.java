package com.obdelor.stylus.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the host editor's file layer, which the editor hands to CSaxonResolver. This
 * replacement resolves each output URI against its base and writes to that file.
 */
public class StylusFileFactory {

    private static final StylusFileFactory FACTORY = new StylusFileFactory();

    public static StylusFileFactory getFactory() {
        return FACTORY;
    }

    public Result outputStreamResolver(String href, String base) throws IOException, URISyntaxException {
        URI uri = (base == null ? new URI(href) : new URI(base).resolve(href));
        File file = new File(uri);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        StreamResult result = new StreamResult(new FileOutputStream(file));
        result.setSystemId(uri.toString());
        return result;
    }
}
