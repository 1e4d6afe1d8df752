package SelbeRex.ve;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.jcip.annotations.NotThreadSafe;

/**
 * Policy computation algorithm, decomposed into steps.
 * 
 * A brief description of the step-by-step algorithm first.
 * 
 * Preprocessing
 *   1. Pruning
 * 
 * Initialization
 *   2. Projection
 *   3. Initialization
 * 
 * Elimination
 *   4. Elimination x variableNum
 *   5. Multiplication
 * 
 * Postprocessing
 *   6. Normalization
 * 
 * This algorithm assumes that the Decision Network is of correct structure, 
 * doesn't check for correctness of the networks, doesn't copy the network.
 * No changes to the network should be done outside of PolicyStepByStep
 * during the computation.
 */
@NotThreadSafe
final public class PolicyStepByStep extends InferenceStepByStep<FactorStoreIndexedDN, FactorDecision, Policy.Result> {
	
	// CONSTRUCTORS

	/**
	 * Initializes necessary data structures.
	 */
	public PolicyStepByStep(final DecisionNetwork decisionNetwork, final Variable[] observedVars, final int[] observedVals, final Configuration configuration) {
		// super must come first, so input is checked only after the base state exists.
		super(decisionNetwork, configuration);
		//check input
		String error = Policy.checkInput(decisionNetwork, observedVars, observedVals, configuration);
		if (error != null) {
			throw new IllegalArgumentException(error); 
		}
		//Preprocessing - the lists and sets that pruning and projection work on.
		//allocate memory
		state.result = new Policy.Result(decisionNetwork, configuration);
		//fill in the data
		state.variables = new LinkedList<Variable>();
		//Initialize a list of all variables
		for (Iterator<Variable> variablesIterator = decisionNetwork.getVariables(); variablesIterator.hasNext();) {
			state.variables.add(variablesIterator.next());
		}
		//Observations to be projected
		state.observedVars = new LinkedList<Variable>();
		// The observations are copied into lists, so pruning and projection remove entries without
		// touching the caller's arrays.
		state.toBeObservedVars = new LinkedList<Variable>(Arrays.asList(observedVars));
		state.toBeObservedVals = new LinkedList<Integer>();
		for (int val: observedVals) {
			state.toBeObservedVals.add(val);
		}
		//Initialize a list of all factors, builds a map of factors for traceability
		state.factorsArchive = new HashMap<Integer, Factor>();
		state.removedFactors = new LinkedList<Factor>();
		state.oldFactors = new LinkedList<Factor>();
		state.computedFactors = new LinkedList<Factor>();
		state.remainingFactors = new LinkedList<Factor>();
		for (Iterator<Factor> factorsIterator = decisionNetwork.getFactors(true); factorsIterator.hasNext();) {
			Factor factor = factorsIterator.next();
			state.factorsArchive.put(factor.getId(), factor);
			state.remainingFactors.add(factor);
		}
		state.result.maxFactorSize = decisionNetwork.getMaxFactorSize();
		state.result.maxStoredFactorSize = decisionNetwork.getMaxFactorSize();
		//Set flags
		state.flags = EnumSet.noneOf(Flags.class);
		// Projection is required only if observations were given; pruning may clear this flag
		// again.
		if (state.toBeObservedVars.size() != 0) {
			state.flags.add(Flags.PROJECTION_NECESSARY);
		}
		//Mark relevant variables
		state.relevantVariables = new HashSet<Variable>();
		state.observedVariables = new HashSet<Variable>();
		// Fills relevantVariables and observedVariables, which pruning relies on.
		Policy.markRelevantNodes(decisionNetwork, state.toBeObservedVars.iterator(), state.relevantVariables, state.observedVariables);
	}

	/**
	 * Used for cloning.
	 */
	private PolicyStepByStep(final PolicyStepByStep policy) {
		super(policy);
	}
	
	// STEPS

