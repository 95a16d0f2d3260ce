package com.welromex;

import com.welromex.ptree.PTreeURIResolver;

import net.sf.saxon.Configuration;

public class Transform extends net.sf.saxon.Transform {

    /**
     * The argument is ignored: this project's schema-aware factory and configuration are always
     * used.
     */
    public void setFactoryConfiguration(boolean schemaAware) {
        factory = new SchemaAwareTransformerFactory();
        config = factory.getConfiguration();
    }

    @Override
    public Configuration getConfiguration() {
        return factory.getConfiguration();
    }

    @Override
    public void setPOption(Configuration config) {
        config.setURIResolver(new PTreeURIResolver());
    }

    public static void main(String args[]) throws java.lang.Exception {
        new Transform().doTransform(args, "java com.welromex.Transform");
    }

}
