package SelbeRex.bayes;

import SelbeRex.ve.Configuration;
import SelbeRex.ve.DecisionNetwork;

/**
 * The graph of a belief or decision network: the network that a caller
 * builds, adding its variables, tables and utility.
 */
public class BayesGraph extends DecisionNetwork {

    /**
     * Creates an empty network.
     * @param config configuration with the values the factors and the
     *   inference use.
     */
    public BayesGraph(Configuration config) {
        super(config);
    }
}