	/**
	 * Removes irrelevant factors and variables. Returns an enumeration of pruned variables.
	 */
	@Override
	public Iterator<Variable> pruneIrrelevantVariables() {
		//check correctness
		if (state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics have already been initialized. Pruning has to be done before.");
		} else if (state.flags.contains(Flags.PROJECTION_DONE)) {
			throw new UnsupportedOperationException("Observations have already been projected. Pruning has to be done before.");
		} else if (state.flags.contains(Flags.PROJECTION_STARTED)) {
			throw new UnsupportedOperationException("Observations are already being projected. Pruning has to be done before.");
		} else if (state.flags.contains(Flags.PRUNING_DONE)) {
			throw new UnsupportedOperationException("Pruning has already been performed.");
		}
		// The state is saved before anything changes, so the pruning step can be undone.
		save(Operations.PRUNING);
		//Remove irrelevant variables
		for (Iterator<Variable> variablesIterator = state.variables.iterator(); variablesIterator.hasNext();) {
			Variable variable = variablesIterator.next();
			if (!state.relevantVariables.contains(variable)) { 
				variablesIterator.remove();
				state.result.prunedVariables.add(variable);
				if (variable instanceof VariableDecision) {
					//For irrelevant decisions - we don't care what the policy is, so we initialize it to some simple policy.
					state.result.decisionToDecisionFunction.put((VariableDecision)variable, FactorDecision.createSimple((VariableDecision)variable, decisionNetwork.getParents(variable), decisionNetwork.getParentsNum(variable))); 
				}
			}
		}
		//Remove irrelevant observations
		Iterator<Integer> toBeObservedValsIterator = state.toBeObservedVals.iterator();
		for (Iterator<Variable> toBeObservedVarsIterator = state.toBeObservedVars.iterator(); toBeObservedVarsIterator.hasNext(); ) {
			// Advance the value iterator first so both iterators sit on the same position; the
			// paired remove() calls then drop a variable and its observed value together and keep
			// the two lists aligned.
			toBeObservedValsIterator.next();
			// Only observations of relevant variables are kept for projection.
			if (!state.relevantVariables.contains(toBeObservedVarsIterator.next())) {
				toBeObservedVarsIterator.remove();
				toBeObservedValsIterator.remove();
			}
		}
		//Remove irrelevant factors
		for (Iterator<Factor> factorIterator = state.remainingFactors.iterator(); factorIterator.hasNext(); ) {
			Factor factor = factorIterator.next();
			// Utility factors are never pruned.
			if (factor instanceof FactorUtility) { 
				//will be multiplied in the end
				continue;
			}
			Variable childVariable = ((FactorDistribution)factor).getChild();
			if (!state.relevantVariables.contains(childVariable)) {
				//Doesn't influence probability of dist even without observations
				factorIterator.remove();
				state.removedFactors.add(factor);
				continue;
			}
			//this factor is dist for relevant variable given relevant parents
			if (state.observedVariables.contains(childVariable)) {
				// A factor over the observed variable alone carries no information once its value
				// is known.
				if (factor.getVariablesNum() == 1) { 
					//it's p(var|obs) for an observed var
					factorIterator.remove();
					state.removedFactors.add(factor);
					continue;
				}
				//If factor is dist probability of X given parents,
				//and both X is observed and factor remains relevant,
				//then there must exist a parent that is not observed
				//but is irrelevant (relevance and observations are assymetric in this way).
				boolean allParentsObserved = true;
				// The loop stops at the first parent that is not observed; the factor is dropped
				// only if that parent is irrelevant.
				for (int i = 0; i < factor.getVariablesNum(); ++i) {
					if (i == ((FactorDistribution)factor).getChildIndex()) {
						continue;
					}
					Variable factorVariable = factor.getVariable(i);
					if (!state.observedVariables.contains(factorVariable)) {
						allParentsObserved = false;
						if (!state.relevantVariables.contains(factorVariable)) { 
							//it's irrelevant parent
							factorIterator.remove();
							state.removedFactors.add(factor);
						}
						break; 
					}
				}
				// A distribution whose parents are all observed is dropped.
				if (allParentsObserved) {
					//it's p(var|vals) for irrelevant vals
					factorIterator.remove();
					state.removedFactors.add(factor);
					continue;
				}
			}
		}
		//Update flags
		state.flags.add(Flags.PRUNING_DONE);
		//Also, update projection necessary flag
		if (state.flags.contains(Flags.PROJECTION_NECESSARY) && state.toBeObservedVars.size() == 0) {
			state.flags.remove(Flags.PROJECTION_NECESSARY);
		}
		return state.result.getPrunedVariables();
	}

