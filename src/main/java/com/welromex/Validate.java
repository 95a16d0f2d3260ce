package com.welromex;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaReference;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaDocumentManager;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.JavaPlatform;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
* This <b>Validate</b> class provides a command-line interface to
* the schema validator.
*/

public class Validate {

    protected Configuration config;
    /**
     * Set by -u so that names are resolved as URIs.
     */
    protected boolean useURLs = false;
    protected boolean showTime = false;
    /**
     * No option changes this, so processFile runs exactly once.
     */
    protected int repeat = 1;
    protected int validationMode = Validation.STRICT;

    /**
    * Main method: entry point for command-line class from operating system prompt.<BR>
    * <b>Format:</b> java com.welromex.Validate [options] source-doc [schema-doc]
    */

    public static void main (String[] args)
    throws java.lang.Exception
    {
        new Validate().doValidate(args, " java com.welromex.Validate");

    }

    /**
     * Subclasses may override this. The -limits option casts to SchemaAwareConfiguration and fails
     * with ClassCastException for any other type.
     */
    protected void setConfiguration() {
        config = new SchemaAwareConfiguration();
    }

    protected void doValidate (String[] args, String usage)  {

        String sourceFileName = null;
        String schemaFileName = null;
        int first = 0;

        boolean schemaCheckOnly = false;

        setConfiguration();

        try {
            int i;

            // process the command-line options

            i = first;
            // Consumes leading options. Parsing stops at the first argument not starting with '-',
            // or at a lone "-". badUsage and quit end the process, so the loop never runs past an
            // error.
            while (true) {

                if (i >= args.length) {
                    badUsage(usage, "No source file name");
                }
                if (args[i].charAt(0) != '-') {
                    break;
                }
                if (args[i].equals("-u")) {
                    useURLs = true;
                    i++;
                } else if (args[i].equals("-s")) {
                    schemaCheckOnly = true;
                    i++;
                } else if (args[i].equals("-limits")) {
                    i++;
                    // Requires the value plus at least one more argument after it.
                    if (args.length < i + 2) {
                        badUsage(usage, "No limits specified");
                    }
                    String limits = args[i++];
                    int comma = limits.indexOf(',');
                    // Rejects a missing comma and an empty minimum.
                    if (comma < 1) {
                        badUsage(usage, "format: -limits min,max");
                    }
                    int min = Integer.parseInt(limits.substring(0, comma));
                    int max = Integer.parseInt(limits.substring(comma + 1));
                    ((SchemaAwareConfiguration) config).setOccurrenceLimits(min, max);
                } else if (args[i].equals("-t")) {
                    // Printed as soon as -t is seen, before the remaining options are read.
                    System.err.println(config.getProductTitle());
                    System.err.println(config.getPlatform().getPlatformVersion());
                    config.setTiming(true);
                    showTime = true;
                    i++;
                } else if (args[i].equals("-vlax")) {
                    validationMode = Validation.LAX;
                    i++;
                } else if (args[i].equals("-x")) {
                    i++;
                    if (args.length < i + 2) {
                        badUsage(usage, "No source parser class");
                    }
                    String sourceParserName = args[i++];
                    config.setSourceParserClass(sourceParserName);
                } else if (args[i].equals("-r")) {
                    i++;
                    if (args.length < i + 2) {
                        badUsage(usage, "No URIResolver class");
                    }
                    String r = args[i++];
                    URIResolver resolver = config.makeURIResolver(r);
                    config.setURIResolver(resolver);
                } else if (args[i].equals("-1.1")) {
                    config.setXMLVersion(Configuration.XML11);
                    i++;
                } else if (args[i].equals("-?")) {
                    badUsage(usage, "");
                } else if (args[i].equals("-")) {
                    // The lone "-" is kept and becomes the source name, which means standard
                    // input.
                    break;
                } else {
                    badUsage(usage, "Unknown option " + args[i]);
                }
            }

            // With -s there is no source document, so the next argument is the schema.
            if (!schemaCheckOnly) {
                if (args.length < i + 1) {
                    badUsage(usage, "No source file name");
                }
                sourceFileName = args[i++];
            }

            // The schema is optional unless -s was given.
            if (args.length < i + 1) {
                if (schemaCheckOnly) badUsage(usage, "No schema file name");
            } else {
                schemaFileName = args[i];
            }

            // now read the Schema document to initialize the schema cache

            config.displayLicenseMessage();
            long startTime = (new java.util.Date()).getTime();

            if (schemaFileName!=null) {
	            Source ss;
	            // URI-like names go to the configured resolver first, then to the system resolver
	            // if it returns null.
	            if (useURLs || schemaFileName.startsWith("http:") || schemaFileName.startsWith("file:")) {
		            ss = config.getURIResolver().resolve(schemaFileName, null);
		            if (ss==null) {
			            ss = config.getSystemURIResolver().resolve(schemaFileName, null);
		            }
	            } else if (schemaFileName.equals("-")) {
		            // On the Java platform the schema is parsed by the style parser through a
		            // SAXSource; other platforms get a plain StreamSource.
		            if (config.getPlatform() instanceof JavaPlatform) {
			    	    XMLReader parser = config.getStyleParser();
			    	    InputSource is = new InputSource(System.in);
			            ss = new SAXSource(parser, is);
		            } else {
			            ss = new StreamSource(System.in);
		            }
	            } else {
	                File s = new File(schemaFileName);
		            if (!s.exists()) {
		                quit("Schema file "+s+" does not exist", 2);
		            }
		            if (config.getPlatform() instanceof JavaPlatform) {
			            InputSource ssi = new InputSource(s.toURI().toString());
			    	    XMLReader parser = config.getStyleParser();
			            ss = new SAXSource(parser, ssi);
		            } else {
			            ss = new StreamSource(s.toURI().toString());
		            }
	            }

	            // A user-supplied URIResolver may return null.
	            if (ss==null) {
	                quit("URIResolver for schema file must return a Source", 2);
	            }

	            // Mode and warnings are set in both branches, before any source document is
	            // processed.
	            config.setSchemaValidationMode(validationMode);
                config.setValidationWarnings(true);

                SchemaDocument schemaDocument = SchemaReader.read(
        	                 ss,
                             config.makePipelineConfiguration(),
                             new SchemaDocumentManager(),
                             null);

                // Errors go to the configuration's error listener. The schema is registered only
                // if validate returns normally.
                PreparedSchema schema = schemaDocument.validate(config.getErrorListener());
                config.addSchema(new SchemaReference(schema));

                if (showTime) {
                    long endTime = (new java.util.Date()).getTime();
                    System.err.println("Schema checking successful. Time: " + (endTime - startTime) + " milliseconds");
                }

            } else {
                config.setSchemaValidationMode(validationMode);
                config.setValidationWarnings(true);
            }

            // now process the source file

            if (!schemaCheckOnly) {
                // Validation follows the configuration's schema validation mode. The parsed events
                // end in a Sink and are discarded.
                Source ss = loadDocument(sourceFileName, useURLs, config);
                processFile(ss);
            }


        } catch (SchemaException err) {
            quit("Schema processing failed: " + err.getMessage(), 2);
        } catch (ValidationException err) {
            config.reportFatalError(err);
            quit("Validation of source document failed", 2);
        } catch (XPathException err) {
            config.reportFatalError(err);
            quit("Processing failed", 2);
        } catch (TransformerFactoryConfigurationError err) {
            quit("Validation failed: " + err.getMessage(), 2);
        } catch (Exception err2) {
            // Only unexpected exceptions print a stack trace. Every failure exits with status 2.
            err2.printStackTrace();
            quit("Fatal error during validation: " + err2.getMessage(), 2);
        }
    }

