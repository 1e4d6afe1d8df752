package SelbeRex.ve;

import SelbeRex.ve.tools.ItrArray;
import SelbeRex.ve.tools.ItrIterator;
import SelbeRex.ve.tools.ItrSafe;
import SelbeRex.ve.tools.Pair;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.jcip.annotations.NotThreadSafe;

/** Inference which supports stepwise execution and that has an inference algorithm associated (e.g. VE). */
@NotThreadSafe
public abstract class InferenceStepByStep<FS extends FactorStoreIndexed, BP, R extends Inference.Result> extends Inference {

  // ---------------------------------------------------
  // Fields
  // ---------------------------------------------------

  /** Decision network for which this inference is performed. */
  protected final DecisionNetwork decisionNetwork;
  
  /** State of the current inference. */
  protected State<FS,R> state;
  /** History of saved states. */
  protected final LinkedList<Pair<Operations,State<FS,R>>> trace;
  
  /** Correspond to some properties of the inference at the present state. */
  public enum Flags {
    /**
     * NECESSARY flags say a phase applies to this query; STARTED and DONE track its progress, and
     * the checks below test NECESSARY together with a missing DONE.
     */
    UTILITY_QUERY, EVIDENCE_QUERY,
    PRUNING_DONE,
    PROJECTION_NECESSARY, PROJECTION_STARTED, PROJECTION_DONE,
    HEURISTICS_INITIALIZED,
    ELIMINATION_NECESSARY, ELIMINATION_STARTED, ELIMINATION_DONE,
    MULTIPLICATION_NECESSARY, MULTIPLICATION_DONE,
    NORMALIZATION_NECESSARY, NORMALIZATION_DONE
  }
  
  /** Correspond to operations possible to perform during inference. */
  public enum Operations {
    /**
     * Each value tags a snapshot in trace with the step that was performed right after that
     * snapshot was saved.
     */
    PRUNING, PROJECTION, INITIALIZATION, ELIMINATION, MULTIPLICATION, NORMALIZATION
  }

  // ---------------------------------------------------
  // State of the inference
  // ---------------------------------------------------

  /** State (history) of the inference execution (used in {@code InferenceStepByStep}).
   * <p> Factor stores are types of {@code FSbis} variable-ID-sensitive stores which need to be used for different
   * inference algorithms (i.e. heuristics). */
  protected final class State<FSbis extends FactorStoreIndexed, Rbis extends Result> {
    
    /** List of variables. */
    protected LinkedList<Variable> variables;
    /** List of observed variables. */
    protected LinkedList<Variable> observedVars;
    /** List of variables to be observed (used to initialize the inference). */
    protected LinkedList<Variable> toBeObservedVars;
    /** List of values to be observed (used to initialize the inference). */
    protected LinkedList<Integer> toBeObservedVals;
    /** Collection of factors removed at the previous elimination or multiplication step. */
    protected LinkedList<Factor> removedFactors;
    /** Collection of old factors that don't exist anymore (incorporated into {@link #computedFactors}) at the present step. */
    protected LinkedList<Factor> oldFactors;
    /** Collection of factors computed at the previous elimination or multiplication step. */
    protected LinkedList<Factor> computedFactors;
    /** Collection of factors remaining at the present step. */
    protected LinkedList<Factor> remainingFactors;
    /** Set of variables which have been found not to be irrelevant (if variables were determined at all). */
    protected HashSet<Variable> relevantVariables;
    /** Set of observed variables. */
    protected HashSet<Variable> observedVariables;

    // Factor stores (some are only used (i.e. not null) with some heuristics).
    /** Store for Min Factor heuristic. */
    protected FSbis min_factor_Store;
    /** Store for Min Degree heuristic. */
    protected FSbis min_degree_Store;
    /** Store for Min Fill heuristic. */
    protected FSbis min_fill_Store;
    /** Store for Max Cardinality heuristic. */
    protected FSbis max_cardinality_Store;
    /** Store for Sequential heuristic. */
    protected FSbis sequential_Store;
    /** Store for Random heuristic. */
    protected FSbis random_Store;

    /** Store containing actual factors. */
    protected FactorStoreUnordered factorStoreST;
    /** Additional indexed store (may be null). */
    protected FactorStoreIndexedBN factorStorePE;
    /** Remaining factors corresponding to {@link #factorStorePE}. */
    protected LinkedList<Factor> remainingFactorsPE;

