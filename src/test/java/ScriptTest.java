/*
 * Tests the script VM against the shipped /gfgvm.app. level1 builds a level-1 world, loads the
 * scripts, attaches a StageScreen as the message target and sets play state. Message tests send,
 * then call Messages.process, then read StageScreen statics. The AppLauncher tests run functions
 * directly to check a once-only guard on a global, caching of function code, rejected files and
 * native calls, and signed modulo.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;

/** Script VM rules (ScriptRunner, AppLauncher) with the shipped /gfgvm.app and level 1. */
public class ScriptTest {

  /**
   * LevelData must load before the world. screenId and rng are set by hand because handlers read
   * them and no MIDlet runs.
   */
  private static void level1() throws IOException {
    LevelData.load();
    StageScreen.world = new Cursor();
    StageScreen.world.load(1);
    EventRouter.scripts.load("/gfgvm.app");
    Messages.attach(new StageScreen());
    StageScreen.screenId = 21;
    StageScreen.rng = new java.util.Random();
  }

  @Test
  public void exitTriggerRunsItsFunctionAndTheScreenClearsTheStage() throws Exception {
    level1();
    StageScreen.curRoom = StageScreen.curFloor = StageScreen.curSlot = StageScreen.bestRoom = StageScreen.bestSlot = 1;
    StageScreen.bestFloor = 3;
    // the exit's mask 0x10000007 lacks key 0x10: nothing runs
    Messages.send(0x10000010, 1, 7 << 16 | 17, 0);
    Messages.process();
    assertEquals(1, StageScreen.curFloor);
    // The same target and argument with key 1 now pass the exit's mask.
    Messages.send(0x10000001, 1, 7 << 16 | 17, 0);
    // send only queues the message, so nothing changes until process runs.
    assertEquals("queued, not handled yet", 21, StageScreen.screenId);
    // one process() also drains the 0x02000002 that function 1 sends meanwhile
    Messages.process();
    assertEquals(2, StageScreen.curFloor);
    assertEquals(3, StageScreen.screenId);
    // The level loaded next is read from LevelData.stages for the new position.
    assertEquals(LevelData.stages[0][1][0], StageScreen.levelId);
  }

  @Test
  public void lockFunctionSendsFocusAndOwnerIds() throws Exception {
    level1();
    ActorRegistry.find(1).state = 2;
    // interact (key 2) with the lock, unit 5, by the hero, unit 1: function 3 sends 0x02000004
    Messages.send(0x04000002, 5, 1, 0);
    Messages.process();
    // selectedUnitId gets the hero's id and selectedArg the lock's id.
    assertEquals(1, StageScreen.selectedUnitId);
    assertEquals(5, StageScreen.selectedArg);
    // a disabled hero gets no puzzle: mission failed instead
    assertEquals(16, StageScreen.screenId);
  }

  @Test
  public void pickupRunsOnceBySixteenBitCompareAndIsCached() throws Exception {
    AppLauncher vm = new AppLauncher();
    vm.load("/gfgvm.app");
    vm.reset();
    ActorRegistry.reset();
    vm.runFunction(7, false);
    // Exactly one global may be non-zero after the first run: the guard that function 7 sets to 1.
    int g = -1;
    for (int i = 0; i < vm.globals.length; i++)
      if (vm.globals[i] != 0) {
        assertEquals(-1, g);
        g = i;
      }
    assertEquals(1, vm.globals[g]);
    vm.globals[g] = 5;
    vm.runFunction(7, false);
    assertEquals("guard set: body skipped", 5, vm.globals[g]);
    // 0x10000 has its low 16 bits clear, so the guard compares as unset and the body runs again,
    // writing 1.
    vm.globals[g] = 0x10000;
    vm.runFunction(7, false);
    assertEquals("0x10000 compares as 0: body runs", 1, vm.globals[g]);
    // sp back at 0 shows the runs left the stack balanced.
    assertEquals(0, vm.sp);
    int[] code = vm.loadFunction(8);
    // A repeated load returns the same array, so code is cached by id, and another id gets a
    // different array.
    assertSame(code, vm.loadFunction(8));
    assertNotSame(code, vm.loadFunction(9));
  }

  @Test
  public void badFileAndBadNativeCallsThrow() {
    AppLauncher vm = new AppLauncher();
    vm.reset();
    try {
      vm.load("/levels");
      fail("not PAPP");
    } catch (IOException e) {
    }
    // Each pair is a native id and the stack pointer to use, and both combinations must raise
    // GameException.
    int[][] calls = {{2, 4}, {6, 0}};
    for (int[] c : calls)
      try {
        vm.sp = c[1];
        vm.popArgs(c[0], c[1], 0);
        fail("native " + c[0]);
      } catch (GameException e) {
      }
    vm.stack[0] = 0x1000003;
    try {
      vm.getParam(0);
      fail("string reference");
    } catch (GameException e) {
    }
  }

  @Test
  public void modTakesSignedValues() throws Exception {
    AppLauncher vm = new AppLauncher();
    vm.load("/gfgvm.app");
    vm.reset();
    // push -7 and 3, call native 1 (mod, 2 arguments, 1 result), store the result in global 0
    int[] code = {0xFFF9, 3, 17 << 24 | 1 << 16 | 2 << 8 | 1, 16 << 24, -1};
    // Writing into functionCode[0] and setting cachedIds[0] to 99 makes runFunction(99) use this
    // code without loading anything.
    System.arraycopy(code, 0, vm.functionCode[0], 0, code.length);
    vm.cachedIds[0] = 99;
    vm.runFunction(99, false);
    // 0xFFF9 is -7 in 16 bits, and -7 mod 3 keeps the dividend's sign, giving -1, stored as
    // 0xFFFF.
    assertEquals(0xFFFF, vm.globals[0]);
  }
}
