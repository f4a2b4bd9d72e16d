package oracle.spatial.network;

/**
 * A pruning rule that analyses ask before they step over a link. Classes named by users need a
 * public constructor without arguments.
 */
public interface NetworkConstraint
{
  /**
   * False makes the analysis skip the next link of the given state.
   */
  public boolean isSatisfied(AnalysisInfo info);

  /**
   * True makes the analysis fill the path link and node vectors of the state it hands in.
   */
  public boolean requiresPathLinks();
}
