import java.util.Vector;

/**
 * The open and closed sets of a PathFinder search. add() stores a copy, because PathFinder
 * reuses its four pooled nodes; removeAt() moves a node to the closed set, where it stays alive
 * for the parent links that buildPath follows.
 */
public final class OpenList {
  private Vector open = new Vector();
  private Vector closed = new Vector();

  public final void clear() {
    open.removeAllElements();
    closed.removeAllElements();
  }

  public final void add(PathNode n) {
    PathNode c = new PathNode();
    c.x = n.x;
    c.y = n.y;
    c.cost = n.cost;
    c.priority = n.priority;
    // Only the node is copied. parent keeps the same reference, so buildPath's chain stays intact.
    c.parent = n.parent;
    open.addElement(c);
  }

  public final boolean hasNodes() {
    return open.size() > 0;
  }

  /** Index of the open node with the lowest priority (the first one on a tie). */
  public final int cheapestIndex() {
    // On an empty open set this returns 0, and get(0) then gives null.
    int best = 0;
    for (int i = 1; i < open.size(); i++)
      if (get(i).priority < get(best).priority)
        best = i;
    return best;
  }

  /** Open node k, or null past the end. */
  public final PathNode get(int k) {
    return k >= 0 && k < open.size() ? (PathNode) open.elementAt(k) : null;
  }

  public final void removeAt(int k) {
    // Unlike get, an out-of-range k throws here.
    closed.addElement(open.elementAt(k));
    open.removeElementAt(k);
  }

  /** The node on n's tile in the open set (inOpen true) or the closed set, else null. */
  public final PathNode lookup(PathNode n, boolean inOpen) {
    // Linear scan by tile. If two nodes share a tile, only the first one found is returned.
    Vector v = inOpen ? open : closed;
    for (int i = 0; i < v.size(); i++) {
      PathNode p = (PathNode) v.elementAt(i);
      if (p.x == n.x && p.y == n.y)
        return p;
    }
    return null;
  }
}
