package SelbeRex.bayes;

import SelbeRex.XMLReader.XMLBlock;
import SelbeRex.XMLReader.XMLTree;

/**
 * BayesXMLTree overides parent XMLTree class.
 * It is used to read in BI Nets from BN .xml files.
 */
public class BayesXMLTree extends XMLTree {

    /**
     * The graph that parseXML fills in and setNodes lays out; it is set once, by the constructor.
     */
    private BayesGraph graph;

    public BayesXMLTree(BayesGraph g) {
        graph=g;
    }

    /**
    This method reads in a String from a BN XML file and passes it along to the
    graph to create the tree.  A "OK" is returned if everything is ok, otherwise an
    error string is returned.
    @param inputString : The String to be parsed
    @return returns "OK" if everything worked, otherwise returns the error string.
    */
    public String readXML(String inputString) {

        String err = "";

        // create the head node
        headNode = new XMLBlock();

        // read the string into the XML tree
        readString(inputString);

        // pass it to the graph for parsing
        err = graph.parseXML(this);
        if (err == "") {
            // set all the node positions now that numOfLabels of each node is set.

            graph.setNodes();

            // Success is reported as "OK", not as the empty string; any other return value is the
            // message from parseXML.
            return "OK";
        }
        else {
            return err;
        }
    }

    public String getXMLString() {
        // This always returns an empty string; this class produces no XML.
        return "";
    }
}
