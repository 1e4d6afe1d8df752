package SelbeRex.ve;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import net.jcip.annotations.NotThreadSafe;

/**
 * The evidence query of a policy computation, decomposed into steps: the
 * probability of the evidence under the computed policy.
 *
 * Pruning and projection were done by the policy computation, so the query
 * starts at the initialization of the heuristics; then every variable that
 * is not observed is summed out, and the final factors are multiplied.
 */
@NotThreadSafe
final public class QueryStepByStep extends InferenceStepByStep<FactorStoreIndexedBN, Factor, Inference.Result> {

	// CONSTRUCTORS

	/**
	 * Initializes the query from a policy computation.
	 * @param decisionNetwork the network.
	 * @param variables the variables left after pruning.
	 * @param prunedVariables the variables pruned.
	 * @param observedVars the observed variables.
	 * @param probabilityFactors the probability factors, observations projected.
	 * @param policy the decision functions of the relevant decisions.
	 * @param configuration the configuration of the inference.
	 */
	public QueryStepByStep(final DecisionNetwork decisionNetwork, final LinkedList<Variable> variables,
			final LinkedList<Variable> prunedVariables, final LinkedList<Variable> observedVars,
			final LinkedList<Factor> probabilityFactors, final Iterator<FactorDecision> policy,
			final Configuration configuration) {
		super(decisionNetwork, configuration);
		state.result = new Inference.Result();
		state.result.prunedVariables.addAll(prunedVariables);
		state.variables = new LinkedList<Variable>(variables);
		state.observedVars = new LinkedList<Variable>(observedVars);
		state.toBeObservedVars = new LinkedList<Variable>();
		state.toBeObservedVals = new LinkedList<Integer>();
		state.removedFactors = new LinkedList<Factor>();
		state.oldFactors = new LinkedList<Factor>();
		state.computedFactors = new LinkedList<Factor>();
		state.remainingFactors = new LinkedList<Factor>(probabilityFactors);
		while (policy.hasNext()) {
			state.remainingFactors.add(policy.next());
		}
		state.factorsArchive = new HashMap<Integer, Factor>();
		for (Factor factor : state.remainingFactors) {
			state.factorsArchive.put(factor.getId(), factor);
			state.result.maxFactorSize = Math.max(state.result.maxFactorSize, factor.getSize());
		}
		state.result.maxStoredFactorSize = state.result.maxFactorSize;
		state.flags = EnumSet.of(Flags.EVIDENCE_QUERY, Flags.PRUNING_DONE, Flags.PROJECTION_DONE);
	}

	/**
	 * Used for cloning.
	 */
	private QueryStepByStep(final QueryStepByStep query) {
		super(query);
	}

	// STEPS

	/**
	 * Not supported: the policy computation pruned the network.
	 */
	@Override
	public Iterator<Variable> pruneIrrelevantVariables() {
		throw new UnsupportedOperationException("Pruning has already been performed by the policy computation.");
	}

	/**
	 * Not supported: the policy computation projected the observations.
	 */
	@Override
	public void projectObservation(final Variable variable) {
		throw new UnsupportedOperationException("All observations have already been projected by the policy computation.");
	}

	/**
	 * Initializes the stores and the heuristics.
	 */
	@Override
	public void initializeHeuristics() {
		if (state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics have been already initialized.");
		}
		save(Operations.INITIALIZATION);
		Variable[] observedVariables = state.observedVars.toArray(new Variable[0]);
		Arrays.sort(observedVariables);
		Variable[] toEliminate = Policy.determineToEliminate(state.variables.iterator(), state.variables.size(), observedVariables);
		state.factorStoreST = new FactorStoreUnordered(toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size());
		state.min_factor_Store = store(toEliminate, Inference.Heuristics.MIN_FACTOR);
		state.min_degree_Store = store(toEliminate, Inference.Heuristics.MIN_DEGREE);
		state.min_fill_Store = store(toEliminate, Inference.Heuristics.MIN_FILL);
		state.max_cardinality_Store = store(toEliminate, Inference.Heuristics.MAX_CARDINALITY);
		state.sequential_Store = store(toEliminate, Inference.Heuristics.GIVEN);
		Variable.shuffle(toEliminate);
		state.random_Store = store(toEliminate, Inference.Heuristics.GIVEN);
		state.remainingFactors.clear();
		state.flags.add(Flags.HEURISTICS_INITIALIZED);
		if (state.factorStoreST.hasNext()) {
			state.flags.add(Flags.ELIMINATION_NECESSARY);
		} else if (state.factorStoreST.getNumFactorsFinal() > 1) {
			state.flags.add(Flags.MULTIPLICATION_NECESSARY);
		} else {
			state.result.factor = state.factorStoreST.enumFactorsFinal().next();
		}
	}