	/**
	 * Projects the observation of the given variable onto the remaining factors.
	 * @throws IllegalArgumentException if a variable of this name can not be observed.
	 */
	@Override
	public void projectObservation(final Variable variableObserved) {
		//check correctness
		if (state.flags.contains(Flags.PROJECTION_DONE)) {
			throw new UnsupportedOperationException("All observations have already been projected.");
		} 
		if (!state.flags.contains(Flags.PROJECTION_NECESSARY)) {
			throw new UnsupportedOperationException("There wasn't any observations to project.");
		}
		//this also checks correctness
		int index = state.toBeObservedVars.indexOf(variableObserved);
		if (index < 0) {
			throw new IllegalArgumentException("Variable " + variableObserved + " can not be observed.");
		}
		//convert to sets to make projection legal
		Variable[] variablesObserved = new Variable[]{variableObserved};
		int[] valuesObserved = new int[]{state.toBeObservedVals.get(index)};
		// Saved only after the input checks, so a rejected call records no step.
		save(Operations.PROJECTION);
		//perform on computed factors (make them removed)
		if (state.computedFactors != null) {
			state.remainingFactors.addAll(state.computedFactors);
		}
		state.computedFactors.clear();
		//perform on removed factors (make them old)
		state.oldFactors.addAll(state.removedFactors);
		state.removedFactors.clear();
		//perform on remaining factors
		for (Iterator<Factor> factorsIterator = state.remainingFactors.iterator(); factorsIterator.hasNext();) {
			Factor factor = factorsIterator.next();
			try {
				//follow factor-related performance steps
				Factor newFactor = FactorObserved.projectObservation(factor, variablesObserved, valuesObserved, configuration.getFactorSavingForTracing());
				factorsIterator.remove();
				state.removedFactors.add(factor);
				state.computedFactors.add(newFactor);
				state.factorsArchive.put(newFactor.getId(), newFactor);
				// Once normalization is known to be needed, the unwrapping is skipped for the
				// remaining factors.
				if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
					// Earlier projections wrap factors in FactorObserved, so unwrap down to the
					// original factor to see whether it is a distribution over the observed
					// variable.
					while (factor instanceof FactorObserved) {
						factor = ((FactorObserved)factor).getOriginalFactor();
					}
					if (factor instanceof FactorDistribution && ((FactorDistribution)factor).getChild().equals(variableObserved)) {
						//it is possible that it is distribution for the variable that we observing over
						//this means that normalization would be necessary
						state.flags.add(Flags.NORMALIZATION_NECESSARY);
					}
				}
			} catch (IllegalArgumentException exception) {
				//projection not applicable to this factor, ignore exception
				//it is the easiest way to check whether projection can be applied
			}
		}
		//perform on global lists
		state.observedVars.add(variableObserved);
		// index is a primitive int, so List.remove(int) removes by position; this matters for
		// toBeObservedVals, a List<Integer>, where remove(Object) would search for a value
		// instead.
		state.toBeObservedVars.remove(index);
		state.toBeObservedVals.remove(index);
		//status correction
		state.flags.add(Flags.PROJECTION_STARTED);
		if (state.toBeObservedVars.size() == 0) {
			state.flags.add(Flags.PROJECTION_DONE);
		}
	}
	
	/**
	 * Initializes necessary data structures and heuristics (storages).
	 */
	@Override
	public void initializeHeuristics() {
		//check correctness
		if (state.flags.contains(Flags.PROJECTION_NECESSARY) && !state.flags.contains(Flags.PROJECTION_DONE)) {
			throw new UnsupportedOperationException("Observations haven't been projected yet.");
		} else if (state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics have been already initialized.");
		} 
		//Initialization
		save(Operations.INITIALIZATION);
		//perform on the global lists
		state.oldFactors.addAll(state.removedFactors);
		state.removedFactors.clear();
		state.remainingFactors.addAll(state.computedFactors);
		state.computedFactors.clear();
		//Determine which variables are to be removed
		Variable[] observedVariables = new Variable[state.observedVars.size()];
		state.observedVars.toArray(observedVariables);
		Arrays.sort(observedVariables);
		Variable[] toEliminate = Policy.determineToEliminate(state.variables.iterator(), state.variables.size(), observedVariables);
		state.factorStoreST = new FactorStoreUnordered(toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size());
		//Prepare to compute marginal probability of evidence if necessary	
		if (state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			//don't count phantom factors in number of free param's for normalization elimination ordering
			state.remainingFactorsPE = new LinkedList<Factor>();
			Iterator<Factor> factorsIterator = state.remainingFactors.iterator();
			while (factorsIterator.hasNext()) {
				Factor factor = factorsIterator.next();
				Factor originalFactor = factor;
				// Utility factors are left out, so the evidence store holds only probability
				// factors.
				while (originalFactor instanceof FactorObserved) {
					originalFactor = ((FactorObserved)originalFactor).getOriginalFactor();
				}
				if (!(originalFactor instanceof FactorUtility)) {
					state.remainingFactorsPE.add(factor);
				}
			}
			//This is initialization for VE, as such we build full elimination ordering
			//number of free parameters should be computed for the initial factors, not computed ones
			state.factorStorePE = new FactorStoreIndexedBN(decisionNetwork, toEliminate, state.remainingFactorsPE.iterator(), state.remainingFactorsPE.size(), state.variables.iterator(), state.variables.size(), Inference.Heuristics.MIN_FILL);
		}
		//Now, only. Those orderings are correct only if there still is something left to eliminate.
		//Those orderings don't take into account vals, they are based on factors only.
		state.min_factor_Store = new FactorStoreIndexedDN(decisionNetwork, toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size(), state.variables.iterator(), state.variables.size(), Inference.Heuristics.MIN_FACTOR);
		state.min_degree_Store = new FactorStoreIndexedDN(decisionNetwork, toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size(), state.variables.iterator(), state.variables.size(), Inference.Heuristics.MIN_DEGREE);
		state.min_fill_Store = new FactorStoreIndexedDN(decisionNetwork, toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size(), state.variables.iterator(), state.variables.size(), Inference.Heuristics.MIN_FILL);
		state.max_cardinality_Store = new FactorStoreIndexedDN(decisionNetwork, toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size(), state.variables.iterator(), state.variables.size(), Inference.Heuristics.MAX_CARDINALITY);
		state.sequential_Store = new FactorStoreIndexedDN(decisionNetwork, toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size(), state.variables.iterator(), state.variables.size(), Inference.Heuristics.GIVEN);
		// Shuffled only after every other store has been built, so random_Store is the only store
		// built from the shuffled order and sequential_Store gets the given order.
		Variable.shuffle(toEliminate);
		state.random_Store = new FactorStoreIndexedDN(decisionNetwork, toEliminate, state.remainingFactors.iterator(), state.remainingFactors.size(), state.variables.iterator(), state.variables.size(), Inference.Heuristics.GIVEN);
		//Return result, mark the factors as old, mark the status
		state.remainingFactors.clear();
		state.flags.add(Flags.HEURISTICS_INITIALIZED);
		//mark necessary steps
		if (state.factorStoreST.hasNext()) {
			state.flags.add(Flags.ELIMINATION_NECESSARY);
		} else if (state.factorStoreST.getNumFactorsFinal() > 1) {
			state.flags.add(Flags.MULTIPLICATION_NECESSARY);
		} 
		// With no elimination, multiplication or normalization pending, the single final factor is
		// already the result.
		if (!state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.MULTIPLICATION_NECESSARY) && !state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			state.result.factor = state.factorStoreST.enumFactorsFinal().next();
			// For an evidence query the normalized factor is set elsewhere.
			if (!state.flags.contains(Flags.EVIDENCE_QUERY)) {
				//Update results if computation is finished.
				state.result.normFactor = state.result.factor;
			}
		}
	}

	/**
	 * The following methods assume that all heuristics have finished initialization process.
	 * Checks whether variable can be eliminated.
	 */
	public boolean canBeEliminated(final Variable variable) {
		//check correctness for super
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		// sequential_Store is the reference for elimination constraints; all stores receive the
		// same updates.
		return state.sequential_Store.canBeEliminated(variable);
	}

	/**
	 * Essential step of the Variable Elimination algorithm.
	 * Eliminates variable, given appropriate constraints are satisfied.
	 * Used consecutively numberOfVariables times (with no repetitions) will produce result:
	 * P(YD)
	 * @param variable the variable to eliminate
	 * @return <code>null</code> for eliminating non-decision variable, or a policy decision node for a decision variable.
	 * @throws IllegalArgumentException Variable can not be eliminated due to constraints.
	 * @throws UnsupportedOperationException <br>Heuristics haven't been initialized yet. 
	 * <br>All variables have been already eliminated. Multiply all nodes. 
	 */
	@Override
	public FactorDecision eliminate(final Variable variable) {
		//check correctness
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		//Status corrections
		if (state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.ELIMINATION_DONE)) {
			//Elimination of the next variable
			save(Operations.ELIMINATION);
			//perform on global lists
			int oldFactorsAdded = 0;
			for (Iterator<Factor> previouslyRemovedFactors = getFactorsRemoved(); previouslyRemovedFactors.hasNext(); ) {
				state.oldFactors.add(previouslyRemovedFactors.next()); ++oldFactorsAdded;
			}
			//perform on the stores
			try {
				// Constraints are checked on sequential_Store before factorStoreST is changed, so
				// a rejected variable leaves the stores untouched.
				if (!state.sequential_Store.canBeEliminated(variable)) {
					throw new IllegalArgumentException("Variable " + variable + " can not be eliminated due to constraints.");
				}
				state.factorStoreST.next(variable);
			} catch (IllegalArgumentException exception) {
				// Roll back the save and the appended old factors before rethrowing, so a rejected
				// variable leaves the computation as it was.
				undoSave();
				for (int i = 0; i < oldFactorsAdded; ++i) {
					state.oldFactors.removeLast();
				}
				throw exception;
			}
			//perform on the global lists
			state.result.eliminationOrdering.add(variable);
			Iterator<Factor> toMultiply = state.factorStoreST.enumFactorsRemoved();
			// Assumes at least one factor was removed for the eliminated variable; next() throws
			// otherwise.
			Factor product = toMultiply.next();
			while (toMultiply.hasNext()) {
				product = new FactorTimes(product, toMultiply.next());
			}
			// Tracks the largest intermediate product, before summing or maxing out.
			if (state.result.maxFactorSize < product.getSize()) {
				state.result.maxFactorSize = product.getSize();
			}
			Factor newFac;
			FactorDecision decisionFunction;
			// A decision variable without its own factor is maxed out, producing its decision
			// function; every other variable is summed out and null is returned.
			if (variable instanceof VariableDecision && decisionNetwork.variableProperties(variable).getFactor() == null) {
				//Max Out the Decision variable!!!
				newFac = FactorMax.create(product, (VariableDecision)variable, configuration.getFactorSavingForTracing());
				decisionFunction = ((FactorMax)newFac).getDecisionFunction();
				//performance on the result decision function
				state.result.decisionToDecisionFunction.put((VariableDecision)variable, decisionFunction);
				state.factorsArchive.put(decisionFunction.getId(), decisionFunction);
				//Create a presence of decision function in Policy Post-processing archive - to ensure, that it won't compute policy.
				if (state.factorStorePE != null) {
					state.factorStorePE.addFactorComputed(decisionFunction);
				}
			} else {
				//SumOut, but create return null - we are eliminating random variable
				Variable[] sumOut = new Variable[]{variable};
				newFac = FactorSumOut.create(product, sumOut, configuration.getFactorSavingForTracing());
				decisionFunction = null;
			}
			state.factorStoreST.addFactorComputed(newFac);
			//perform on the archive
			state.factorsArchive.put(newFac.getId(), newFac);
			//perform on result
			if (state.result.maxStoredFactorSize < newFac.getSize()) {
				state.result.maxStoredFactorSize = newFac.getSize();
			}
			//special performance for the heuristics
			state.min_factor_Store.remove(variable);
			state.min_factor_Store.addFactorComputed(newFac);
			state.min_degree_Store.remove(variable);
			state.min_degree_Store.addFactorComputed(newFac);
			state.min_fill_Store.remove(variable);
			state.min_fill_Store.addFactorComputed(newFac);
			state.max_cardinality_Store.remove(variable);
			state.max_cardinality_Store.addFactorComputed(newFac);
			state.random_Store.remove(variable);
			state.random_Store.addFactorComputed(newFac);
			state.sequential_Store.remove(variable);
			state.sequential_Store.addFactorComputed(newFac);
			//perform on the flags
			state.flags.add(Flags.ELIMINATION_STARTED);
			// After the last elimination, decide whether multiplication is still needed or the
			// result is final.
			if (!state.factorStoreST.hasNext()) {
				state.flags.add(Flags.ELIMINATION_DONE);
				// The +1 counts the factor just computed when the store holds it apart from the
				// final factors; more than one factor left means they still have to be multiplied.
				if (state.factorStoreST.getNumFactorsFinal() + (state.factorStoreST.existsFactorComputed() ? 1 : 0) > 1) {
					state.flags.add(Flags.MULTIPLICATION_NECESSARY);
				} else if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
					state.result.factor = newFac;
					if (!state.flags.contains(Flags.EVIDENCE_QUERY)) {
						//Update results if computation is finished.
						state.result.normFactor = state.result.factor;
					}
				}
			}
			// null for a chance variable, the new decision function for a decision variable.
			return decisionFunction;
		} else {
			throw new UnsupportedOperationException("All variables have been already eliminated.");
		}
	}

	/**
	 * Depending on flags, multiplies the final factors and normalizes the factor.
	 * Must be called once manually after everything is done. 
	 */
	@Override
	public void normalize() {
		//check correctness
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		} else if (state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.ELIMINATION_DONE)) {
			throw new UnsupportedOperationException("Some variables have not been eliminated yet.");
		} else if (state.flags.contains(Flags.MULTIPLICATION_NECESSARY) && !state.flags.contains(Flags.MULTIPLICATION_DONE)) {
			throw new UnsupportedOperationException("Final factors have not been multiplied yet.");
		} else if (state.flags.contains(Flags.NORMALIZATION_DONE)) {
			throw new UnsupportedOperationException("Final factors has already been normalized.");
		} else if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			throw new UnsupportedOperationException("Normalization is not necessary.");
		}
		//Normalize factor
		save(Operations.NORMALIZATION);
		//perform on the global lists
		for (Iterator<Factor> previouslyRemovedFactors = getFactorsRemoved(); previouslyRemovedFactors.hasNext(); ) {
			state.oldFactors.add(previouslyRemovedFactors.next());
		}
		//perform on the stores and global lists
		if (state.flags.contains(Flags.MULTIPLICATION_DONE)) {
			state.result.factor = state.computedFactors.getLast();
		} else if (state.factorStoreST.existsFactorComputed()) {
			state.result.factor = state.factorStoreST.factorComputed();
		} else {
			state.result.factor = state.factorStoreST.enumFactorsFinal().next();
		}
		//calculate P(YD)
		state.result.evidenceQueryResult = new QueryCompute(state.factorStorePE, configuration).getResult();
		//divide with prior
		//order should be irrelevant
		if (state.result.evidenceQueryResult.getFactor().iterator().next() == 0.0) {
			back();
			throw new ArithmeticException("Probability of evidence is 0.0.");
		}
		state.result.normFactor = new FactorDivide(state.result.factor, state.result.evidenceQueryResult.getFactor(), configuration.getFactorSavingForTracing());
		//Perform on archive
		state.factorsArchive.put(state.result.normFactor.getId(), state.result.normFactor);
		//Perform on global lists
		state.removedFactors.clear(); state.removedFactors.add(state.result.factor);
		state.computedFactors.clear(); state.computedFactors.add(state.result.normFactor); 
		//perform on the flags
		state.flags.add(Flags.NORMALIZATION_DONE);
	}
	
	/**
	 * Use after initialization.
	 * @throws UnsupportedOperationException 
	 * <br>Query didn't involve relevant evidence.
	 * @return the evidence query for with the policy recorded.
	 */
	@Override
	public QueryStepByStep getEvidenceQuery() {
		if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
			throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
		}
		// An evidence query exists only when normalization is needed.
		if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
			throw new UnsupportedOperationException("Query didn't involve relevant evidence.");
		}
		//returns the query and policy result
		return new QueryStepByStep(decisionNetwork, state.variables, state.result.prunedVariables, state.observedVars, state.remainingFactorsPE, state.result.getPolicy(false), configuration);
	}
	
	// CLONING
	
	@Override
	public PolicyStepByStep clone() {
		// Copies the state through the private constructor.
		return new PolicyStepByStep(this);
	}
	
}
