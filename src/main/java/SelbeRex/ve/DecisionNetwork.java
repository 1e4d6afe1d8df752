package SelbeRex.ve;

import SelbeRex.ve.properties.Property;
import SelbeRex.ve.tools.ItrIterator;
import SelbeRex.ve.tools.ItrSafe;
import SelbeRex.ve.tools.PairComparable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>This is a generalized class for the representation of decision networks. It
 * can also be used for the representation of simple Bayesian networks, which are
 * decision networks without decision variables and without a utility function.
 * A decision network can contain:
 *<ul>
 * <li> {@link VariableNature natures} (ovals in "usual" influence diagram)
 * - these represent nature controlled "random" variables.
 * <li> {@link VariableDecision decisions} (rectangles in "usual" influence diagram)
 * - these represent agent controlled variables (decisions that agent can make).
 * <li> utility (diamond in "usual" influence diagram)
 * - there is only one allowed for each decision network (an attempt to add a
 * second one results in an exception).
 * <li> information links (links pointing to decisions)
 * <li> causal links (links pointing to nature variables)
 * <li> links into utility (links pointing to utility).
 * </ul></p>
 *<p>After the network is created (all variables, factors and utility added),
 * the network MUST be "constructed" (run <code>finishConstruction()</code>
 * method). This method checks the network consistency. After construction is
 * finished, no further changes to the network are accepted.</p>
 *<p>For saving the network to a string use one of the derived classes. Trying
 * to save using this general class results in an exception.</p>
 */
abstract public class DecisionNetwork {
  private static AtomicInteger nextId = new AtomicInteger(0);
  /**
   * Unique identificator of this network.
   */
  private final int uniqueId;

  /**
   * Name of this network. Never <code>null</code>, empty by default.
   */
  private String name = "";

  /**
   * Various properties that user can associate with the network. All properties
   * have names and different networks can have different sets of properties.
   * Can be empty at any time.
   */
  private final UserPropertiesHolder networkProperties = new UserPropertiesHolder();

  /**
   * True, if this is a decision network, i.e. it has a decision variable or a
   * utility. False by default.
   */
  private boolean isDecisionNetwork = false;

  /**
   * True, if all variables that are not of type {@link VariableNature} have a
   * definition. Trying to check policy on the network that is not a decision
   * network results in an exception.
   */
  private boolean isPolicyDefined = true;

  /**
   * True, if the network passed the no-forgetting check during construction.
   */
  private boolean isNoForgetting;

  /**
   * See {@link Configuration#getFactorSavingForTracing()}.
   */
  private final boolean factorSavingForTracing;

  /**
   * See {@link Configuration#getFactorStructuredThreshold()}.
   */
  private final double factorStructuredThreshold;

  /**
   * Various properties that user can associate with the utility. All
   * properties have names and different networks can have different sets of
   * properties.
   * @see #isDecisionNetwork()
   */
  private UserPropertiesHolder utilityProperties;

  /**
   * Properties for all variables (including properties of the variables used for
   * the definition - like tables, functions etc.)
   * TreeMap is used so all variables are always iterated in the same order.
   */
  private final TreeMap<Variable,VariableProperties> variableToProperties;

  /**
   * All factors of the network. The first element is reserved for the utility
   * (<code>null</code> until the utility is added), the rest are the
   * definitions of the variables.
   */
  private final LinkedList<Factor> factors;

  /**
   * The size of the biggest factor (factor with the largest number of
   * elements) used in the network.
   */
  private long maxFactorSize;

  /**
   * Graph that represents the structure of this decision network (bayes net).
   * Initially empty.
   * @see Graph
   */
  private Graph graph;

  private boolean constructionFinished;

  /**
   * Returns unique identificator of this network.
   * @return the unique id of this network.
   */
  public final int getId() {
    return uniqueId;
  }

  /**
   * Sets name for this network. Can not set null name. Use an empty string
   * if you would like to remove the name.
   * @param name new name for this network.
   */
  public final void setName(String name) {
    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");
    if (name == null)
      throw new IllegalArgumentException("Provided name is null.");
    this.name = name;
  }

  /**
   * Retrieves a name of this network, if one was provided. If name was not
   * provided return an empty string.
   * @param extended
   *   If true, adds an (unique) id of this network to the name (even if the
   *  name is originally empty).
   * @return A name of this network, if one was provided. Empty string
   * otherwise.
   */
  public final String getName(boolean extended) {
    return extended ? name+"["+"#"+uniqueId+"]" : name;
  }

  /**
   * Adds a property to the network.
   * @param property a new property.
   * @throws IllegalArgumentException
   *   If the provided property is null or is already in the network.
   */
  public final void addProperty(Property property) {
    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");
    
    if (property == null)
      throw new IllegalArgumentException("Provided property is null.");
    if (!networkProperties.add(property))
      throw new IllegalArgumentException("Provided property ('"+
        property.getName()+ "') is already in the network.");
  }

  /**
   * Adds a collection of properties to the network.
   * @param properties a collection of new properties.
   * @throws IllegalArgumentException
   *   If at least one of the provided properties is null or is already used in
   *   the network. Note that properties from the provided collection (before
   *   null or duplicate property was found) would be added to the network.
   */
  public final void addProperties(Iterator<Property> properties) {
    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");
    networkProperties.add(properties);
  }

