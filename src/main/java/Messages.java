import java.util.Vector;

/**
 * The event queue. send() queues, process() (once a frame, after the world update) hands each
 * event to its handler by class bits until the queue is empty, events sent meanwhile included.
 */
public final class Messages {
  private static Vector queue = new Vector();
  private static StageScreen screen;

  public static final void send(int raw, int source, int param, int extra) {
    queue.addElement(new Event(raw, source, param, extra));
  }

  /** The screen that receives class 0x02000000. */
  public static final void attach(StageScreen s) {
    screen = s;
  }

  public static final void process() {
    while (queue.size() > 0) {
      // First in, first out. Events that a handler sends join the end and are handled in this same
      // call.
      Event e = (Event) queue.elementAt(0);
      queue.removeElementAt(0);
      int t = e.raw;
      Cursor world = StageScreen.world;
      // Class bits are tested from the top down, so an event with several set reaches only the
      // first matching handler.
      if ((t & 0x80000000) != 0) {
        if (world != null)
          world.scene.mover.handleEvent(e);
      } else if ((t & 0x40000000) != 0) {
        if (world != null)
          world.scene.skills.handleEvent(e);
      } else if ((t & 0x34000000) != 0) {
        if (world == null)
          continue;
        // class 0x20000000 flag 8 toggles a switch or barrier; the rest are triggers
        if (e.getType() == 0x20000000 && e.getFlags() == 8)
          world.scene.updater.handleEvent(e);
        else
          EventRouter.dispatch(e);
      } else if ((t & 0x02000000) != 0) {
        if (screen != null)
          screen.handleEvent(e);
      } else if ((t & 0x01000000) != 0) {
        if (world != null)
          world.level.handleMessage(e);
      }
    }
  }
}
