/**
 * Base class for update-able game things. Instances are chained into a
 * static linked list by {@link #register(GameObject)} and ticked via
 * {@link #updateAll()}.
 */
public abstract class GameObject {

  /**
   * Each object links to the one registered before it, so updateAll runs newest first.
   */
  private GameObject nextNode;

  /** Head of the global game-object list. */
  public static GameObject listHead;

    public void update() {
        onTick();
    }

  /** Hook called by {@link #update()}. */
    public void onTick() {
    }

    public void onCreate() {
    }

    public void onFlagChanged(int value) {
    }

    public void onValueChanged(int value) {
    }

  /** Sound hooks; a sound clip (Device.loadSound) overrides them. */
    public void play() {
    }

    public void stop() {
    }

    public void setLoopCount(int count) {
    }

    public void setVolume(int level) {
    }

    /**
     * Registration prepends in O(1); registering the same object twice creates a cycle.
     */
    public static final void register(GameObject obj)
    {
        obj.nextNode = listHead;
        listHead = obj;
    }

    public static final void updateAll()
    {
        for (GameObject obj = listHead; obj != null; obj = obj.nextNode)
            obj.update();
    }
}
