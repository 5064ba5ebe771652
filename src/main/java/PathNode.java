/**
 * One A* search node (PathFinder): a tile, the steps from the start (cost), cost plus the
 * distance estimate (priority), and the node it was reached from.
 */
public final class PathNode {
  public int x;
  public int y;
  public int cost;
  /**
   * cost plus the distance estimate. OpenList takes the lowest first.
   */
  public int priority;
  public PathNode parent;
}
