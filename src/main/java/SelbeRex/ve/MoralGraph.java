package SelbeRex.ve;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.Immutable;

/** Undirected moral graph built from a decision network DAG, used to find relevant variables. */
@Immutable
final class MoralGraph {

  // ---------------------------------------
  // Fields
  // ---------------------------------------

  /** Representation of the graph: for each variable, the set of its neighbors. */
  private final HashMap<Variable,HashSet<Variable>> neighbors = new HashMap<>();

  // ----------------------------------------
  // Constructors
  // ----------------------------------------

  /** Builds a moral graph from a {@code DecisionNetwork.Graph}.
   * @param dag DAG to be used to build the moral graph. */
  MoralGraph(DecisionNetwork.Graph dag) {
    
    // Creates empty neighbors sets for existing variables.
    Iterator<Variable> variablesIterator = dag.getVariables();
    // Every variable gets a set first, so the neighbor lookups below find one for each parent as
    // well as each child.
    while (variablesIterator.hasNext())
      neighbors.put(variablesIterator.next(), new HashSet<Variable>());

    // Builds the moral graph.
    variablesIterator = dag.getVariables();
    while (variablesIterator.hasNext()) {
      
      Variable child = variablesIterator.next();
      // Creates connections from child to its parents.
      Iterator<Variable> parentsIterator = dag.getParents(child);
      HashSet<Variable> neighboursSet = neighbors.get(child);
      // Edges are stored in both directions: child to parent here, and parent to child below.
      while (parentsIterator.hasNext())
        neighboursSet.add(parentsIterator.next());
      // Creates connection from every parent to the child.
      parentsIterator = dag.getParents(child);
      while (parentsIterator.hasNext()) {
        
        Variable parent = parentsIterator.next();
        neighboursSet = neighbors.get(parent);
        neighboursSet.add(child);
        
        // Moralization = connects all parents between each other
        Iterator<Variable> parentsIteratorBis = dag.getParents(child);
        // Co-parents of the same child are linked to one another. For parents A and B of C, both
        // A–B and B–A are added as each parent is visited.
        while (parentsIteratorBis.hasNext()) {
          Variable parentBis = parentsIteratorBis.next();
          if (!parent.equals(parentBis))
            neighboursSet.add(parentBis);
        }
      }
    }
  }

  // ----------------------------------------
  // Methods
  // ----------------------------------------
  
  /** Marks all variables needed to answer the query (as relevant).
   * @param relevantVariables Set of relevant variables (just a pointer - object will be changed inside the method).
   * @param relevantVariable Variable to be marked as relevant.
   * @param observedVariables Set of observed variables (list of query observations).
   * @param decisionNetwork Decision network related to the query.
   * @return Number of new relevant variables. */
  int markRelevant(
    Set<Variable> relevantVariables, Variable relevantVariable,
    Set<Variable> observedVariables, DecisionNetwork decisionNetwork) {
    
    int result = 0;
    // A variable already in the set is neither counted nor expanded again, so the recursion ends.
    // Its depth can reach the number of variables.
    if (!relevantVariables.contains(relevantVariable)) {
      
      relevantVariables.add(relevantVariable);
      result = 1;
      
      // An observed variable is marked relevant, but the search does not continue past it.
      if (observedVariables.contains(relevantVariable))
        return result;
      
      // Adds its neighbors to the relevant variables.
      Iterator<Variable> neighborsIterator = neighbors.get(relevantVariable).iterator();
      // relevantVariable must be a variable of the DAG, or it has no neighbor set.
      while (neighborsIterator.hasNext())
        result += markRelevant(relevantVariables,neighborsIterator.next(),observedVariables,decisionNetwork);
    }
    return result;
  }
}