  /**
   * Retrieves a holder to properties of this network.
   * @return a holder to the user added properties of this network.
   * @see UserPropertiesHolder
   */
  public final UserPropertiesHolder properties() {
    return networkProperties;
  }

  /**
   * Whether this is a decision network or not (whether it has a decision
   * variable or a utility added).
   * @return true, if this is a decision network.
   */
  public final boolean isDecisionNetwork() {
    return isDecisionNetwork;
  }

  /**
   * Returns true if all variables that are not nature variables have
   * definitions (factors assigned to them). This exists only for decision
   * networks. Querying policy from different type of networks results in the
   * exception.
   * @return true, if all non-nature variables have definitions.
   */
  public final boolean isPolicyDefined() {
    if (!isDecisionNetwork)
      throw new UnsupportedOperationException("This is not a decision network.");
    return isPolicyDefined;
  }

  /**
   * @return
   *   True, if this is a no forgetting decision network.
   */
  public final boolean isNoForgetting() {
    return isNoForgetting;
  }

  /**
   * See {@link Configuration#getFactorSavingForTracing()}.
   * @return
   *   The factor saving for tracing.
   */
  public final boolean factorSavingForTracing() {
    return factorSavingForTracing;
  }

  /**
   * See {@link Configuration#getFactorStructuredThreshold()}.
   * @return
   *   The threshold for sparse factors.
   */
  public final double factorStructuredThreshold() {
    return factorStructuredThreshold;
  }

  /**
   * Retrieves a holder to properties of utility.
   * @return a holder to the utility properties.
   */
  public final UserPropertiesHolder utilityProperties() {
    return utilityProperties;
  }

  /**
   * Returns utility factor used for the evaluation in this decision network.
   * @return utility factor used for the evaluation in this decision network, or
   *   <code>null</code> if the utility factor was not defined yet.
   * @throws UnsupportedOperationException
   *   If this is not a decision network.
   * @see #addUtility
   * @see #isDecisionNetwork()
   */
  public final FactorUtility getUtility() {
    if (isDecisionNetwork)
      return (FactorUtility)factors.getFirst();
    throw new UnsupportedOperationException("This is not a decision network.");
  }

  /**
   * Sets utility to the factor for the network.
   * @param utilityFactor utility factor.
   * @param utilityProperties properties for the utility function (the properties
   *   can be <code>null</code>).
   * @throws UnsupportedOperationException
   *   If this network is already constructed, the utility has been already set
   *   or at least one of the variables used in the factor is not in the network.
   * @see #getUtility()
   */
  public final void addUtility(FactorUtility utilityFactor,
                               Iterator<Property> utilityProperties) {
    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");

    if (factors.getFirst() != null)
      throw new UnsupportedOperationException("Utility is already defined " +
                                              "for this network.");

    // double check that utility is a function of the nodes in this network
    Iterator<Variable> it = utilityFactor.getVariables();
    while (it.hasNext()) {
      Variable var = it.next();
      if (!variableToProperties.containsKey(var))
        throw new UnsupportedOperationException("Variable "+var.getName(false)+" is not in the network.");
    }

    this.utilityProperties = new UserPropertiesHolder(utilityProperties);
    factors.removeFirst();
    if (utilityFactor.isProperlyOrdered())
      factors.addFirst(utilityFactor);
    else
      factors.addFirst(utilityFactor.reorder(factorSavingForTracing));
    // a network with a utility is a decision network
    isDecisionNetwork = true;
  }

  /**
   * Adds a variable to the network.
   * @param variable variable to add.
   * @param variableProperties properties of the variable (can be <code>null</code>).
   * @throws IllegalArgumentException
   *   If a variable with the same name is already in the network or the
   *   properties contain null or duplicate entries.
   */
  public final void addVariable(Variable variable,
                                Iterator<Property> variableProperties) {
    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");

    Variable previousValue = name2var.put(variable.getName(false), variable);
    if (previousValue != null) {
      name2var.put(variable.getName(false), previousValue);
      throw new IllegalArgumentException("Variable with the same name ("+variable.getName(false)+") is already in the network.");
    }
    try {
      VariableProperties varProp =
        new VariableProperties(variableProperties);
      variableToProperties.put(variable, varProp);
    } catch (IllegalArgumentException iae_) {
      name2var.remove(variable.getName(false));
      throw iae_;
    }
    graph.addVariable(variable);
    if (variable instanceof VariableDecision) {
      isDecisionNetwork = true;
    }
  }

  /**
   * Retrieve the number of variables in this network.
   * @return the number of variables in this network.
   * @see #getVariables
   */
  public final int getNumVariables() {
    return variableToProperties.size();
  }

  /**
   * Retrieves whether this network contains a given variable.
   * @param variable variable to check for.
   * @return true, if this network contains a given variable.
   */
  public final boolean containsVariable(Variable variable) {
    return variableToProperties.containsKey(variable);
  }

  /**
   * Retrieves an iterator over all the variables of this network.
   * @return an iterator over all the variables of this network.
   * @see #getNumVariables
   */
  public final ItrSafe<Variable> getVariables() {
    return new ItrIterator<Variable>(variableToProperties.keySet().iterator());
  }

  /**
   * Retrieves a variable used in this network based on the specified variable name
   * or null if no variable with the given name exists in this network.
   * @param variableName variable name
   * @return a variable used in this network or null.
   */
  public final Variable getVariable(String variableName) {
    return name2var.get(variableName);
  }

