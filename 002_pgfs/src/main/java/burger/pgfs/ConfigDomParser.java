/*
 * Parses an XML configuration, from a file or a stream, into a DOM with external entities and
 * external DTD loading turned off, then flattens it into a Hashtable mapping element name to text.
 * The inner Visit class walks the tree recursively; each instance handles one node's children at
 * one depth and writes into the table it was given. A virtualHost element sends everything beneath
 * it into a separate table, which is then filed in the enclosing table under virtualHostTable_
 * plus that block's hostname entry. getParm reads the finished tables, looking in a host's table
 * before the top level.
 */
package burger.pgfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigDomParser {

    /**
     * One Visit covers the children of one node and recurses by building a fresh Visit for each
     * child at level + 1, with that child's name as mother, so text found below is stored under
     * the parent element's name.
     */
    private class Visit {

        private Node node = null;

        private String virtualHost = null;

        /**
         * Text children are stored under this name, so keys are bare element names and a later
         * element with the same name overwrites an earlier one in the same table.
         */
        private String mother = null;

        /**
         * Number of children to visit, taken once when the Visit is built.
         */
        private int cnt = 0;

        private int level = 0;

        /**
         * Nothing here changes this, so every walk starts at the first child.
         */
        private int ofs = 0;

        /**
         * The root Visit starts at -1 and child Visits at 0; a value above zero after a child's
         * recursion is what files the host table and restores the outer one.
         */
        private int virtualHostLevel = -1;

        Visit(Node anode, int alevel, String avirtualHost, String avisit, int acnt, int avirtualHostLevel, Hashtable asetup) {
            virtualHost = avirtualHost;
            node = anode;
            level = alevel;
            cnt = acnt;
            mother = avisit;
            virtualHostLevel = avirtualHostLevel;
            setup = asetup;
        }

        @SuppressWarnings("unchecked")
        public int visitNode() {
            // Hold the host table and the table to return to, across the recursion into one child.
            Hashtable xhosts = null;
            Hashtable oldSetup = null;
            // Becomes the current level once an element child is seen, so above level 0 only text
            // nodes before the first element sibling are stored and whitespace between later
            // elements is dropped; at level 0 no text is stored.
            int lastElementIndent = 0;
            for (int p = ofs; p < cnt; p++) {
                NodeList nl = node.getChildNodes();
                String nn = nl.item(p).getNodeName();
                String w = nl.item(p).getNodeValue();
                short t = nl.item(p).getNodeType();
                // Switching tables before recursing makes the block's own settings land in the new
                // table, whose virtualHostTable entry records the depth as text.
                if (nn.equals("virtualHost")) {
                    if (DEBUG) {
                        System.out.println("VIRTUAHLOSTSTART");
                    }
                    virtualHostLevel = level;
                    xhosts = new Hashtable<String, String>();
                    xhosts.put("virtualHostTable", "" + virtualHostLevel);
                    oldSetup = setup;
                    setup = xhosts;
                }

                // Debug indent of three spaces per level, at most the 27 spaces of the pad.
                String sp = "                           ".substring(0, Math.min(3 * level, 27));
                if (DEBUG) {
                    System.out.print(sp + "(" + level + "): ");
                }
                if (t == Node.TEXT_NODE) {
                    // For <port>8080</port>, the Visit of port's children has mother "port" and
                    // meets the text first, so the table gains port -> 8080.
                    if ((level) > (lastElementIndent)) {
                        if (DEBUG) {
                            System.out.print("mother=" + mother + ":" + w + ":" + setup);
                        }
                        if ((mother != null) && (w != null)) {
                            if (setup != null) {
                                setup.put("" + mother, "" + w);
                            }
                        }
                    }
                }
                if (t == Node.ELEMENT_NODE) {
                    if (DEBUG) {
                        System.out.print("ELEMENT_NODE:" + nn);
                    }
                    lastElementIndent = level;
                }
                if (DEBUG) {
                    System.out.println();
                }

                // Recursion uses the current table, which is the host table while a virtualHost
                // child is processed; the return value is not used.
                NodeList nl2 = nl.item(p).getChildNodes();
                (new Visit(nl.item(p), level + 1, "", nn, nl2.getLength(), 0, setup)).visitNode();
                // Trace: a virtualHost under the root element is met at level 1; its hostname
                // child, say alpha, is written into the host table two levels down, then the
                // enclosing table gains virtualHostTable_alpha. With no hostname entry the key
                // becomes virtualHostTable_null, and a repeated hostname replaces the earlier
                // table.
                if (virtualHostLevel > 0) {
                    if (DEBUG) {
                        System.out.println("END OF VIRTUALHOST");
                    }
                    virtualHostLevel = -1;
                    oldSetup.put("virtualHostTable_" + xhosts.get("hostname"), xhosts);
                    setup = oldSetup;
                }
            }
            if (DEBUG) {
                System.out.println("SETUP:" + setup);
            }
            return virtualHostLevel;
        }

        public int visitHost() {
            return 0;
        }

        /**
         * Table this Visit writes into; it is swapped for a host table while a virtualHost child
         * is processed.
         */
        public Hashtable setup = null;
    }

    /**
     * Top-level result, seeded with pgfs -> setup before the walk; host tables are nested in it as
     * values.
     */
    public Hashtable setup = null;

    private Document doc = null;

    @SuppressWarnings("unchecked")
    public ConfigDomParser(String fileName) {

        try {

            /*
             * We need a Document
             */
            System.out.println(ConfigDomParser.version);
            System.out.println("pgfconfig:" + fileName);
            String parmGFSconfig = fileName;
            // An empty name falls back to test.xml, resolved against the working directory.
            if (parmGFSconfig.equals("")) {
                parmGFSconfig = "test.xml";
            }
            doc = parserXML(new File(parmGFSconfig));
            NodeList nl = doc.getChildNodes();
            setup = new Hashtable();
            setup.put("pgfs", "setup");
            (new Visit(doc, 0, "", "", nl.getLength(), -1, setup)).visitNode();
        } catch (Exception e) {
            // Any failure in reading, parsing or walking is rethrown unchecked with its cause
            // kept, so no object is returned after a failed parse.
            throw new IllegalStateException("ERROR while reading XML " + fileName + ": " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    public ConfigDomParser(InputStream inputStream) {

        try {

            /*
             * We need a Document
             */
            System.out.println(ConfigDomParser.version);
            System.out.println("inputStream:" + inputStream);
            doc = parserXML(inputStream);
            NodeList nl = doc.getChildNodes();
            setup = new Hashtable();
            setup.put("pgfs", "setup");
            (new Visit(doc, 0, "", "", nl.getLength(), -1, setup)).visitNode();
        } catch (Exception e) {
            throw new IllegalStateException("ERROR while reading XML: " + e, e);
        }
    }

    /**
     * Prints each top-level entry, then serializes the parsed DOM, not the table, with indentation
     * and returns that text; on any failure it prints the stack trace and returns a fixed error
     * text instead of throwing.
     */
    public String getXMLString() {
        Enumeration keyList = setup.keys();
        try {
            while (keyList.hasMoreElements()) {
                String key = "" + keyList.nextElement();
                System.out.println("\n" + "Key   :" + key + "\n" + "Value :" + "" + setup.get(key));
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            String xmlString = result.getWriter().toString();
            System.out.println(xmlString);
            return (xmlString);
        } catch (Exception e) {
            e.printStackTrace();
            return ("ERROR while reading XML");
        }
    }

    public Hashtable getSetup() {
        return (setup);
    }

    /**
     * setFeature throws ParserConfigurationException when the factory does not support a feature,
     * which the constructors turn into IllegalStateException; the last feature uses an Apache
     * parser feature name.
     */
    public Document parserXML(File fXmlFile) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities or external DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder;

        dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(fXmlFile);
        return (doc);
    }

    /**
     * Stream counterpart of the file version, with the same features turned off.
     */
    public Document parserXML(final InputStream inputStream) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities or external DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dBuilder;

        dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(inputStream);

        return (doc);
    }

    /**
     * Expects the config path as the first argument; with none, args[0] throws before any parse.
     */
    public static void main(String[] args) {

        System.out.println(ConfigDomParser.version);
        System.out.println("===========================================");
        ConfigDomParser cfg = new ConfigDomParser(args[0]);
        if (ConfigDomParser.DEBUG) {
            System.out.println("Setup-Hashtable:" + cfg.getSetup());
        }
    }

    /**
     * A missing key gives the text "null", since the lookup result is concatenated to a string; a
     * host table comes back in its toString form.
     */
    public String getParm(String key) {
        if (ConfigDomParser.DEBUG) {
            System.out.println("CDP0 key:" + key + ":" + setup.get(key));
        }
        return ("" + setup.get(key));
    }

    /**
     * Looks in the host's own table first, then the top level. A miss differs by case: if the host
     * table exists but lacks the key, the top-level lookup is returned even when absent, giving
     * "null", while with no host table an absent key yields the ERR0 text.
     */
    public String getParm(String virtualHost, String key) {
        @SuppressWarnings("unchecked")
        Hashtable<String, String> h = null;
        if (ConfigDomParser.DEBUG) {
            System.out.println("CDP-2 requestedHostname: " + virtualHost + " key:" + key);
        }
        h = (Hashtable<String, String>) setup.get("virtualHostTable_" + virtualHost);
        if (ConfigDomParser.DEBUG) {
            System.out.println("CDP-1 requestedHostname: " + virtualHost + " key:" + key);
        }
        if (h != null) {
            if (ConfigDomParser.DEBUG) {
                System.out.println("CDP1 using " + key + ":" + h.get(key));
            }
            if (h.get(key) != null) {
                if (ConfigDomParser.DEBUG) {
                    System.out.println("CDP2 using " + key + ":" + h.get(key));
                }
                return ("" + h.get(key));
            } else {
                if (ConfigDomParser.DEBUG) {
                    System.out.println("CDP-3 key:" + key + " NOT FOUND for virtualHost " + virtualHost + " using default: " + setup.get(key));
                }
                return ("" + setup.get(key));
            }
        } else {
            if (ConfigDomParser.DEBUG) {
                System.out.println("CDP-4 no hashtable for " + virtualHost);
            }
        }
        if (ConfigDomParser.DEBUG) {
            System.out.println("CDP5 using default:" + key + ":" + setup.get(key));
        }
        if (setup.get(key) != null) {
            return ("" + setup.get(key));
        } else {
            if (ConfigDomParser.DEBUG) {
                System.out.println("CDP-6 MISSING KEY:" + key);
            }
            return ("ERR0: missing XML-" + key);
        }
    }

    public void setDebugLogInitialized(boolean aflag) {
    }

    /**
     * Gates trace output in the walk, main and getParm; the version line and the file or stream
     * line print regardless.
     */
    public static boolean DEBUG = false;

    public static String version = "ConfigDomParser - V1.0b (c) by A.Sample 2009/2010 - 20.05.2010 15:00";

}