    // Others
    /** Result of the inference (may be complete or partial) at this particular state of inference. */
    protected Rbis result;
    /** Archive of all factors computed in one inference run (or entire multi-query run). */
    protected HashMap<Integer,Factor> factorsArchive;
    /** Flags describing the state of the inference. */
    protected EnumSet<Flags> flags;
    
    /** Constructs a new state. To be used only with initializing methods. */
    State() { /* no action (not even fields initialization) */ }
    
    /** Deep cloning constructor. */
    private State(State<FSbis,Rbis> state) {
      // The lists are fresh copies but hold the same Variable and Factor objects. The no-arg
      // constructor leaves every field null, so these lists, flags, result and factorsArchive must
      // be set before a State is cloned.
      variables = new LinkedList<>(state.variables);
      observedVars = new LinkedList<>(state.observedVars);
      toBeObservedVars = new LinkedList<>(state.toBeObservedVars);
      toBeObservedVals = new LinkedList<>(state.toBeObservedVals);
      removedFactors = new LinkedList<>(state.removedFactors);
      oldFactors  = new LinkedList<>(state.oldFactors);
      computedFactors = new LinkedList<>(state.computedFactors);
      remainingFactors = new LinkedList<>(state.remainingFactors);
      // These two sets may still be null, and then they stay null in the copy.
      if (state.relevantVariables != null) relevantVariables = new HashSet<>(state.relevantVariables);
      if (state.observedVariables != null) observedVariables = new HashSet<>(state.observedVariables);
      // Heuristics and stores.
      if (state.flags.contains(Flags.HEURISTICS_INITIALIZED)) {
        min_factor_Store = (FSbis) state.min_factor_Store.clone();
        min_degree_Store = (FSbis) state.min_degree_Store.clone();
        min_fill_Store = (FSbis) state.min_fill_Store.clone();
        max_cardinality_Store = (FSbis) state.max_cardinality_Store.clone();
        sequential_Store = (FSbis) state.sequential_Store.clone();
        random_Store = (FSbis) state.random_Store.clone();
        factorStoreST = state.factorStoreST.clone();
        if (state.factorStorePE != null) {
          factorStorePE = state.factorStorePE.clone();
          remainingFactorsPE = new LinkedList<>(state.remainingFactorsPE);
        }
      }
      // Other
      result = (Rbis) state.result.clone();
      factorsArchive = new HashMap<>(state.factorsArchive);
      flags = state.flags.clone();
    }
    
    @Override
    public final State<FSbis,Rbis> clone() {
      return new State<>(this);
    }
  }
  
  // ---------------------------------------------------
  // Constructors
  // ---------------------------------------------------

  /** Constructs an inference instance for a given {@code DecisionNetwork}. */
  protected InferenceStepByStep(DecisionNetwork decisionNetwork, Configuration configuration) {
    super(configuration);
    this.decisionNetwork = decisionNetwork;
    // The state is empty; a subclass must fill its fields before the first save or clone.
    state = new State<FS, R>();
    trace = new LinkedList<>();
  }
  
  /** Deep cloning constructor . */
  protected InferenceStepByStep(InferenceStepByStep<FS,BP,R> inferenceStepByStep) {
    super(inferenceStepByStep);
    decisionNetwork = inferenceStepByStep.decisionNetwork;
    state = inferenceStepByStep.state.clone();
    // Each saved State is cloned too, since load makes the snapshot itself the live state.
    trace = new LinkedList<>();
    for (Pair<Operations,State<FS,R>> saved : inferenceStepByStep.trace)
      trace.add(new Pair<>(saved.getFirstElement(), saved.getSecondElement().clone()));
  }

  // ---------------------------------------------------
  // Protected methods
  // ---------------------------------------------------
  
  /** Saves the current state of inference. Each state of inference knows what operation has led to it.
   * @return Number of saved states. */
  protected int save(Operations operation) {
    
    // Saves current state
    trace.add(new Pair<>(operation,state.clone()));
    
    // The snapshot is a clone, so later mutations of state do not reach it. The returned count
    // minus one is the index to pass to load to restore this snapshot.
    return trace.size();
  }
  