  /**
   * Retrieve all properties associated with the given variable. If the
   * variable is not in this network an exception is thrown.
   * @param variable The variable of which properties to retrieve.
   * @return All properties associated with the given variable.
   * @throws IllegalArgumentException if the provided variable is not in
   *   this network.
   */
  public final VariableProperties variableProperties(Variable variable) {
    VariableProperties allProperties = variableToProperties.get(variable);
    if (allProperties == null)
      throw new IllegalArgumentException("Variable '"+variable.getName(false)+
                                         "' is not in the network.");
    return allProperties;
  }

  /**
   * Adds a factor (definition of its child variable) to this network. All
   * other variables of the factor are registered as parents of the child
   * (checking those directed links for cycles).
   *
   * @param factor the factor to add to this network
   * @param propertiesForDefinition definition properties.
   * @throws IllegalArgumentException
   *   If the factor is not a distribution, the parents for the given variable
   *   (be that by adding factor to the network or individually by adding
   *   parents to the network) had been already added or if properties contain
   *   some duplicates.
   * @see #getFactors
   */
  public final void addFactor(Factor factor,
                              Iterator<Property> propertiesForDefinition) {
    VariableProperties properties;
    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");
    if (!(factor instanceof FactorDistribution))
      throw new IllegalArgumentException("Factor does not specify a child variable.");
    Variable child = ((FactorDistribution)factor).getChild();
    if (graph.getParentsNum(child) != 0)
      throw new IllegalArgumentException("Parents for this variable ('"+
        child.getName(false)+"') are "+"already in the network.");
    if (!((FactorDistribution)factor).isDistribution(factorStructuredThreshold))
      throw new IllegalArgumentException("Factor does not represent a "+
        "conditional probability distribution with a required precision.");
    if (!factor.isProperlyOrdered())
      factor = factor.reorder(factorSavingForTracing);

    properties = variableToProperties.get(child);
    try {
      properties.definitionProperties.add(propertiesForDefinition);
    }catch (IllegalArgumentException iae_) {
      properties.definitionProperties.clear();
      throw iae_;
    }
    Iterator<Variable> it = factor.getVariables();
    int index = 0;
    try {
      while (it.hasNext()) {
        if (index++ != ((FactorDistribution)factor).getChildIndex())
          graph.addParent(child, it.next());
        else // skip the child
          it.next();
      }
    }catch (IllegalArgumentException iae_) {
      properties.definitionProperties.clear();
      graph.removeParents(child);
      throw iae_;
    }
    factors.add(factor);
    properties.factor = factor;
    if (factor.getSize() > maxFactorSize)
      maxFactorSize = factor.getSize();
  }

  /**
   * Adds parent information for a decision variable in this network.
   * If the parents for the given decision variable had been already added to
   * this network exception is thrown (no changes are made to the network).
   *
   * @param decisionVariable the variable whose parents are added.
   * @param parents the list of parents for this decision variable.
   * @param propertiesForDefinition optional, definition properties for this
   *   decision variable (may be null).
   * @throws IllegalArgumentException
   *   If one of the provided parents can not be registered as a parent or the
   *   properties contain null or duplicate entries. In that case the definition
   *   properties and the parents of the decision variable are removed.
   * @see #addFactor
   */
  public final void addParents(VariableDecision decisionVariable,
                               Variable[] parents,
                               Iterator<Property> propertiesForDefinition) {
    int i;
    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");
    if (graph.getParentsNum(decisionVariable) != 0)
      throw new IllegalArgumentException("Parents for this variable ('"+
        decisionVariable.getName(false)+"') are already in the network.");
    try {
      variableToProperties.get(decisionVariable).definitionProperties.
        add(propertiesForDefinition);
    }catch (IllegalArgumentException iae_) {
      variableToProperties.get(decisionVariable).definitionProperties.clear();
      throw iae_;
    }
    try {
      for (i = 0; i < parents.length; i++)
        graph.addParent(decisionVariable, parents[i]);
    }catch (IllegalArgumentException iae_) {
      variableToProperties.get(decisionVariable).definitionProperties.clear();
      graph.removeParents(decisionVariable);
      throw iae_;
    }
  }

  /**
   * Retrieves an iterator to the factors of this network.
   * @param withUtility
   *   If true and this is a decision network, the utility factor is returned
   *   first.
   * @see #getUtility
   * @return An iterator to the factors of this network.
   */
  public final ItrSafe<Factor> getFactors(boolean withUtility) {
    ItrSafe<Factor> iterator = new ItrIterator<Factor>(factors.iterator());
    if (!withUtility || !isDecisionNetwork)
      iterator.next(); // skip first factor (utility)
    return iterator;
  }

  /**
   * Returns a number of probability factors used in this network. The number
   * does not include the utility.
   * @return a number of probability factors used in this network.
   * @see #getUtility
   */
  public final int getNumProbFactors() {
    return factors.size() - 1;
  }

  /**
   * Returns the size of the biggest factor (factor with the largest number of
   * elements) used in the network, or 0 if no factor was added.
   * @return the size of the biggest factor (factor with the largest number of
   *   elements) used in the network.
   */
  public final long getMaxFactorSize() {
    return maxFactorSize;
  }

