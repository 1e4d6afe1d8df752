package SelbeRex.ve;

import SelbeRex.ve.tools.ItrArray;
import SelbeRex.ve.tools.ItrSafe;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>
 * <b>Extends</b>: -
 * </p>
 * <p>
 * <b>Description</b>:
 * </p>
 * <p>
 * This class implements a factor store that stores an efficient representation
 * of a heap (priority queue).
 * </p>
 */
@NotThreadSafe
abstract class FactorStoreIndexed<T extends Comparable<T>> implements
		FactorStore {

	/** the decision network */
	final DecisionNetwork dnet;

	/**
	 * An array of elements in the priority queue. Elements are connected like
	 * in a binary tree: element 2*i+1 is the left successor of element i,
	 * 2*i+2 is its right successor, and element (i-1)/2 is its parent. The
	 * "heuristicValue" of element i is never bigger than the "heuristicValue"'s
	 * of its successors, so the element with the lowest value is at index 0.
	 */
	VariableToEliminate[] varsPQ;

	/**
	 * The number of variables still to eliminate. Also equal to the number of
	 * variables in the heap.
	 */
	int numVariablesToEliminate;

	/** ordering heuristic for elimination */
	private Inference.Heuristics how;

	/**
	 * Reference to last variable pulled out of the PQ. This can be used to
	 * figure out the factors that must be removed since they contain this
	 * variable.
	 */
	private VariableToEliminate last = null;

	/**
	 * Maps the variables to eliminate (keys) onto their elements in the heap.
	 */
	final HashMap<Variable, VariableToEliminate> varToVarInQuery ;

	/**
	 * The resulting final factors, that have no eliminatable variables in
	 * them. Such factors are stored here when they are added to the store.
	 */
	private Factor[] finalFactors;

	/** the number of factors in finalFactors */
	private int numFinalFactors;

	/**
	 * An index from each variable to the set of factors that contain it.
	 */
	final HashMap<Variable, HashSet<Factor>> factorIndex;

	/**
	 * Constructor
	 * 
	 * @param decisionNetwork
	 *            the decision network
	 * @param toEliminate
	 *            the variables to be eliminated
	 * @param initFactorsIterator
	 *            the initial factors with respect to which we're doing
	 *            elimination
	 * @param nrInitFactors
	 *            the number of initial factors
	 * @param variablesIterator
	 *            all the variables in the factors
	 * @param numVariables
	 *            the total number of variables
	 * @param how
	 *            type of heuristic for elimination ordering
	 */
	FactorStoreIndexed(
			final DecisionNetwork decisionNetwork,
			final Variable[] toEliminate,
			final Iterator<Factor> initFactorsIterator, final int nrInitFactors,
			final Iterator<Variable> variablesIterator,
			final int numVariables, final Inference.Heuristics how) {
		dnet = decisionNetwork;
		numVariablesToEliminate = toEliminate.length;
		// One and a half times the count keeps the map under the default load factor of 0.75; 10
		// variables ask for 15, which HashMap rounds to 16 with a threshold of 12.
		varToVarInQuery = new HashMap<Variable, VariableToEliminate>(
				(numVariablesToEliminate * 3) / 2);
		// Zero or negative counts are rejected before any factor is read.
		if (nrInitFactors < 1) {
			throw new IllegalArgumentException(
					"Number of initial factors has to be greater than 0.");
		}

		// Receives every added factor with no variable to eliminate, including ones added later
		// through addFactorComputed; there is room for nrInitFactors + 1 entries.
		finalFactors = new Factor[nrInitFactors + 1];
		numFinalFactors = 0;

		// A null heuristic fails here with a NullPointerException; any other value is rejected.
		if (how.equals(Inference.Heuristics.GIVEN)
				|| how.equals(Inference.Heuristics.MIN_FACTOR)
				|| how.equals(Inference.Heuristics.MIN_DEGREE)
				|| how.equals(Inference.Heuristics.MIN_FILL)
				|| how.equals(Inference.Heuristics.MAX_CARDINALITY)) {
			this.how = how;
		} else {
			throw new IllegalArgumentException("Wrong ordering heuristic!");
		}

		// Must run before the add calls below, because add finds heap elements through
		// varToVarInQuery, which createHeapSpace fills.
		createHeapSpace(toEliminate, numVariables);

		factorIndex = new HashMap<Variable, HashSet<Factor>>(
				(int) Math.round(1.4 * numVariables));
		// Every variable that occurs in any factor must be listed here, since add looks up its
		// index set without a null check.
		while (variablesIterator.hasNext()) {
			factorIndex.put(variablesIterator.next(),
					new HashSet<Factor>());
		}
		// All initial factors go in before any heuristic value is set. The values depend on
		// complete neighbor lists and, for MIN_FILL, on factorIndex.
		while (initFactorsIterator.hasNext()) {
			add(initFactorsIterator.next());
		}

		if (this.how.equals(Inference.Heuristics.MIN_DEGREE)) {
			for (int i = 0; i < numVariablesToEliminate; i++) {
				varsPQ[i].setMinDegree();
			}
		} else if (this.how.equals(Inference.Heuristics.MIN_FILL)) {
			for (int i = 0; i < numVariablesToEliminate; i++) {
				varsPQ[i].setMinFill();
			}
		} else if (this.how.equals(Inference.Heuristics.MIN_FACTOR)) {
			for (int i = 0; i < numVariablesToEliminate; i++) {
				varsPQ[i].setMinFactor();
			}
		} else if (this.how.equals(Inference.Heuristics.MAX_CARDINALITY)) {
			for (int i = 0; i < numVariablesToEliminate; i++) {
				varsPQ[i].setMaxCardinality();
			}
		} else {
			// The value is the position in toEliminate, so the first listed variable comes out
			// first.
			for (int i = 0; i < numVariablesToEliminate; i++) {
				varToVarInQuery.get(toEliminate[i])
						.setGiven(i);
			}
		}

		// Shuffle up to make sure PQ is correct
		for (int i = 1; i < numVariablesToEliminate; i++) {
			// Builds the heap by insertion; index 0 alone is already a valid heap.
			shuffleUp(i);
		}
	}

	/**
	 * Copy constructor
	 * 
	 * @param factorStore
	 *            a factor store to be cloned
	 */
	FactorStoreIndexed(final FactorStoreIndexed<T> factorStore) {
		dnet = factorStore.dnet;
		numVariablesToEliminate = factorStore.numVariablesToEliminate;
		how = factorStore.how;
		last = factorStore.last;

		// Left empty here; the subclass copy constructor refills it while copying the heap
		// elements.
		varToVarInQuery = new HashMap<Variable, VariableToEliminate>();
		// cloning finalFactors
		finalFactors = new Factor[factorStore.finalFactors.length];
		System.arraycopy(factorStore.finalFactors, 0, finalFactors, 0,
				factorStore.finalFactors.length);
		numFinalFactors = factorStore.numFinalFactors;

		// cloning factorIndex
		factorIndex = new HashMap<Variable, HashSet<Factor>>();
		for (final Iterator<Map.Entry<Variable, HashSet<Factor>>> indexesIterator = factorStore.factorIndex
				.entrySet().iterator(); indexesIterator.hasNext();) {
			final Map.Entry<Variable, HashSet<Factor>> entry = indexesIterator
					.next();
			// Each index set is copied so that removals in one store leave the other's index
			// intact. The Factor objects themselves stay shared.
			factorIndex.put(entry.getKey(), new HashSet<Factor>(
					entry.getValue()));
		}
	}

	/**
	 * Creates the appropriate amount of needed heap space for (maximum) all of
	 * the variables
	 * 
	 * @param toEliminate
	 *            Variables to be eliminated
	 * @param numVariables
	 *            the total number of variables
	 */
	abstract void createHeapSpace(final Variable[] toEliminate,
			final int numVariables);

	/**
	 * Do we have an element to pull off?
	 */
	public final boolean hasNext() {
		if (numVariablesToEliminate > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Get the next variables to eliminate without removing it from the heap.
	 * 
	 * @return the variable with the lowest heuristic value.
	 */
	final Variable nextToEliminate() {
		// Call only while hasNext() is true.
		return varsPQ[0].var;
	}

	/**
	 * Get next Variable to eliminate.
	 * 
	 * @return next variable to eliminate.
	 */
	public final Variable next() {
		// Saved before the root is overwritten; enumFactorsRemoved walks last.factors.
		last = varsPQ[0];
		// The freed end slot, now outside the heap range, holds the removed element.
		varsPQ[0] = varsPQ[--numVariablesToEliminate];
		varsPQ[numVariablesToEliminate] = last;
		// Every remaining neighbor gets a new value, so the whole heap is rebuilt bottom-up
		// instead of sifting only the root.
		if (how.equals(Inference.Heuristics.MAX_CARDINALITY)) {
			// special case, need to adjust all neighbours
			for (int j = 0; j < last.numNeighbors; j++) {
				// Look in varToVarInQuery, variables that are not there do not
				// need adjustments
				final VariableToEliminate vte = varToVarInQuery.get(last.neighbors[j]);
				// Null for variables that are not to be eliminated.
				if (vte != null) {
					vte.setMaxCardinality();
				}
			}
			// Leaves are already heaps; with 7 elements the rebuild starts at index 2.
			for (int i = (numVariablesToEliminate / 2) - 1; i >= 0; i--) {
				shuffleDown(i);
			}
		} else {
			shuffleDown(0);
		}
		// last.factors still refers to the removed set, so the factors of last stay reachable for
		// enumFactorsRemoved.
		factorIndex.remove(last.var);
		return last.var;
	}

	/**
	 * Removes an arbitrary variable from the heap and drops the factors that
	 * contain it from the indexes of their variables.
	 * 
	 * @param variable
	 *            to eliminate.
	 */
	final void remove(final Variable variable) {
		// Linear search; the variable must still be within the first numVariablesToEliminate
		// slots.
		int i = 0;
		while (!variable.equals(varsPQ[i].var))
			i++;

		last = varsPQ[i];
		varsPQ[i] = varsPQ[--numVariablesToEliminate];
		varsPQ[numVariablesToEliminate] = last;
		if (how.equals(Inference.Heuristics.MAX_CARDINALITY)) {
			// deal with all neighbours
			for (int j = 0; j < last.numNeighbors; j++) {
				final VariableToEliminate vte = varToVarInQuery
						.get(last.neighbors[j]);
				if (vte != null) {
					vte.setMaxCardinality();
				}
			}
			for (int j = (numVariablesToEliminate / 2) - 1; j >= 0; j--) {
				shuffleDown(j);
			}
		} else {
			// If i was the last slot, it now equals the heap size and shuffleDown finds no
			// children.
			shuffleDown(i);
			// the moved element may also be smaller than its new parent
			if (i < numVariablesToEliminate) {
				shuffleUp(i);
			}
		}
		// Unlike next(), this drops the removed variable's factors from the indexes right away
		// instead of through enumFactorsRemoved.
		factorIndex.remove(last.var);

		// remove factors that shared this variable from indexes of all its
		// variables
		final Iterator<Factor> factorsIterator = last.factors.iterator();
		while (factorsIterator.hasNext()) {
			final Factor factor = factorsIterator.next();

			final ItrSafe<Variable> variablesIterator = factor.getVariables();
			while (variablesIterator.hasNext()) {
				final Variable var = variablesIterator.next();
				final VariableToEliminate vte = varToVarInQuery
						.get(var);
				if (vte != null) {
					// The entry for last was removed above, so looking it up would return null.
					// Its set is also the one being iterated, and it must not change during the
					// loop.
					if (vte != last) {
						factorIndex.get(var).remove(
								factor);
					}
					// Runs for last as well, so its own neighbor counts shrink too.
					vte.removeNeighbors(factor);
				} else { // variable not to be eliminated
					factorIndex.get(var).remove(
							factor);
				}
			}
		}
	}

	/**
	 * Shuffle-down procedure for heap sort with strategy dependent field
	 * comparison
	 * 
	 * @param pos
	 *            the position to shuffle down
	 */
	private void shuffleDown(final int pos) {
		// The comparison is strict, so on a tie the parent stays. Recursion depth is about log2 of
		// the heap size.
		int smallest;
		if ((2 * pos) + 1 < numVariablesToEliminate
				&& varsPQ[2 * pos + 1].heuristicValue
						.compareTo(varsPQ[pos].heuristicValue) < 0) {
			smallest = (2 * pos) + 1;
		} else {
			smallest = pos;
		}

		if ((2 * pos) + 2 < numVariablesToEliminate
				&& varsPQ[2 * pos + 2].heuristicValue
						.compareTo(varsPQ[smallest].heuristicValue) < 0) {
			smallest = (2 * pos) + 2;
		}

		if (smallest != pos) {
			final VariableToEliminate tmp = varsPQ[pos];
			varsPQ[pos] = varsPQ[smallest];
			varsPQ[smallest] = tmp;
			shuffleDown(smallest);
		}
	}

	/**
	 * Shuffle up procedure for heap sort with strategy dependent field
	 * comparison
	 * 
	 * @param pos
	 *            the position to shuffle up
	 */
	private void shuffleUp(int pos) {
		// The moving element is held aside and written once, after larger parents have shifted
		// down into the hole.
		final VariableToEliminate tmp = varsPQ[pos];
		// The non-short-circuit & evaluates the parent index even at pos 0. Java truncates (0 - 1)
		// / 2 to 0, so the access stays in bounds.
		while (((pos > 0) & (tmp.heuristicValue
				.compareTo(varsPQ[(pos - 1) / 2].heuristicValue) < 0))) {
			varsPQ[pos] = varsPQ[(pos - 1) / 2];
			pos = (pos - 1) / 2;
		}
		varsPQ[pos] = tmp;
	}

	/**
	 * Add new factor to factor store and update the heuristic values of the
	 * variables it affects.
	 * 
	 * @param newFactor
	 *            new factor to be added to appropriate heap indexes
	 */
	public final void addFactorComputed(final Factor newFactor) {

		// Add it to the factor store
		add(newFactor);

		// Neither ordering reads factor contents, so the heap is left as it is.
		if (how.equals(Inference.Heuristics.MAX_CARDINALITY)) {
			// heuristic values do not depend on the new factor
			return;
		} else if (how.equals(Inference.Heuristics.GIVEN)) {
			// the given ordering does not change
			return;
		} else if (how.equals(Inference.Heuristics.MIN_DEGREE)) {
			// A new factor changes the neighbor count only of its own variables.
			final ItrSafe<Variable> variablesIterator = newFactor
					.getVariables();
			while (variablesIterator.hasNext()) {
				final VariableToEliminate vte = varToVarInQuery
						.get(variablesIterator.next());
				if (vte != null) {
					vte.setMinDegree();
				}
			}
		} else if (how.equals(Inference.Heuristics.MIN_FILL)) {
			// Adding an edge between neighbors and factor might have
			// modified neighbor and neighbor's neighbor in minfill terms
			final HashSet<VariableToEliminate> toUpdate = new HashSet<VariableToEliminate>();
			// A set is used so that a variable reached several ways is recomputed once.
			final ItrSafe<Variable> variablesIterator = newFactor
					.getVariables();
			while (variablesIterator.hasNext()) {
				final VariableToEliminate vte = varToVarInQuery
						.get(variablesIterator.next());
				if (vte != null) {
					toUpdate.add(vte);
					for (int i = 0; i < vte.numNeighbors; i++) {
						final VariableToEliminate vte2 = varToVarInQuery
								.get(vte.neighbors[i]);
						if (vte2 != null) {
							toUpdate.add(vte2);
						}
					}
				}
			}
			final Iterator<VariableToEliminate> toUpdateIterator = toUpdate
					.iterator();
			while (toUpdateIterator.hasNext()) {
				toUpdateIterator.next().setMinFill();
			}
		} else {
			// The remaining case is MIN_FACTOR.
			final ItrSafe<Variable> variablesIterator = newFactor
					.getVariables();
			while (variablesIterator.hasNext()) {
				final VariableToEliminate vte = varToVarInQuery
						.get(variablesIterator.next());
				if (vte != null) {
					vte.setMinFactor();
				}
			}
		}
		// restore heap property starting in the middle
		for (int i = (numVariablesToEliminate / 2) - 1; i >= 0; i--) {
			// Values at any position may have changed, so the whole heap is rebuilt; with 0 or 1
			// elements the loop does not run.
			shuffleDown(i);
		}
	}

	/**
	 * Enumerate the factors that contain the last variable pulled out of the
	 * heap, removing each of them from the indexes of its variables.
	 * 
	 * @return an <code>ItrSafe</code> object over the removed factors.
	 */
	public final ItrSafe<Factor> enumFactorsRemoved() {
		// Requires an earlier next(), because last is null before that. Factors leave the indexes
		// one by one as the iterator advances, so factors never reached stay indexed.
		return new ItrSafe<Factor>() {
			private Iterator<Factor> factorsIterator = last.factors
					.iterator();

			public boolean hasNext() {
				return factorsIterator.hasNext();
			}

			public Factor next() {
				final Factor res = factorsIterator.next();
				// remove factors that shared this variable from
				// indexes of all its variables
				final ItrSafe<Variable> variablesIterator = res.getVariables();
				while (variablesIterator.hasNext()) {
					final Variable variable = variablesIterator.next();
					final VariableToEliminate vte = varToVarInQuery
							.get(variable);
					if (vte != null) {
						// Same rule as in remove(): the entry for last is gone from factorIndex,
						// and its set is the one this iterator walks.
						if (vte != last) {
							factorIndex.get(variable).remove(
									res);
						}
						vte.removeNeighbors(res);
					} else { // variable not to be eliminated
						factorIndex.get(variable).remove(
								res);
					}
				}
				return res;
			}
		};
	}

	/**
	 * Enumerate the factors with no variables to eliminate.
	 * 
	 * @return an <code>ItrSafe</code> object over the stored final factors.
	 */
	public final ItrSafe<Factor> enumFactorsFinal() {
		return new ItrArray<Factor>(finalFactors, numFinalFactors);
	}

	/**
	 * Getter method for the number of final factors returned.
	 * 
	 * @return the number of final factors at this stage of variable
	 *         elimination.
	 */
	public int getNumFactorsFinal() {
		return numFinalFactors;
	}

	/**
	 * <p>
	 * <b>Extends</b>: -
	 * </p>
	 * <p>
	 * <b>Description</b>:
	 * </p>
	 * <p>
	 * This class represents an element of the heap: a variable to eliminate
	 * together with its statistics.
	 * </p>
	 */
	abstract class VariableToEliminate {
		/** variable to eliminate for which these stats are kept */
		final Variable var;

		/** variables neighboring this variable */
		private Variable[] neighbors;

		/**
		 * for each neighbor, the number of factors it shares with var
		 */
		private int[] neighborsCount;

		/** number of neighbors */
		int numNeighbors;

		/** Pointer to the factor set containing this variable */
		HashSet<Factor> factors;

		/** number of factors containing this variable */
		private int numFactors;

		/**
		 * The max cardinality counter of this node.
		 */
		private long maxCardinality;

		/** value of the heuristic to be used for picking variables */
		T heuristicValue;

		/**
		 * Constructor.
		 * 
		 * @param variable
		 *            the variable to maintain these stats for
		 * @param maxNumNeighs
		 *            the maximum size of the neighbors array
		 */
		VariableToEliminate(final Variable variable, final int maxNumNeighs) {
			var = variable;
			// addNeighbors replaces this array on each call, and neighborsCount stays null until
			// the first call.
			neighbors = new Variable[maxNumNeighs];
			numNeighbors = 0;
		}

		/**
		 * Copy constructor.
		 * 
		 * @param variable
		 *            variable to be copied
		 */
		VariableToEliminate(
				final FactorStoreIndexed<T>.VariableToEliminate variable) {
			var = variable.var;

			// The arrays are copied so that neighbor updates in the copy do not reach the source;
			// factors is not set here.
			neighbors = new Variable[variable.neighbors.length];
			System.arraycopy(variable.neighbors, 0, neighbors, 0,
					variable.neighbors.length);

			// Null when no factor was ever added for this variable.
			if (variable.neighborsCount != null) {
				neighborsCount = new int[variable.neighborsCount.length];
				System.arraycopy(variable.neighborsCount, 0, neighborsCount,
						0, variable.neighborsCount.length);
			}
			numNeighbors = variable.numNeighbors;

			numFactors = variable.numFactors;
			maxCardinality = variable.maxCardinality;
			heuristicValue = variable.cloneHeuristicValue();
		}

		/**
		 * Adds information about factor to the neighbors structures
		 * 
		 * @param factor
		 *            the factor that was added and must be considered
		 */
		final void addNeighbors(final Factor factor) {
			// This merges two lists sorted by Variable.compareTo, skipping var itself. The
			// factor's variables must be in ascending order. Each count is the number of shared
			// factors. For example, var B with neighbors A(1) C(2) plus factor (A, B, D) gives
			// A(2) C(2) D(1).
			final Variable[] newNeighbours = new Variable[numNeighbors
					+ factor.getVariablesNum()];
			final int[] newNeighboursCount = new int[numNeighbors
					+ factor.getVariablesNum()];
			int vPos = 0;
			int nbsPos = 0;
			int newPos = 0;

			// Interleave
			while ((vPos < factor.getVariablesNum()) && (nbsPos < numNeighbors)) {
				if (factor.getVariable(vPos).equals(var)) {
					vPos++;
				} else if (factor.getVariable(vPos).equals(
						neighbors[nbsPos])) {
					newNeighbours[newPos] = factor
							.getVariable(vPos++);
					// Already a neighbor, so it gains one more shared factor.
					newNeighboursCount[newPos++] = neighborsCount[nbsPos++] + 1;
				} else if (factor.getVariable(vPos).compareTo(
						neighbors[nbsPos]) < 0) {
					newNeighbours[newPos] = factor
							.getVariable(vPos++);
					newNeighboursCount[newPos++] = 1;
				} else {
					newNeighbours[newPos] = neighbors[nbsPos];
					newNeighboursCount[newPos++] = neighborsCount[nbsPos++];
				}
			}
			while (vPos < factor.getVariablesNum()) {
				if (factor.getVariable(vPos).equals(var)) {
					vPos++;
				} else {
					newNeighbours[newPos] = factor
							.getVariable(vPos++);
					newNeighboursCount[newPos++] = 1;
				}
			}
			while (nbsPos < numNeighbors) {
				newNeighbours[newPos] = neighbors[nbsPos];
				newNeighboursCount[newPos++] = neighborsCount[nbsPos++];
			}
			neighbors = newNeighbours;
			neighborsCount = newNeighboursCount;
			numNeighbors = newPos;
		}

		/**
		 * Remove information about factor from the neighbors structures.
		 * 
		 * @param factor
		 *            the factor that was removed
		 */
		final void removeNeighbors(final Factor factor) {
			// Compacts in place; newPos never passes nbsPos, so no entry is overwritten before it
			// is read. The factor must have been added earlier. For example, A(2) C(2) D(1) minus
			// (A, B, D) for var B leaves A(1) C(2).
			int vPos = 0;
			int nbsPos = 0;
			int newPos = 0;

			// Interleave
			while (vPos < factor.getVariablesNum()) {
				if (factor.getVariable(vPos).equals(var)) {
					vPos++;
				} else if (factor.getVariable(vPos).equals(
						neighbors[nbsPos])) {
					// Its last shared factor is gone, so the neighbor is dropped.
					if (neighborsCount[nbsPos] == 1) {
						vPos++;
						nbsPos++;
					} else {
						neighborsCount[newPos] = neighborsCount[nbsPos++] - 1;
						neighbors[newPos++] = factor
								.getVariable(vPos++);
					}
				} else {
					neighborsCount[newPos] = neighborsCount[nbsPos];
					neighbors[newPos++] = neighbors[nbsPos++];
				}
			}
			while (nbsPos < numNeighbors) {
				neighborsCount[newPos] = neighborsCount[nbsPos];
				neighbors[newPos++] = neighbors[nbsPos++];
			}
			numNeighbors = newPos;
		}

		/**
		 * Computes the new minDegree heuristic value.
		 */
		abstract void setMinDegree();

		/**
		 * Computes the new minFill heuristic value.
		 * 
		 * @return the new minFill heuristic value
		 */
		final long recomputeMinFill() {
			// Counts neighbor pairs that share no factor, i.e. the edges that eliminating var
			// would add. For example, neighbors A, C, D with factors (A, C) and (C, D) give 1, for
			// A-D. This reads factorIndex, which must be current.
			long result = 0L;
			for (int i = 0; i < numNeighbors - 1; i++) { // for each neighbor of
				// var
				final boolean[] neighboursAdj = new boolean[numNeighbors
						- (i + 1)];
				final Iterator<Factor> factorsIterator = factorIndex
						.get(neighbors[i]).iterator();
				while (factorsIterator.hasNext()) {
					final Factor factor = factorsIterator.next();
					int nbsAdjPos = 0;
					int nbsPos = i + 1; // start after neighbors[i]
					int fctPos = 0;
					// Every factor here contains neighbors[i], so the scan stops on it; factor
					// variables must be in ascending order.
					while (factor.getVariable(fctPos).compareTo(
							neighbors[i]) < 0) {
						fctPos++;
					}
					// start after neighbors[i]
					fctPos++;

					// Merge
					while ((fctPos < factor.getVariablesNum())
							& (nbsPos < numNeighbors)) {
						if (factor.getVariable(fctPos).equals(
								neighbors[nbsPos])) {
							neighboursAdj[nbsAdjPos++] = true;
							fctPos++;
							nbsPos++;
						} else if (factor.getVariable(fctPos).compareTo(
								neighbors[nbsPos]) < 0) {
							fctPos++;
						} else {
							// nbsAdjPos stays equal to nbsPos - (i + 1).
							nbsPos++;
							nbsAdjPos++;
						}
					}
				}
				for (final boolean isAdjacent : neighboursAdj) {
					if (!isAdjacent) {
						result++;
					}
				}
			}
			return result;
		}

		/**
		 * Computes the new minFill heuristic value.
		 */
		abstract void setMinFill();

		/**
		 * Recomputes and returns the minFactor heuristic value.
		 * 
		 * @return the new minFactor heuristic value
		 */
		final long recomputeMinFactor() {
			// This is the size of the factor that eliminating var produces, e.g. domain sizes 2, 3
			// and 4 give 24. Long multiplication wraps without error past Long.MAX_VALUE.
			long result = 1L;
			for (int i = 0; i < numNeighbors; i++) {
				result *= neighbors[i].getDomain().getSize();
			}
			return result;
		}

		/**
		 * Computes the new minFactor heuristic value.
		 */
		abstract void setMinFactor();

		/**
		 * Recomputes and returns the MaxCardinality heuristic value.
		 * 
		 * @return the new heuristic value
		 */
		final long recomputeMaxCardinality() {
			// Post-decrement returns the counter, then lowers it. The first call gives 0, and
			// after k eliminated neighbors the value is -k. A variable with more eliminated
			// neighbors therefore leaves the min-heap earlier.
			return maxCardinality--;
		}

		/**
		 * Computes the new maxCardinality heuristic value.
		 */
		abstract void setMaxCardinality();

		/**
		 * Ensures that variables will be eliminated in the Given ordering.
		 * 
		 * @param index
		 *            the index of the variable in the given ordering.
		 */
		abstract void setGiven(int index);

		/**
		 * creates a copy of the heuristic value stored in this variable node.
		 * 
		 * @return the copy created
		 */
		abstract T cloneHeuristicValue();

		/**
		 * A readable representation of the variable to eliminate.
		 * 
		 * @return a string of the heuristic value
		 */
		@Override
		public final String toString() {
			final StringBuilder buffer = new StringBuilder(var + " N[");
			for (int i = 0; i < numNeighbors; i++) {
				buffer.append(neighbors[i] + "-" + neighborsCount[i] + " ");
			}
			buffer.append("] F(" + numFactors + ") H(" + heuristicValue + ")");
			return buffer.toString();
		}

	}

	/**
	 * This helper function adds a factor to the index of each of its
	 * variables. The variables to eliminate in the factor get their factor
	 * sets and neighbors updated. If none of the variables are to be
	 * eliminated, then the factor is added to this.finalFactors[].
	 * 
	 * @param factor
	 *            the factor to be added
	 */
	private void add(final Factor factor) {
		// A factor with no variables at all also ends up in finalFactors.
		boolean noVariablesToEliminate = true;
		final ItrSafe<Variable> variablesIterator = factor.getVariables();
		while (variablesIterator.hasNext()) {
			final Variable variable = variablesIterator.next();
			final HashSet<Factor> variableFactorsIndex = factorIndex
					.get(variable);
			variableFactorsIndex.add(factor);
			final VariableToEliminate vte = varToVarInQuery
					.get(variable);
			if (vte != null) {
				noVariablesToEliminate = false;
				// The heap element shares the very set held in factorIndex, so removals from the
				// index show in vte.factors too.
				vte.factors = variableFactorsIndex;
				// Adding the same factor twice leaves the index set unchanged but counts the
				// factor twice in the neighbor counts.
				vte.addNeighbors(factor);
			}
		}
		if (noVariablesToEliminate) {
			finalFactors[numFinalFactors++] = factor;
		}
	}

	@Override
	abstract public FactorStoreIndexed<T> clone();

}