	/**
	 * Sums a variable out.
	 * @param variable the variable to eliminate
	 * @return the factor computed.
	 * @throws IllegalArgumentException the variable is not left to eliminate.
	 * @throws UnsupportedOperationException heuristics haven't been initialized
	 *   yet, or all variables have been already eliminated.
	 */
	@Override
	public Factor eliminate(final Variable variable) {
		if (!moreToEliminate()) {
			throw new UnsupportedOperationException("All variables have been already eliminated.");
		}
		save(Operations.ELIMINATION);
		int oldFactorsAdded = 0;
		for (Iterator<Factor> previouslyRemovedFactors = getFactorsRemoved(); previouslyRemovedFactors.hasNext(); ) {
			state.oldFactors.add(previouslyRemovedFactors.next()); ++oldFactorsAdded;
		}
		try {
			state.factorStoreST.next(variable);
		} catch (IllegalArgumentException exception) {
			undoSave();
			for (int i = 0; i < oldFactorsAdded; ++i) {
				state.oldFactors.removeLast();
			}
			throw exception;
		}
		state.result.eliminationOrdering.add(variable);
		Iterator<Factor> toMultiply = state.factorStoreST.enumFactorsRemoved();
		Factor product = toMultiply.next();
		while (toMultiply.hasNext()) {
			product = new FactorTimes(product, toMultiply.next());
		}
		state.result.maxFactorSize = Math.max(state.result.maxFactorSize, product.getSize());
		Factor newFac = FactorSumOut.create(product, new Variable[]{variable}, configuration.getFactorSavingForTracing());
		state.factorStoreST.addFactorComputed(newFac);
		state.factorsArchive.put(newFac.getId(), newFac);
		state.result.maxStoredFactorSize = Math.max(state.result.maxStoredFactorSize, newFac.getSize());
		for (FactorStoreIndexedBN store : new FactorStoreIndexedBN[]{state.min_factor_Store, state.min_degree_Store,
				state.min_fill_Store, state.max_cardinality_Store, state.sequential_Store, state.random_Store}) {
			store.remove(variable);
			store.addFactorComputed(newFac);
		}
		state.flags.add(Flags.ELIMINATION_STARTED);
		if (!state.factorStoreST.hasNext()) {
			state.flags.add(Flags.ELIMINATION_DONE);
			if (state.factorStoreST.getNumFactorsFinal() > 0) {
				state.flags.add(Flags.MULTIPLICATION_NECESSARY);
			} else {
				state.result.factor = newFac;
			}
		}
		return newFac;
	}

	/**
	 * Not supported: the probability of the evidence is not normalized.
	 */
	@Override
	public void normalize() {
		throw new UnsupportedOperationException("Normalization is not necessary.");
	}

	/**
	 * Not supported: this is the evidence query.
	 */
	@Override
	public QueryStepByStep getEvidenceQuery() {
		throw new UnsupportedOperationException("This is the evidence query.");
	}

	/** @return a store of the remaining factors ordered by the given heuristic. */
	private FactorStoreIndexedBN store(final Variable[] toEliminate, final Inference.Heuristics heuristic) {
		return new FactorStoreIndexedBN(decisionNetwork, toEliminate, state.remainingFactors.iterator(),
				state.remainingFactors.size(), state.variables.iterator(), state.variables.size(), heuristic);
	}

	// CLONING

	@Override
	public QueryStepByStep clone() {
		return new QueryStepByStep(this);
	}
}
