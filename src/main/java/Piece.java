/**
 * An item or weapon definition (Catalog.pieces). Times are in frames (20 per second).
 */
public final class Piece {
  public int kind;
  public int projectileType;
  public int range;
  public int damage;
  public int duration;
  /**
   * In frames at 20 per second: a reloadTime of 40 is two seconds.
   */
  public int reloadTime;

  public Piece(int kind, int projectileType, int range, int damage, int duration, int reloadTime) {
    this.kind = kind;
    this.projectileType = projectileType;
    this.range = range;
    this.damage = damage;
    this.duration = duration;
    this.reloadTime = reloadTime;
  }
}
