import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp makes the full-screen canvas and the StageScreen
 * and runs the frame loop (update, then paint, which flushes and sleeps). Pausing stops the ticks
 * (onPause), resuming calls onResume and ticks again. Keys reach the screen as numbers 1..20.
 */
public class PlatformMIDlet extends MIDlet implements Runnable {

  public static PlatformMIDlet instance;
  /** The screen, null until the first startApp. */
  public static StageScreen screen;

  private volatile boolean running;
  private volatile boolean paused;

  public PlatformMIDlet() {
    // Static so the canvas can reach pause and resume from its visibility callbacks.
    instance = this;
  }

  protected void startApp() {
    // startApp also runs after every pause. Only the first call builds the canvas, screen and
    // thread.
    if (screen == null) {
      Surface canvas = new Surface();
      canvas.setFullScreenMode(true);
      Device.canvas = canvas;
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
      screen = new StageScreen();
      screen.onEnter();
      // Set before the thread starts, or run() would see false and end at once.
      running = true;
      new Thread(this).start();
    } else {
      resume();
    }
  }

  protected void pauseApp() {
    pause();
  }

  protected void destroyApp(boolean unconditional) {
    shutdown();
  }

  public void run() {
    while (running) {
      if (paused) {
        // While paused the loop polls every 50 ms instead of spinning.
        sleep(50);
        continue;
      }
      try {
        screen.update();
        screen.paint();
      } catch (Exception e) {
        e.printStackTrace();
        sleep(50);
      }
    }
  }

  private static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  final void pause() {
    // pauseApp and hideNotify can both arrive. Only the first of them pauses a game that is
    // running.
    if (screen == null || paused || !running)
      return;
    // Set before onPause, so the loop starts no new frame while onPause runs.
    paused = true;
    screen.onPause();
  }

  final void resume() {
    if (!paused || !running)
      return;
    // onResume runs while paused is still true, so no frame ticks before it returns.
    screen.onResume();
    paused = false;
  }

  /** Stops the loop and lets the screen save (onExit), once. */
  final void shutdown() {
    if (!running)
      return;
    // Cleared before onExit, so a second call returns early, and the loop ends after its current
    // frame.
    running = false;
    if (screen != null)
      screen.onExit();
  }

  /** The canvas: shows Device's back buffer and passes keys, visibility and size changes on. */
  static final class Surface extends javax.microedition.lcdui.Canvas {

    protected void paint(javax.microedition.lcdui.Graphics g) {
      if (Device.buffer != null)
        g.drawImage(Device.buffer, 0, 0, 20);
    }

    /**
     * Digits 0..9 -> 1..10, * 11, # 12, clear 13, left soft 14, right soft 15, select 16,
     * up 17, down 18, left 19, right 20; other codes by game action; 0 = none.
     */
    int keyNumber(int code) {
      // Codes 48..57 are the characters '0'..'9': '0' gives 1, '9' gives 10.
      if (code >= 48 && code <= 57)
        return code - 47;
      switch (code) {
        case 42: return 11;
        case 35: return 12;
        case -8: return 13;
        case -6: return 14;
        case -7: return 15;
        case -5: return 16;
        case -1: return 17;
        case -2: return 18;
        case -3: return 19;
        case -4: return 20;
      }
      try {
        switch (getGameAction(code)) {
          case FIRE: return 16;
          case UP: return 17;
          case DOWN: return 18;
          case LEFT: return 19;
          case RIGHT: return 20;
        }
      } catch (Exception e) {
      }
      return 0;
    }

    protected void keyPressed(int code) {
      int n = keyNumber(code);
      if (n != 0 && screen != null)
        screen.onKeyDown(n);
    }

    protected void keyReleased(int code) {
      int n = keyNumber(code);
      if (n != 0 && screen != null)
        screen.onKeyUp(n);
    }

    protected void hideNotify() {
      instance.pause();
    }

    protected void showNotify() {
      instance.resume();
    }

    protected void sizeChanged(int w, int h) {
      // onEnter runs again on every size change, so it must cope with repeated calls.
      if (screen != null)
        screen.onEnter();
    }
  }
}