  /** Loads the <i>stateNr</i> state of inference. Each state of inference knows what operation has led to it.
   * @return Operation which led to that state. */
  protected Operations load(int stateNr) {
    
    // Valid indices are 0 to trace.size() - 1.
    if (stateNr < 0 || stateNr >= trace.size())
      throw new IllegalArgumentException("StateNr is less than zero or greater or equal to the "
        + "number of states stored in the trace object.");
    
    // Loads desired state of the inference.
    Pair<Operations,State<FS,R>> toLoad;
    // Every branch leaves trace with exactly stateNr entries, dropping the loaded entry and all
    // later ones. For example, with 5 entries and stateNr 2 the loop removes 3, leaving indices 0
    // and 1.
    if (stateNr == 0) {
      toLoad = trace.getFirst();
      trace.clear();
    } else if (stateNr != trace.size() - 1) {
      toLoad = trace.get(stateNr);
      for (int i = trace.size(); i > stateNr; --i)
        trace.removeLast();
    } else {
      toLoad = trace.getLast();
      trace.removeLast();
    }
    // The stored snapshot itself becomes the live state; it has already been removed from trace.
    state = toLoad.getSecondElement();
    return toLoad.getFirstElement();
  }

  /** Removes the last save without changing the current state of the inference. */
  protected void undoSave() {
    if (trace.size() == 0)
      throw new UnsupportedOperationException("There is no save operation to undo.");
    // The snapshot is dropped, and state keeps any changes made since.
    trace.removeLast();
  }
  
  // ---------------------------------------------------
  // Public methods - Factors
  // ---------------------------------------------------
  
  /** Returns factors removed during last elimination or last final multiplication. */
  public final Iterator<Factor> getFactorsRemoved() {
    
    // While elimination is in progress, removed factors are read live from the store. After
    // multiplication or normalization they come from the snapshot list instead.
    if (state.flags.contains(Flags.ELIMINATION_STARTED) && !state.flags.contains(Flags.MULTIPLICATION_DONE)
        && !state.flags.contains(Flags.NORMALIZATION_DONE))
      return state.factorStoreST.enumFactorsRemoved();
    else
      return new ItrIterator<>(state.removedFactors.iterator());
  }

  /** Returns old factors that don't exist anymore (incorporated into {@code state.computedFactors}) at the present step. */
  public final Iterator<Factor> getFactorsOld() {
    return new ItrIterator<>(state.oldFactors.iterator());
  }
  
  /** Returns factors computed during last elimination or last final multiplication. */
  public final Iterator<Factor> getFactorsComputed() {
    
    if (state.flags.contains(Flags.ELIMINATION_STARTED) && !state.flags.contains(Flags.MULTIPLICATION_DONE)
        && !state.flags.contains(Flags.NORMALIZATION_DONE))
      return new ItrArray<>(new Factor[]{state.factorStoreST.factorComputed()},1);
    else
      return new ItrIterator<>(state.computedFactors.iterator());
  }
  
