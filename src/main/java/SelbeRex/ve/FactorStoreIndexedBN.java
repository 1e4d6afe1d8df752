package SelbeRex.ve;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p><b>Extends</b>: -</p>
 * <p><b>Description</b>: </p>
 * <p>This class implements a factor store that stores an efficient
 * representation of a heap (priority queue).</p>
 */
@NotThreadSafe
final class FactorStoreIndexedBN extends FactorStoreIndexed<Long> {

    /**
     * <p><b>Extends</b>: -</p>
     * <p><b>Description</b>: </p>
     * <p>Heap element whose heuristic value is a <code>Long</code>.</p>
     */
    final class VariableToEliminate extends FactorStoreIndexed<Long>.VariableToEliminate {

        /**
         * Constructor.
         *
         * @param var   the variable to maintain these stats for
         * @param maxNumNeighs the maximum size of the neighbors array
         */
        VariableToEliminate(final Variable var, final int maxNumNeighs) {
            // The superclass is an inner class, so its constructor needs an enclosing instance;
            // this store is passed explicitly.
            FactorStoreIndexedBN.this.super(var, maxNumNeighs);
        }

        /**
         * Copy constructor.
         * @param variable variable to be copied
         */
        private VariableToEliminate(final FactorStoreIndexed<Long>.VariableToEliminate variable) {
            FactorStoreIndexedBN.this.super(variable);
        }

        @Override
        void setMinDegree() {
            // Degree is the number of distinct variables that share a factor with var.
            heuristicValue = (long) this.numNeighbors;
        }

        @Override
        void setMinFill() {
            heuristicValue = recomputeMinFill();
        }

        @Override
        void setMinFactor() {
            heuristicValue = recomputeMinFactor();
        }
                
        @Override
        void setMaxCardinality() {
            heuristicValue = recomputeMaxCardinality();
        }

        @Override
        void setGiven(final int index) {
            heuristicValue = (long) index;
        }

        @Override
        Long cloneHeuristicValue() {
            // a Long is immutable
            return heuristicValue;
        }
    }

    /**
     * Constructor
     *
     * @param dnet                the decision network
     * @param toSumOut            the variables to be eliminated
     * @param initFactorsIterator the initial factors with respect to which
     *                            we're doing elimination
     * @param nrInitFactors       the number of initial factors
     * @param variablesIterator   all the variables in the factors
     * @param numVariables        the total number of variables
     * @param ordering            type of heuristic for elimination ordering
     */
    FactorStoreIndexedBN(final DecisionNetwork dnet,
            final Variable[] toSumOut,
            final Iterator<Factor> initFactorsIterator,
            final int nrInitFactors,
            final Iterator<Variable> variablesIterator,
            final int numVariables,
            final Inference.Heuristics ordering) {
        super(dnet, toSumOut, initFactorsIterator,
                nrInitFactors, variablesIterator, numVariables,
                ordering);
    }

    /**
     * Copy constructor
     *
     * @param factorStore a factor store to be cloned
     */
    private FactorStoreIndexedBN(final FactorStoreIndexedBN factorStore) {
        super(factorStore);

        // Copies every slot, including elements already outside the heap range. varToVarInQuery
        // never loses entries in the source either, so all of them are mapped again.
        varsPQ = new FactorStoreIndexedBN.VariableToEliminate[factorStore.varsPQ.length];
        for (int i = 0; i < factorStore.varsPQ.length; i++) {
            varsPQ[i] = new FactorStoreIndexedBN.VariableToEliminate(factorStore.varsPQ[i]);
            // Rebinds to the copied set in this store's index, so later removals here leave the
            // source untouched. An eliminated variable has no index entry and gets null.
            if (factorStore.varsPQ[i].factors != null) {
                varsPQ[i].factors =
                        factorIndex.get(varsPQ[i].var);
            }
            varToVarInQuery.put(varsPQ[i].var, varsPQ[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    void createHeapSpace(final Variable[] toSumOut,
            final int numVariables) {
        // Runs inside the superclass constructor, after numVariablesToEliminate is set and before
        // factorIndex exists.
        varsPQ = new FactorStoreIndexedBN.VariableToEliminate[numVariablesToEliminate];
        for (int i = 0; i < numVariablesToEliminate; i++) {
            varsPQ[i] = new FactorStoreIndexedBN.VariableToEliminate(
                    toSumOut[i], numVariables - 1);
            varToVarInQuery.put(toSumOut[i], varsPQ[i]);
        }
    }

    @Override
    public FactorStoreIndexedBN clone() {
        return new FactorStoreIndexedBN(this);
    }
}