  /**
   * Returns total size of the network (size of all factors). The utility is
   * included only for decision networks.
   * @return total size of the network.
   */
  public final long getSize() {
    Iterator<Factor> iter = factors.iterator();
    long size = 0;
    if (!isDecisionNetwork || factors.getFirst() == null)
      iter.next();
    while (iter.hasNext())
      size += iter.next().getSize();
    return size;
  }

  /**
   * Retrieves a copy of the network graph structure. Changes made to the copy
   * do not affect this network.
   *
   * @return graph structure of this network.
   * @see Graph
   */
  final Graph getGraph() {
    return graph.clone();
  }

  /**
   * Returns a list of parents for a given variable.
   * @param variable variable which parent list has to be retrieved.
   * @return list of parents for a given variable.
   * @throws IllegalArgumentException
   *   If the given variable is not in the network.
   */
  public final ItrSafe<Variable> getParents(Variable variable) {
    return graph.getParents(variable);
  }

  /**
   * Returns the number of (immediate) parents for a given variable.
   * @param variable variable which parent list has to be retrieved.
   * @return the number of immediate parents for a given variable (0 if variable
   *   does not have any parents).
   * @throws IllegalArgumentException
   *   If the given variable is not in the network.
   */
  public final int getParentsNum(Variable variable) {
    return graph.getParentsNum(variable);
  }

  /**
   * Returns if construction of the network is finished.
   * @return if construction of the network is finished.
   * @see #finishConstruction
   */
  public final boolean isConstructionFinished() {
    return constructionFinished;
  }

  /**
   * Finishes construction of this network by checking all relevant network
   * properties. After this call no more changes to the network are accepted.
   *
   * @param checkForForgettingIfPossible
   *   If true, checks that this is a proper "no forgetting" decision network
   *   and assigns the decision hierarchy scores. If the check fails, an
   *   exception is thrown.
   * @throws UnsupportedOperationException
   *   If the network is already constructed.
   * @throws Exception
   *   If the network cannot be constructed. Exception includes a description
   *   of the issue.
   */
  public final void finishConstruction(boolean checkForForgettingIfPossible)
    throws Exception {
    VariableProperties varProp;

    if (constructionFinished)
      throw new UnsupportedOperationException("Network is already constructed.");

    Iterator<Variable> variables = variableToProperties.keySet().iterator();
    while (variables.hasNext()) {
      Variable var = variables.next();
      if (var instanceof VariableNature) {
        varProp = variableToProperties.get(var);
        if (varProp.factor == null)
          throw new Exception("Probability distribution not specified for the "+
              "random variable ("+var.getName(false)+").");
      }
      else {
        // a variable without a definition leaves the policy undefined
        isPolicyDefined = isPolicyDefined &&
          (variableToProperties.get(var).factor != null);
      }
    }

    if (isDecisionNetwork) {
      // a decision network requires a utility
      if (factors.getFirst() == null)
        throw new Exception("Utility is not specified for the decision network.");

      if (checkForForgettingIfPossible) {
        TreeSet<PairComparable<Integer,Variable>> hierarchy = new TreeSet<PairComparable<Integer,Variable>>();
        int numProperDecisions = 0;
        variables = variableToProperties.keySet().iterator();
        // note that TreeSet store elements in ascending order,
        // so decisions with 0 decision parents go first.
        while (variables.hasNext()) {
          Variable var = variables.next();
          if (var instanceof VariableDecision) {
            int numDecisionParents = 0;
            // Calculate the # of parent decisions this variable has
            Iterator<Variable> parentsIt = graph.getParents(var);
            while (parentsIt.hasNext()) {
              if (parentsIt.next() instanceof VariableDecision)
                numDecisionParents++;
            }
            hierarchy.add(new PairComparable<Integer, Variable>(numDecisionParents,
                var));
            varProp = variableToProperties.get(var);
            if (varProp.factor != null)
              numProperDecisions++;
          }
        }
        Variable prevVar = null;

        int currentDecNum = 0;
        int currentHierarchy = hierarchy.size() - numProperDecisions + 1; // set to a non-zero value
        Iterator<PairComparable<Integer,Variable>> elems = hierarchy.iterator();
        while (elems.hasNext()) {
          // iterate through all decisions, starting with decisions that have
          // the lowest number of decision parents
          PairComparable<Integer,Variable> pair = elems.next();
          // the n-th decision must have exactly n decision parents
          if (pair.getFirstElement().intValue() != currentDecNum)
            throw new Exception("Decision network is not a proper" +
                " no-forgetting decision network.");
          Variable currentDecision = pair.getSecondElement();
          if (currentDecNum != 0) {
            // all parents of the previous decision and the previous decision
            // itself must be parents of the current decision. both parent
            // sets are sorted, so they are matched in a single pass.
            Iterator<Variable> parents = graph.getParents(prevVar);
            Iterator<Variable> currParents = graph.getParents(currentDecision);
            boolean prevVarIsParent = false;
            while (parents.hasNext()) {
              Variable inputVar = parents.next();
              boolean found_parent = false;
              while (!found_parent && currParents.hasNext()) {
                Variable currVar = currParents.next();
                found_parent = currVar.equals(inputVar);
                prevVarIsParent = prevVarIsParent || currVar.equals(prevVar);
              }
              if (!found_parent)
                throw new Exception("Decision network is not a proper" +
                    " no-forgetting decision network.");
            }
            while (!prevVarIsParent && currParents.hasNext())
              prevVarIsParent = currParents.next().equals(prevVar);
            if (!prevVarIsParent)
              throw new Exception("Decision network is not a proper" +
                  " no-forgetting decision network.");
          }
          // Get the variable properties for the current decision
          VariableProperties cVarProp = variableProperties(currentDecision);
          if (cVarProp.factor == null){
            // For every decision variable that isn't set to a certain precomputed
            // policy, we need to set it's hierarchy.
            // First set all parents of the current decision
            // (that are unset) to be just greater than this decision
            Iterator<Variable> it = graph.getParents(currentDecision);
            while (it.hasNext()){
              VariableProperties tmpVarProp = variableProperties(it.next());
              if (tmpVarProp.getDecisionHierarchyScore() ==0)
                tmpVarProp.decisionHierarchyScore = currentHierarchy;
            }
            // Then set current decision to current hierarchy
            cVarProp.decisionHierarchyScore = --currentHierarchy;
          }
          currentDecNum++;
          prevVar = pair.getSecondElement();
        }
        isNoForgetting = true;
      }
    }

    constructionFinished = true;
  }