  /** Returns factors remaining after last elimination or last final multiplication. If heuristics have already
   * been initialized and some step has already been completed, then {@code state.remainingFactors} is not returned, but
   * rather all factors from {@code state.factorStoreST}. That makes VE steppable and permits to make queries on factors. */
  public final Iterator<Factor> getFactorsRemaining() {
    
    // The list is used before heuristics are initialized, or once elimination is done and
    // multiplication and normalization are either done or not needed. In every other case the
    // factors are read live from factorStoreST.
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED) || (state.flags.contains(Flags.ELIMINATION_DONE)
      && (state.flags.contains(Flags.MULTIPLICATION_DONE) || state.flags.contains(Flags.NORMALIZATION_DONE)
      || (!state.flags.contains(Flags.MULTIPLICATION_NECESSARY) && !state.flags.contains(Flags.NORMALIZATION_NECESSARY)))))
      return new ItrIterator<>(state.remainingFactors.iterator());
    else
      return new ItrSafe<Factor>() {
        
        // Final factors are returned before the remaining ones.
        private Iterator<Factor> finalFactorsIterator = state.factorStoreST.enumFactorsFinal();
        private Iterator<Factor> remainingFactorsIterator = state.factorStoreST.enumFactorsRemaining();
        
        @Override
        public boolean hasNext() {
          if (remainingFactorsIterator.hasNext() || finalFactorsIterator.hasNext())
            return true;
          else
            return false;
        }

        @Override
        public Factor next() {
          if (finalFactorsIterator.hasNext())
            return finalFactorsIterator.next();
          else
            return remainingFactorsIterator.next();
        }
      };
  }
  
  // ---------------------------------------------------
  // Public methods - Pruning
  // ---------------------------------------------------

  /** Checks if given variable is irrelevant. */
  public final boolean isIrrelevant(Variable variable) {
    
    // Pruning queries are allowed only before projection starts and before heuristics are
    // initialized.
    if (state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics have already been initialized. Pruning has to be done before.");
    if (state.flags.contains(Flags.PROJECTION_DONE))
      throw new UnsupportedOperationException("Observations have already been projected. Pruning has to be done before.");
    if (state.flags.contains(Flags.PROJECTION_STARTED))
      throw new UnsupportedOperationException("Observations are already being projected. Pruning has to be done before.");
    if (!decisionNetwork.containsVariable(variable))
      throw new IllegalArgumentException("Variable '" + variable.getName(false) + "' is not in the network.");
    
    // relevantVariables must be non-null here, and any network variable not in it counts as
    // irrelevant.
    return !state.relevantVariables.contains(variable);
  }
  
  /** Detects irrelevant variables.
   * @return Returns iterator over nodes pruned in the current step. */
  abstract public Iterator<Variable> pruneIrrelevantVariables();

  /** Nodes pruned during all stepping operations (on one network). */
  public final Iterator<Variable> getPrunedVariables() {
    return state.result.getPrunedVariables();
  }
  
  // ---------------------------------------------------
  // Public methods - Projection
  // ---------------------------------------------------

  /** Flag saying more observations have to be projected. */
  public final boolean moreToProject() {
    
    // This is true only while projection applies and has not finished.
    if (state.flags.contains(Flags.PROJECTION_NECESSARY) && !state.flags.contains(Flags.PROJECTION_DONE))
      return true;
    else
      return false;
  }

  /** Observes a variable. */
  abstract public void projectObservation(Variable variable);

  /** Iterator over observed variables. */
  public final Iterator<Variable> getObservedVariables() {
    return new ItrIterator<>(state.observedVars.iterator());
  }
  
  // ---------------------------------------------------
  // Public methods - Elimination (horizontal loop)
  // ---------------------------------------------------

  /** Prepares the algorithm to start the elimination phase, sets initial ordering. */
  abstract public void initializeHeuristics();

  /** Tells if there are more variables to eliminate. */
  public final boolean moreToEliminate() {
    
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
    
    // This is false once elimination is done, or when elimination never applied to this query.
    if (state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.ELIMINATION_DONE))
      return true;
    else
      return false;
  }
  
  /** Gives the variable to eliminate next.
   * @param heuristic Ordering heuristic used to compute next elimination variable. */
  public final Variable getProposedVariable(Heuristics heuristic) {
    
    // heuristic must be non-null. Several heuristics share a store: MIN_WEIGHT uses the min factor
    // store, MIN_SIZE the min degree store, and MIN_DEFICIENCY, MIN_DISCREPANCY and DEFAULT the
    // min fill store.
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
    
    if (!state.flags.contains(Flags.ELIMINATION_NECESSARY) || state.flags.contains(Flags.ELIMINATION_DONE))
      throw new UnsupportedOperationException("All variables have been already eliminated.");
    
    // Pick variable to eliminate.
    if (heuristic.equals(Heuristics.MIN_FACTOR) || heuristic.equals(Heuristics.MIN_WEIGHT))
      return state.min_factor_Store.nextToEliminate();
    else if (heuristic.equals(Heuristics.MIN_DEGREE) || heuristic.equals(Heuristics.MIN_SIZE))
      return state.min_degree_Store.nextToEliminate();
    else if (heuristic.equals(Heuristics.MIN_FILL) || heuristic.equals(Heuristics.MIN_DEFICIENCY)
      || heuristic.equals(Heuristics.MIN_DISCREPANCY) || heuristic.equals(Heuristics.DEFAULT))
      return state.min_fill_Store.nextToEliminate();
    else if (heuristic.equals(Heuristics.MAX_CARDINALITY))
      return state.max_cardinality_Store.nextToEliminate();
    else if (heuristic.equals(Heuristics.SEQUENTIAL))
      return state.sequential_Store.nextToEliminate();
    else if (heuristic.equals(Heuristics.RANDOM))
      return state.random_Store.nextToEliminate();
    else
      throw new IllegalArgumentException("Wrong ordering heuristic.");
  }

  /** Eliminates variable returned by <tt>getProposedVariable()</tt> method.
   * @return Combination indicator. */
  abstract public BP eliminate(Variable toEliminate);

  /** Returns a set of nodes that already exist on the elimination ordering list (i.e. have been eliminated). */
  public final Iterator<Variable> getPartialEliminationOrdering() {
    
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
    
    // The ordering lists only the variables eliminated so far.
    return new ItrIterator<>(state.result.eliminationOrdering.iterator());
  }
  
  // ---------------------------------------------------
  // Public methods - Multiplication and Normalization
  // ---------------------------------------------------

  /** Flag saying that more then one factor is remaining and they need to be multiplied. */
  public final boolean finalMultiplicationNeeded() {
    
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
    
    if (state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.ELIMINATION_DONE))
      throw new UnsupportedOperationException("Some variables have not been eliminated yet.");
    
    // Asking after multiplication is an error rather than returning false, so this can only be
    // asked before multiplying.
    if (state.flags.contains(Flags.MULTIPLICATION_DONE))
      throw new UnsupportedOperationException("Final factors have already been multiplied.");
    
    if (state.flags.contains(Flags.MULTIPLICATION_NECESSARY) && !state.flags.contains(Flags.MULTIPLICATION_DONE))
      return true;
    else
      return false;
  }
  
  /** Puts final factors removed from factor store in a collection (so that access to multiple final factors is easier).
   * If there is only one final factor, the method will raise an exception. */
  public final void multiplyFinalFactors() {
    
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");
    
    if (state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.ELIMINATION_DONE))
      throw new UnsupportedOperationException("Some variables have not been eliminated yet.");
    
    if (state.flags.contains(Flags.MULTIPLICATION_DONE))
      throw new UnsupportedOperationException("Final factors have already been multiplied.");
    
    // multiplyFinalFactors may only run after finalMultiplicationNeeded would return true.
    if (!state.flags.contains(Flags.MULTIPLICATION_NECESSARY))
      throw new UnsupportedOperationException("There is only one final factor, multiplication is not necessary.");

    // Save previous state.
    save(Operations.MULTIPLICATION);
        
    // Adds previously removed factors into a collection of old factors.
    Iterator<Factor> previouslyRemovedFactors = getFactorsRemoved();
    // This must run after save and before MULTIPLICATION_DONE is set and removedFactors is
    // cleared. Only then does getFactorsRemoved still read the last elimination's removed factors
    // from the store.
    while (previouslyRemovedFactors.hasNext())
      state.oldFactors.add(previouslyRemovedFactors.next());
    
    // The product starts from the last computed factor if one exists, otherwise from the first
    // final factor.
    Iterator<Factor> finalFactors = state.factorStoreST.enumFactorsFinal();
    Factor product;
    // Get first final factor or last computed factor.
    if (state.factorStoreST.existsFactorComputed())
      product = state.factorStoreST.factorComputed();
    else
      product = finalFactors.next();
    // removedFactors ends up holding every factor that went into the product.
    state.removedFactors.clear();
    state.removedFactors.add(product);
    // Multiply subsequent factors keeping factors that were multiplied.
    while (finalFactors.hasNext()) {
      Factor finalFactor = finalFactors.next();
      // The product is built as nested FactorTimes. For final factors f1, f2 and f3 with no
      // computed factor, it becomes FactorTimes(FactorTimes(f1,f2),f3).
      product = new FactorTimes(product,finalFactor);
      state.removedFactors.add(finalFactor);
    }
    // Update size of biggest factor if necessary.
    if (state.result.maxFactorSize < product.getSize())
      state.result.maxFactorSize = product.getSize();
    
    // Puts computed factor in a list of computed factors.
    state.computedFactors.clear();
    state.computedFactors.add(product);
    // The product is archived so that getFactor can find it by its ID later.
    state.factorsArchive.put(product.getId(),product);
    
    // Once this flag is set, getFactorsRemoved and getFactorsComputed switch to the snapshot lists
    // filled above.
    state.flags.add(Flags.MULTIPLICATION_DONE);
    
    // If there is no more inference steps (i.e. normalization is not necessary), just update result fields.
    if (!state.flags.contains(Flags.NORMALIZATION_NECESSARY)) {
      // Without a normalization step the product is already the final answer. For a query without
      // evidence the normalized factor is the same object.
      state.result.factor = product;
      // If prior is query, then normalized factor = factor.
      if (!state.flags.contains(Flags.EVIDENCE_QUERY))
        state.result.normFactor = state.result.factor;
    }
  }
  
  /** Flag saying that final normalization is needed. */
  public final boolean normalizationNeeded() {
    
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");

    if (state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.ELIMINATION_DONE))
      throw new UnsupportedOperationException("Some variables have not been eliminated yet.");
    
    // Normalization is only judged after any needed multiplication is done.
    if (state.flags.contains(Flags.MULTIPLICATION_NECESSARY) && !state.flags.contains(Flags.MULTIPLICATION_DONE))
      throw new UnsupportedOperationException("Final factors have not been multiplied yet.");
    
    return state.flags.contains(Flags.NORMALIZATION_NECESSARY);
  }

  /** Normalizes the final factor if necessary. */
  abstract public void normalize();

  /** Gets a query stepping through same network but for given observations. Returns evidence query. */
  abstract public QueryStepByStep getEvidenceQuery();
  
  // ---------------------------------------------------
  // Public methods
  // ---------------------------------------------------

  /** Returns a copy of the result of the inference. */
  @Override
  public final R getResult() {
    
    // The result is available only once every phase marked necessary is done; each check throws
    // for the first phase still pending.
    if (!state.flags.contains(Flags.HEURISTICS_INITIALIZED))
      throw new UnsupportedOperationException("Heuristics haven't been initialized yet.");

    if (state.flags.contains(Flags.ELIMINATION_NECESSARY) && !state.flags.contains(Flags.ELIMINATION_DONE))
      throw new UnsupportedOperationException("Some variables have not been eliminated yet.");
    
    if (state.flags.contains(Flags.MULTIPLICATION_NECESSARY) && !state.flags.contains(Flags.MULTIPLICATION_DONE))
      throw new UnsupportedOperationException("Final factors have not been multiplied yet.");
    
    if (state.flags.contains(Flags.NORMALIZATION_NECESSARY) && !state.flags.contains(Flags.NORMALIZATION_DONE))
      throw new UnsupportedOperationException("Final factor has not been normalized yet.");
    
    // Returns independent result in order to prevent changing results by the algorithm afterwards.
    return (R) state.result.clone();
  }
  
  /** Returns factor with given unique ID from an archive of inference run.
   * @throws IllegalArgumentException If a factor with given ID was not encountered during inference. */
  public final Factor getFactor(int uniqueId) {
    
    // Retrieves factor by ID from the map of all computed factors.
    Factor factor = state.factorsArchive.get(uniqueId);
    // Only factors that were put into factorsArchive can be found here.
    if (factor == null)
      throw new IllegalArgumentException("Factor with given uniqueId hasn't been encountered during computation.");
    
    return factor;
  }
  
  /** Max factor size (factor completely separated from other factors and loaded into memory). */
  public final long getMaxFactorSizeSoFar() {
    return state.result.maxFactorSize;
  }
  
  /** Max factor size that has been stored. */
  public final long getMaxStoredFactorSize() {
    return state.result.maxStoredFactorSize;
  }
  
  /** Returns flags describing current inference. */
  public final EnumSet<Flags> getInferenceFlags() {
    // A copy is returned, so callers cannot change the inference flags.
    return state.flags.clone();
  }
  
  /** Returns last step that has been done. */
  public Operations getLastStep() {
    
    if (trace.size() == 0)
      throw new UnsupportedOperationException("No step was performed.");
    
    // This returns the operation stored with the most recent save.
    return trace.getLast().getFirstElement();
  }

  // ---------------------------------------------------
  // Overridden methods
  // ---------------------------------------------------

  @Override
  abstract public InferenceStepByStep<FS,BP,R> clone();
  
  // ---------------------------------------------------
  // Methods to allow simulating interaction with user
  // ---------------------------------------------------

  /** Resets inference to the initial state. */
  public final void reset() {
    // load(0) restores the first snapshot and empties trace. With no saves the state is left as it
    // is.
    if (trace.size() > 0)
      load(0);
  }
  
  /** Reverses last step. */
  public final Operations back() {

    if (trace.size() == 0)
      throw new UnsupportedOperationException("There is no step to reverse.");
    
    // This restores the state saved just before the last step, drops that snapshot, and returns
    // the step that was undone.
    return load(trace.size() - 1);
  }
  
}
