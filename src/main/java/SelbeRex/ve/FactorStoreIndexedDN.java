package SelbeRex.ve;

import SelbeRex.ve.tools.PairComparable;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p><b>Extends</b>: -</p>
 * <p><b>Description</b>: </p>
 * <p>A factor store for decision networks: its heap keeps the elimination
 * order that a no-forgetting network requires. Variables go by their decision
 * hierarchy score, lower first, and at equal score a chance variable goes
 * before a decision that has no definition; the heuristic orders the
 * variables of equal rank.</p>
 */
@NotThreadSafe
final class FactorStoreIndexedDN extends FactorStoreIndexed<PairComparable<Integer,Long>> {

    /**
     * <p><b>Extends</b>: -</p>
     * <p><b>Description</b>: </p>
     * <p>Heap element whose heuristic value is the rank of its variable in
     * the decision hierarchy, then a <code>Long</code>.</p>
     */
    final class VariableToEliminate extends FactorStoreIndexed<PairComparable<Integer,Long>>.VariableToEliminate {

        /** Twice the decision hierarchy score, plus 1 for a decision without definition. */
        private final int rank;

        /**
         * Constructor.
         *
         * @param var   the variable to maintain these stats for
         * @param maxNumNeighs the maximum size of the neighbors array
         */
        VariableToEliminate(final Variable var, final int maxNumNeighs) {
            FactorStoreIndexedDN.this.super(var, maxNumNeighs);
            final DecisionNetwork.VariableProperties properties = dnet.variableProperties(var);
            rank = 2 * properties.getDecisionHierarchyScore()
                    + (var instanceof VariableDecision && properties.getFactor() == null ? 1 : 0);
        }

        /**
         * Copy constructor.
         * @param variable variable to be copied
         */
        private VariableToEliminate(final FactorStoreIndexedDN.VariableToEliminate variable) {
            FactorStoreIndexedDN.this.super(variable);
            rank = variable.rank;
        }

        /** @return the heuristic value made of the rank and the given value. */
        private PairComparable<Integer,Long> ranked(final long value) {
            return new PairComparable<Integer,Long>(rank, value);
        }

        @Override
        void setMinDegree() {
            heuristicValue = ranked(this.numNeighbors);
        }

        @Override
        void setMinFill() {
            heuristicValue = ranked(recomputeMinFill());
        }

        @Override
        void setMinFactor() {
            heuristicValue = ranked(recomputeMinFactor());
        }

        @Override
        void setMaxCardinality() {
            heuristicValue = ranked(recomputeMaxCardinality());
        }

        @Override
        void setGiven(final int index) {
            heuristicValue = ranked(index);
        }

        @Override
        PairComparable<Integer,Long> cloneHeuristicValue() {
            // the pair is immutable
            return heuristicValue;
        }
    }

    /**
     * Constructor
     *
     * @param dnet                the decision network
     * @param toEliminate         the variables to be eliminated
     * @param initFactorsIterator the initial factors with respect to which
     *                            we're doing elimination
     * @param nrInitFactors       the number of initial factors
     * @param variablesIterator   all the variables in the factors
     * @param numVariables        the total number of variables
     * @param ordering            type of heuristic for elimination ordering
     */
    FactorStoreIndexedDN(final DecisionNetwork dnet,
            final Variable[] toEliminate,
            final Iterator<Factor> initFactorsIterator,
            final int nrInitFactors,
            final Iterator<Variable> variablesIterator,
            final int numVariables,
            final Inference.Heuristics ordering) {
        super(dnet, toEliminate, initFactorsIterator,
                nrInitFactors, variablesIterator, numVariables,
                ordering);
    }

    /**
     * Copy constructor
     *
     * @param factorStore a factor store to be cloned
     */
    private FactorStoreIndexedDN(final FactorStoreIndexedDN factorStore) {
        super(factorStore);

        varsPQ = new FactorStoreIndexedDN.VariableToEliminate[factorStore.varsPQ.length];
        for (int i = 0; i < factorStore.varsPQ.length; i++) {
            varsPQ[i] = new FactorStoreIndexedDN.VariableToEliminate(
                    (FactorStoreIndexedDN.VariableToEliminate) factorStore.varsPQ[i]);
            if (factorStore.varsPQ[i].factors != null) {
                varsPQ[i].factors =
                        factorIndex.get(varsPQ[i].var);
            }
            varToVarInQuery.put(varsPQ[i].var, varsPQ[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    void createHeapSpace(final Variable[] toEliminate,
            final int numVariables) {
        varsPQ = new FactorStoreIndexedDN.VariableToEliminate[numVariablesToEliminate];
        for (int i = 0; i < numVariablesToEliminate; i++) {
            varsPQ[i] = new FactorStoreIndexedDN.VariableToEliminate(
                    toEliminate[i], numVariables - 1);
            varToVarInQuery.put(toEliminate[i], varsPQ[i]);
        }
    }

    /**
     * Whether a variable may be eliminated now: it is left to eliminate and
     * no variable left goes before it in the decision hierarchy.
     *
     * @param variable the variable to check
     * @return true if the variable may be eliminated now
     */
    boolean canBeEliminated(final Variable variable) {
        for (int i = 0; i < numVariablesToEliminate; i++) {
            if (varsPQ[i].var.equals(variable)) {
                return varsPQ[i].heuristicValue.getFirstElement()
                        .equals(varsPQ[0].heuristicValue.getFirstElement());
            }
        }
        return false;
    }

    @Override
    public FactorStoreIndexedDN clone() {
        return new FactorStoreIndexedDN(this);
    }
}