    /**
     * Never returns, because System.exit ends the JVM.
     */
    protected static void quit(String msg, int code) {
        System.err.println(msg);
        System.exit(code);
    }

    /**
     * Uses the same resolution rules as the schema file, but with the source parser. "-" reads
     * standard input.
     */
    public static Source loadDocument(String sourceFileName, boolean useURLs, Configuration config) throws TransformerException {
        Source ss;
	    if (useURLs || sourceFileName.startsWith("http:") || sourceFileName.startsWith("file:")) {
            ss = config.getURIResolver().resolve(sourceFileName, null);
	        if (ss==null) {
		        ss = config.getSystemURIResolver().resolve(sourceFileName, null);
	        }
        } else {
		    if (sourceFileName.equals("-")) {
			    if (config.getPlatform() instanceof JavaPlatform) {
    	                ss = new SAXSource(config.getSourceParser(), new InputSource(System.in));
			    } else {
				    ss = new StreamSource(System.in);
			    }
		    } else {
		        File sf = new File(sourceFileName);
		        if (!sf.exists()) {
		            quit("Source file " + sf + " does not exist", 2);
		        }
			    if (config.getPlatform() instanceof JavaPlatform) {
			        InputSource sfi = new InputSource(sf.toURI().toString());
	                ss = new SAXSource(config.getSourceParser(), sfi);
			    } else {
                    ss = new StreamSource(sf.toURI().toString());
			    }
		    }
	    }
        return ss;
    }

    public void processFile(Source ss)
            throws TransformerException {
        // Each pass builds a fresh pipeline configuration from the same Source.
        for (int r=0; r<repeat; r++) {

            if (showTime) {
                System.err.println("Processing " + ss.getSystemId());
            }
            long startTime = (new java.util.Date()).getTime();
            PipelineConfiguration pipe = config.makePipelineConfiguration();
            new Sender(pipe).send(ss, new Sink(), true);
            if (showTime) {
                long endTime = (new java.util.Date()).getTime();
                System.err.println("Execution time: " + (endTime - startTime) + " milliseconds");
            }
        }

    }

    /**
     * Always exits: status 0 for an empty message (from -?) and 2 otherwise. The title is skipped
     * when -t has already printed it.
     */
    protected void badUsage(String usage, String message) {
        if (!"".equals(message)) {
            System.err.println(message);
        }
        if (!showTime) {
            System.err.println(config.getProductTitle());
        }
        System.err.println("Usage: " + usage + " [options] source-doc [schema-doc]");
        System.err.println("Options: ");
        System.err.println("  -r classname    Use specified URIResolver class");
        System.err.println("  -s              Schema check only (omit source-doc)");
        System.err.println("  -t              Display version and timing information");
        System.err.println("  -v              Validate source documents using DTD");
        System.err.println("  -vlax           Lax schema validation");
        System.err.println("  -x classname    Use specified SAX parser for source file");
        System.err.println("  -1.1            Allow XML 1.1 documents");
        System.err.println("  -?              Display this message ");
        if ("".equals(message)) {
            System.exit(0);
        } else {
            System.exit(2);
        }
    }

}