  /**
   * Creates an empty network. Until decision variables or a utility are added
   * it is treated as a Bayes network.
   *
   * @param config
   *   Configuration with some values for the factor method and the algorithm
   *   itself.
   */
  public DecisionNetwork(Configuration config) {
    factorSavingForTracing = config.getFactorSavingForTracing();
    factorStructuredThreshold = config.getFactorStructuredThreshold();
    variableToProperties = new TreeMap<Variable, VariableProperties>();
    factors = new LinkedList<Factor>();
    factors.addFirst(null); // allocate space for utility function
    name2var = new HashMap<String, Variable>();
    graph = new Graph();
    uniqueId = nextId.getAndIncrement();
  }

  /**
   * Network does have its' unique id.
   * @return the unique id of this network.
   */
  @Override
  public final int hashCode() {
    return uniqueId;
  }

  /**
   * <p>Returns a detailed string representation of this network.</p>
   *
   * @param brief
   *   If true, brief representation without 'pretty-printing' of factors would
   *   be returned.
   * @param withId
   *   If true, name of the variable would be adjusted by the id (if gives sense)
   *   to ensure proper identification of the item.
   * @return
   *   A detailed string representation of this network.
   * @see #toString()
   * @see #saveToString(DecisionNetwork)
   */
  public String toString(boolean brief, boolean withId) {
    Iterator<Variable> variables = variableToProperties.keySet().iterator();
    StringBuilder output = new StringBuilder();
    Iterator<Factor> liter = factors.iterator();
    if (isDecisionNetwork)
      output.append("Decision Network \"");
    else {
      output.append("Belief Network \"");
      liter.next(); // skip utility factor
    }
    if (isDecisionNetwork && factors.getFirst() == null)
      liter.next(); // no utility yet
    output.append(getName(withId)).append("\":\n");
    output.append("\n - variables:");
    while (variables.hasNext())
      output.append("\n").append(variables.next().toString(withId));
    output.append("\n\n - factors:");
    while (liter.hasNext()) {
      Factor next = liter.next();
      output.append("\nFactor ").append(((FactorInterpretable)next).getInterpretation(withId)).append(":");
      if (brief)
        output.append(" ").append(next.getName(withId)).append("\n");
      else
        output.append("\n").append(next.toString("   ", withId)).append("\n");
      output.append("Size: ").append(next.getSize()).append("\n");
    }
    output.append("\nNumber of factors: ");
    if (isDecisionNetwork && factors.getFirst() != null)
      output.append(factors.size());
    else
      output.append(factors.size() - 1);
    output.append(".\nNumer of parameters: ").append(getSize()).append(".\n");
    output.append("\n - structure:\n");
    output.append(graph.toString(withId, false));
    if (isDecisionNetwork && factors.getFirst() != null) {
      output.append("\nparents(UTILITY) = {");
      Iterator<Variable> parents = factors.getFirst().getVariables();
      if (parents.hasNext())
        output.append(parents.next().getName(withId));
      while (parents.hasNext())
        output.append(", ").append(parents.next().getName(withId));
      output.append("}");
    }
    return output.toString();
  }

  /**
   * Returns a detailed string representation of the network.
   * @return Returns the detailed string representation of the network
   *   with id's.
   */
  @Override
  public String toString() {
    return toString(false, true);
  }

  /**
   * Cloning is not supported, as the network has its own unique id.
   *
   * @return nothing.
   * @throws UnsupportedOperationException always as no cloning.
   */
  @Override
  public final Object clone() {
    throw new UnsupportedOperationException("Decision network has its own unique ID. It can't be cloned. " +
      "Also it is virtually  immutable so there is no much point in cloning.");
  }

  /**
   * For network save to string functionality use specific implementation of
   * this class. Otherwise exception will be thrown.
   *
   * @param network
   *   Network to be saved into string.
   * @return this function does not return.
   * @throws UnsupportedOperationException always as cannot save to string.
   */
  public static String saveToString(DecisionNetwork network) {
    throw new UnsupportedOperationException("DecisionNetwork class can not save \""+network.getName(false)+
      "\" network to string. Use one of derived classes instead.");
  }

  /**
   * Stores a directed acyclic graph in the terms of immediate parents, together
   * with the ancestors of each variable. Does not store information about
   * children.
   */
  @NotThreadSafe
  final class Graph {
    /**
     * Maps a variable V into the ordered set of its immediate parents.
     */
    private final TreeMap<Variable,TreeSet<Variable>> parents;

