/**
 * Stand-in for the ad banner that the game shows while a level loads (an ad network
 * library, not part of this project). show() and hide() do nothing visible.
 */
public final class Banner {

  public static final Banner instance = new Banner();

  public void show() {
  }

  public void hide() {
  }
}
