/**
 * A* pathfinding implementation with a compact open-list.
 */
public final class PathFinder
{
  /** Reference to the tile map we're pathing through. */
  private TileMap map;
  /** Destination column we're pathing toward. */
  private int targetX;
  /** Destination row we're pathing toward. */
  private int targetY;
  /** A* open list for tracking candidate nodes. */
  private OpenList openList;
  /** Small buffer of nodes for neighbor expansion. */
  private PathNode[] nodePool;

  /**
   * Create a pathfinder that reads the map for blocking data.
   *
   * @param map the tile map to path across.
   */
    public PathFinder(TileMap map)
    {
        this.map = map;
        this.openList = new OpenList();

    // Four pooled nodes are enough, since a grid cell has at most four orthogonal neighbours.
    this.nodePool = new PathNode[4];
        for (int j = 0; j < 4; j++)
            this.nodePool[j] = new PathNode();
    }

  /**
   * Run A* from (startX, startY) to (endX, endY).
   *
   * @param startX     starting column.
   * @param startY     starting row.
   * @param endX       destination column.
   * @param endY       destination row.
   * @param blockMask  terrain flags that block movement.
   *
   * @return array of [x, y] path steps or null if no route exists.
   */
public final int[][] findPath(int startX, int startY, int endX, int endY, int blockMask)
{
  // The result stays null when the open list runs empty without reaching the goal.
  int[][] path = null;

  int cheapest = 0;
  PathNode current = null;
  PathNode neighbor = null;
  PathNode existing = null;

  this.targetX = endX;
  this.targetY = endY;

  this.openList.clear();
  this.openList.add(makeNode(startX, startY));

  while (this.openList.hasNodes())
  {
    cheapest = this.openList.cheapestIndex();

    current = this.openList.get(cheapest);
    if (current == null) {
      break;
    }
    this.openList.removeAt(cheapest);
    if ((current.x == endX) && (current.y == endY))
    {
      path = buildPath(current);
      break;
    }

    int m = addNeighbors(current) - 1;
    while (0 <= m)
    {
      neighbor = nodePool[m];
      // A neighbour is skipped when lookup with false finds it already handled; the goal cell is
      // accepted even if the mask blocks it.
      if ((this.openList.lookup(neighbor, false) == null) && (((neighbor.x == endX) && (neighbor.y == endY)) || ((blockMask & this.map.flagsAt(neighbor.x, neighbor.y)) == 0)))
      {
        // When the cell is already open, its cost, priority and parent are replaced only by a
        // strictly cheaper route.
        if ((existing = this.openList.lookup(neighbor, true)) != null)
        {
          if (neighbor.priority < existing.priority)
          {
            existing.priority = neighbor.priority;
            existing.cost = neighbor.cost;
            existing.parent = neighbor.parent;
          }
        }
        else {
          this.openList.add(neighbor);
        }
      }
      m += -1;
    }
  }

  return path;
}

  /**
   * Build the root node for A* in pool slot 0.
   *
   * @param x starting column.
   * @param y starting row.
   *
   * @return the initialized start node.
   */
  private PathNode makeNode(int x, int y)
  {
    this.nodePool[0].x = x;
    this.nodePool[0].y = y;
    this.nodePool[0].cost = 0;
    // The heuristic is Manhattan distance, which never overestimates for 4-way unit steps; for
    // example (0,0) to (3,4) gives 7.
    this.nodePool[0].priority = (Math.abs(x - this.targetX) + Math.abs(y - this.targetY));
    this.nodePool[0].parent = null;
    return this.nodePool[0];
  }

  /**
   * Fill nodePool[] with the in-bounds neighbors of {@code node}.
   * Each neighbor's priority is set to (cost + manhattan distance).
   *
   * @param node the node whose neighbors we need.
   *
   * @return number of neighbors placed in the pool.
   */
private int addNeighbors(PathNode node)
{
  int j = 0;
  if (0 < node.x)
  {
    this.nodePool[0].x = (node.x - 1);
    this.nodePool[0].y = node.y;
    this.nodePool[0].cost = (1 + node.cost);
    this.nodePool[0].priority = (this.nodePool[0].cost + Math.abs(this.nodePool[0].x - this.targetX) + Math.abs(this.nodePool[0].y - this.targetY));

    this.nodePool[0].parent = node;

    j++;
  }
  if (0 < node.y)
  {
    this.nodePool[j].x = node.x;
    this.nodePool[j].y = (node.y - 1);
    this.nodePool[j].cost = (1 + node.cost);
    this.nodePool[j].priority = (this.nodePool[j].cost + Math.abs(this.nodePool[j].x - this.targetX) + Math.abs(this.nodePool[j].y - this.targetY));

    this.nodePool[j].parent = node;

    j++;
  }
  if (node.x < this.map.width - 1)
  {
    this.nodePool[j].x = (node.x + 1);
    this.nodePool[j].y = node.y;
    this.nodePool[j].cost = (1 + node.cost);
    this.nodePool[j].priority = (this.nodePool[j].cost + Math.abs(this.nodePool[j].x - this.targetX) + Math.abs(this.nodePool[j].y - this.targetY));

    this.nodePool[j].parent = node;

    j++;
  }
  if (node.y < this.map.height - 1)
  {
    this.nodePool[j].x = node.x;
    this.nodePool[j].y = (node.y + 1);
    this.nodePool[j].cost = (1 + node.cost);
    this.nodePool[j].priority = (this.nodePool[j].cost + Math.abs(this.nodePool[j].x - this.targetX) + Math.abs(this.nodePool[j].y - this.targetY));

    this.nodePool[j].parent = node;

    j++;
  }
  // Returns the number of neighbours filled in, from 0 to 4.
  return j;
}

  /**
   * Unwind path by walking parent pointers from the goal.
   *
   * @param node the goal node.
   *
   * @return array of [x, y] steps from start to goal.
   */
  private int[][] buildPath(PathNode node)
  {
  // The path holds cost steps and leaves out the start; for example a goal at cost 3 gives three
  // entries, with the goal last.
  int[][] path = new int[node.cost][2];
  for (int i = node.cost - 1; 0 <= i; i += -1)
   {
    path[i][0] = node.x;
    path[i][1] = node.y;

    node = node.parent;
  }

  return path;
  }
}