    /**
     * Constructor, initializes an empty graph.
     */
    Graph() {
      parents = new TreeMap<Variable,TreeSet<Variable>>();
    }

    /**
     * Checks whether this variable is in the graph as a node.
     * @param variable variable to check.
     * @return true if this variable is in the graph as a node, false otherwise.
     */
    boolean inGraph(Variable variable) {
      return parents.containsKey(variable);
    }

    /**
     * Adds a new variable to the graph as a node with no edges.
     * @param variable variable to add.
     */
    void addVariable(Variable variable) {
      TreeSet<Variable> previousParents = parents.put(variable, new TreeSet<Variable>());
      if (previousParents != null) {
        parents.put(variable, previousParents);
        throw new IllegalArgumentException("Variable '"+
          variable.getName(false)+"' is already in the graph.");
      }
      ancestors.put(variable, new HashSet<Variable>());
    }

    /**
     * Unregister variable from the graph.
     * @param variable variable to remove.
     * @throws IllegalArgumentException if this variable is not in the graph network.
     */
    void removeVariable(Variable variable) {
      if (!parents.containsKey(variable))
        throw new IllegalArgumentException("Variable '"+
          variable.getName(false)+"' is not in the graph.");
      Iterator<Map.Entry<Variable,TreeSet<Variable>>> entries = parents.entrySet().iterator();

      // first remove any outgoing edges
      while (entries.hasNext()) {
        Map.Entry<Variable,TreeSet<Variable>> entry = entries.next();
        TreeSet<Variable> parents = entry.getValue();
        if (parents.remove(variable))
          rebuildAncestors(entry.getKey());
      }

      // next remove incoming edges
      parents.remove(variable);
      ancestors.remove(variable);
    }

    /**
     * Returns an iterator for all variables which have been added to the
     * graph structure.
     * @return iterator for all variables which have been added to the
     *   graph structure.
     */
    Iterator<Variable> getVariables() {
      return parents.keySet().iterator();
    }

    /**
     * Returns the number of variables in the graph.
     * @return the number of variables in the graph.
     */
    int getVariablesNum() {
      return parents.size();
    }

    /**
     * Checks whether <code>parent</code> is already a parent of <code>child</code>
     * variable.
     * @return true if <code>parent</code> is a parent of <code>child</code>, false
     * otherwise.
     * @throws IllegalArgumentException
     *   If one of the provided variables does not exist in the network.
     */
    boolean isParent(Variable child, Variable parent) {
      if (!parents.containsKey(child))
        throw new IllegalArgumentException("Variable '"+child.getName(false)+"' is not in the graph.");
      if (!parents.containsKey(parent))
        throw new IllegalArgumentException("Variable '"+parent.getName(false)+"' is not in the graph.");
      return parents.get(child).contains(parent);
    }

    /**
     * Checks whether <code>parent</code> could become a parent of
     * <code>child</code> without forming a directed cycle, i.e. whether
     * <code>child</code> is not an ancestor of <code>parent</code>.
     *
     * @param child suitability of which parent to check.
     * @param parent parent candidate to check.
     * @return
     *   True, if parent variable can become parent of the child variable
     * according to the current topology of the network.
     * @throws IllegalArgumentException
     *   If one of the provided variables does not exist in the network.
     */
    boolean couldBeParent(Variable child, Variable parent) {
      if (!parents.containsKey(child))
        throw new IllegalArgumentException("Variable '"+child.getName(false)+"' is not in the graph.");
      if (!parents.containsKey(parent))
        throw new IllegalArgumentException("Variable '"+parent.getName(false)+"' is not in the graph.");
      return !ancestors.get(parent).contains(child);
    }

    /**
     * Registers edges <code>parent</code>&#8594;<code>child</code> (register
     * <code>parent</code> as an immediate parent of a variable
     * <code>child</code>.
     * @param child variable to link to.
     * @param parent parent of this variable.
     * @throws IllegalArgumentException
     *   If one of the provided variables does not exist in the network or if
     *   variables are the same or <code>parent</code> registration would create
     *   a cycle.
     */
    void addParent(Variable child, Variable parent) {
      if (child.equals(parent))
        throw new IllegalArgumentException("Variable can not be its' own parent.");
      if (!parents.containsKey(parent))
        throw new IllegalArgumentException("Variable '"+
          parent.getName(false)+"' is not in the graph.");
      if (ancestors.get(parent).contains(child))
        throw new IllegalArgumentException("Edge from variable '"+
          parent.getName(false)+"' to variable '"+child.getName(false)+
          "' introduces a directed cycle in the graph.");
      TreeSet<Variable> varParents = parents.get(child);
      if (varParents == null)
        throw new IllegalArgumentException("Child variable '"+
          child.getName(false)+"' is not in the graph.");
      if (!varParents.add(parent))
        throw new IllegalArgumentException("Variable '"+
          parent.getName(false)+"' is already registered as a parent of the variable '"+
          child.getName(false)+"'.");
      // update ancestors of the child and of all its descendants
      HashSet<Variable> parentAncestors = ancestors.get(parent);
      Iterator<Map.Entry<Variable, HashSet<Variable>>> entries = ancestors.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry<Variable, HashSet<Variable>> entry = entries.next();
        HashSet<Variable> variableAncestors = entry.getValue();
        if (entry.getKey().equals(child) || variableAncestors.contains(child)) {
          variableAncestors.add(parent);
          Iterator<Variable> it = parentAncestors.iterator();
          while (it.hasNext())
            variableAncestors.add(it.next());
        }
      }
    }

    /**
     * Removes all parents of a given variable.
     * @param child variable for which parent information has to be removed.
     * @throws IllegalArgumentException
     *   If the given variable does not exist in this graph.
     */
    void removeParents(Variable child) {
      TreeSet<Variable> varParents = parents.get(child);
      if (varParents == null)
        throw new IllegalArgumentException("Variable '"+child.getName(false)+
          "' is not in the graph.");
      varParents.clear();
      rebuildAncestors(child);
    }

    /**
     * Returns an iterator for all parents registered for the given variable
     * (child).
     * @param child variable which parent list has to be retrieved.
     * @return list of parents for a given variable.
     * @throws IllegalArgumentException
     *   If the given variable is not in the network.
     */
    ItrSafe<Variable> getParents(Variable child) {
      TreeSet<Variable> varParents = parents.get(child);
      if (varParents == null)
        throw new IllegalArgumentException("Variable '"+child.getName(false)+
          "' is not in the graph.");
      return new ItrIterator<Variable>(varParents.iterator());
    }

    /**
     * Returns the number of (immediate) parents for a given variable.
     * @param variable variable which parent list has to be retrieved.
     * @return the number of immediate parents for a given variable.
     * @throws IllegalArgumentException
     *   If the given variable is not in the network.
     */
    int getParentsNum(Variable variable) {
      TreeSet<Variable> varParents = parents.get(variable);
      if (varParents == null)
        throw new IllegalArgumentException("Variable '"+variable.getName(false)+
          "' is not in the Graph.");
      return varParents.size();
    }

    /**
     * Maps a variable into the set of all its ancestors (the transitive
     * closure of the parent relation). Used for fast cycle checks: a new edge
     * parent&#8594;child forms a cycle if the child is an ancestor of the
     * parent.
     */
    private final HashMap<Variable, HashSet<Variable> > ancestors = new HashMap<Variable, HashSet<Variable>>();

    /**
     * Rebuilds the ancestors of the given variable from its parents, and then
     * recursively rebuilds the ancestors of all variables having it as a
     * parent.
     * @param descendant variable whose ancestors have to be rebuilt.
     */
    private void rebuildAncestors(Variable descendant) {
      HashSet<Variable> ancestors = this.ancestors.get(descendant);
      ancestors.clear();
      Iterator<Variable> it = parents.get(descendant).iterator();
      while (it.hasNext()) {
        Variable ancestor = it.next();
        ancestors.add(ancestor);
        Iterator<Variable> it_anc = this.ancestors.get(ancestor).iterator();
        while (it_anc.hasNext())
          ancestors.add(it_anc.next());
      }

      Iterator<Map.Entry<Variable, TreeSet<Variable>>> entries = parents.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry<Variable, TreeSet<Variable>> entry = entries.next();
        TreeSet<Variable> variableAncestors = entry.getValue();
        if (variableAncestors.contains(descendant))
          rebuildAncestors(entry.getKey());
      }
    }

    /**
     * Returns an iterator for all ancestors for the given variable (all
     * "super" parents or "parents" of immediate parents up to a root
     * variable(s) for the subgraph with view point of the given variable).
     * @param variable variable which all ancestors have to be retrieved.
     * @return set of ancestors for the given variable.
     * @throws IllegalArgumentException
     *   If the given variable is not in the network.
     */
    ItrSafe<Variable> getAncestors(Variable variable) {
      HashSet<Variable> variableAncestors = ancestors.get(variable);
      if (variableAncestors == null)
        throw new IllegalArgumentException("Variable '"+variable.getName(false)+
          "' is not in the graph.");
      return new ItrIterator<Variable>(variableAncestors.iterator());
    }

    /**
     * Returns the number of all ancestors for a given variable.
     * @param variable variable which ancestors have to be counted.
     * @return the number of ancestors for a given variable.
     * @throws IllegalArgumentException
     *   If the given variable is not in the network.
     */
    int getAncestorsNum(Variable variable) {
      HashSet<Variable> variableAncestors = ancestors.get(variable);
      if (variableAncestors == null)
        throw new IllegalArgumentException("Variable '"+variable.getName(false)+
          "' is not in the Graph.");
      return variableAncestors.size();
    }

    /**
     * Marks the given variable and all its ancestors as relevant.
     * @param variables set of relevant variables
     * @param variable currently processed variable made relevant.
     * @return The number of variables newly made relevant.
     */
    int markRelevant(Set<Variable> variables, Variable variable) {
      int numRelevantVariables = 0;
      if (!variables.contains(variable)) {
        variables.add(variable);

        numRelevantVariables++;
        TreeSet<Variable> varParents = parents.get(variable);
        if (varParents == null)
          throw new IllegalArgumentException("Variable '"+variable.getName(false)+
            "' is not in the graph.");
        Iterator<Variable> it = varParents.iterator();
        while (it.hasNext())
          numRelevantVariables += markRelevant(variables, it.next());
      }
      return numRelevantVariables;
    }

    /**
     * Clones structural information. Changes made to the cloned graph do not
     * affect this graph.
     *
     * @return copy of this graph.
     */
    @Override
    public Graph clone() {
      Graph clone = new Graph();
      Iterator<Map.Entry<Variable, TreeSet<Variable>>> it = parents.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Variable, TreeSet<Variable>> entry = it.next();
        clone.parents.put(entry.getKey(), new TreeSet<Variable>(entry.getValue()));
      }
      Iterator<Map.Entry<Variable, HashSet<Variable>>> it_anc = ancestors.entrySet().iterator();
      while (it_anc.hasNext()) {
        Map.Entry<Variable, HashSet<Variable>> entry = it_anc.next();
        clone.ancestors.put(entry.getKey(), new HashSet<Variable>(entry.getValue()));
      }
      return clone;
    }

    /**
     * Returns string representation of parentship and ancestor relations.
     * @return Returns the string representation of parentship and ancestor
     *   relations using extended variable names.
     */
    @Override
    public String toString() {
      return toString(true, true);
    }

    /**
     * Returns string representation of parentship relation.
     * @param withId
     *   If true, uses extended variable name during textual representation,
     *   otherwise just a variable name.
     * @param withAncestors extended representation (with all ancestors shown).
     * @return Returns the string representation of parentship relation
     *   using variable names.
     */
    public String toString(boolean withId, boolean withAncestors) {
      StringBuilder output = new StringBuilder();
      Iterator<Map.Entry<Variable, TreeSet<Variable>>> it = parents.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Variable, TreeSet<Variable>> entry = it.next();
        output.append("parents(").append(entry.getKey().getName(withId)).append(") = {");
        Iterator<Variable> parents = entry.getValue().iterator();
        if (parents.hasNext())
          output.append(parents.next().getName(withId));
        while (parents.hasNext())
          output.append(", ").append(parents.next().getName(withId));
        output.append("}\n");
      }
      if (withAncestors) {
        output.append("\n");
        Iterator<Map.Entry<Variable, HashSet<Variable>>> it_anc = ancestors.entrySet().iterator();
        while (it_anc.hasNext()) {
          Map.Entry<Variable, HashSet<Variable>> entry = it_anc.next();
          output.append("ancestors(").append(entry.getKey().getName(withId)).append(") = {");
          Iterator<Variable> ancestors = entry.getValue().iterator();
          if (ancestors.hasNext())
            output.append(ancestors.next().getName(withId));
          while (ancestors.hasNext())
            output.append(", ").append(ancestors.next().getName(withId));
          output.append("}\n");
        }
      }
      if (output.length() > 0)
        output.delete(output.length()-1, output.length());
      return output.toString();
    }
  }

  /**
   * This is a holder for various named properties (of the network, the utility
   * or a variable).
   */
  @NotThreadSafe
  final public class UserPropertiesHolder {
    // properties by name; their order is not significant
    private final HashMap<String,Property> properties = new HashMap<String,Property>();

    private UserPropertiesHolder() {
    }

    private UserPropertiesHolder(Iterator<Property> properties) {
      if (properties == null)
        return;
      while (properties.hasNext()) {
        Property property = properties.next();
        if (property == null)
          throw new IllegalArgumentException("Null property.");
        if (this.properties.put(property.getName(), property) != null)
          throw new IllegalArgumentException("Duplicate property '"+
            property.getName()+"'.");
      }
    }

    private boolean add(Property property) {
      Property previousValue = properties.put(property.getName(), property);
      if (previousValue != null) {
        properties.put(previousValue.getName(), previousValue);
        return false;
      }
      return true;
    }

    private void add(Iterator<Property> properties) {
      if (properties == null)
        return;
      while (properties.hasNext()) {
        Property property = properties.next();
        if (property == null)
          throw new IllegalArgumentException("Null property.");
        if (this.properties.putIfAbsent(property.getName(), property) != null)
          throw new IllegalArgumentException("Duplicate property ('"+
            property.getName()+").");
      }
    }

    private void clear() {
      properties.clear();
    }

    public Property get(String name) {
      return properties.get(name);
    }

    public ItrSafe<Property> get() {
      return new ItrIterator<Property>(properties.values().iterator());
    }

    public int getNum() {
      return properties.size();
    }
  }

  /**
   * Combination of all variable properties (including properties of the
   * variables used for the definition - like tables, functions etc.)
   */
  @NotThreadSafe
  final public class VariableProperties {
    private final UserPropertiesHolder variableProperties;
    private final UserPropertiesHolder definitionProperties;
    private Factor factor; // definition of the variable, null until added
    private int decisionHierarchyScore;

    public final UserPropertiesHolder getVariableProperties() {
      return variableProperties;
    }

    public final UserPropertiesHolder getDefinitionProperties() {
      return definitionProperties;
    }

    public final Factor getFactor() {
      return factor;
    }

    final int getDecisionHierarchyScore() {
      return decisionHierarchyScore;
    }

    private VariableProperties(Iterator<Property> variableProperties) {
      this.variableProperties = new UserPropertiesHolder(variableProperties);
      this.definitionProperties = new UserPropertiesHolder();
      factor = null;
      decisionHierarchyScore = 0;
    }
  }
  
  /**
   * Holds all registered variables.
   * It is used for the reverse search Name &#8594; (mapped to) &#8594;
   * Variable.
   */
  private final HashMap<String, Variable> name2var;
}
