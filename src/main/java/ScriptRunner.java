import java.io.IOException;

/**
 * Stack-based bytecode interpreter for compiled app script files.
 *
 * @see GameException
 */
public class ScriptRunner {

  /** Path to the current script file. */
  public String appPath;
  /** Global variables. */
  public int[] globals;
  /** String constants loaded from file. */
  public String[] strings;
  /** Runtime stack. */
  public int[] stack;
  /** Stack pointer. */
  public int sp;
  /** Function code offsets in file. */
  public int[] functionOffsets;
  /** Cached compiled functions. */
  public int[][] functionCode;
  /** Which function is in each cache slot. */
  public int[] cachedIds;
  /** Next cache slot to use. */
  public int cacheSlot;
  /** Total number of functions. */
  public int functionCount;

  /**
   * Reads a parameter from the stack frame.
   *
   * <p>Parameters are stored at {@code stack[sp + index]}. Each
   * must hold a number (bits 24-31 must be zero); string
   * references carry a tag in those bits.</p>
   *
   * @param index parameter number (0-indexed from sp)
   * @return the parameter value (16-bit signed)
   * @throws GameException if parameter is not a valid number
   */
  public final short getParam(int index) throws GameException {
    // Values tagged in their top byte are string references and are rejected here.
    if ((stack[sp + index] & 0xff000000) != 0)
      throw new GameException("param" + index + " should be number");
    return (short)(stack[sp + index] & 0xffff);
  }

  /**
   * Allocates fresh globals and stack and clears the stack pointer.
   */
  public final void reset() {
    this.globals = new int[512];
    this.stack = new int[64];
    this.sp = 0;
  }

  /**
   * Opens a script file, checks its header and reads the function
   * offsets and string constants.
   *
   * @param path path to the .app file
   * @throws IOException if file cannot be read or format is invalid
   */
  public final void load(String path)
    throws IOException
  {
    DataReader reader = ResourceLoader.open(path);
    this.appPath = path;
    try {
      byte[] magic = new byte[4];
      reader.readFully(magic);

      // The four header bytes must be ASCII "PAPP".
      if ((magic[0] != 80) || (magic[1] != 65) || (magic[2] != 80) || (magic[3] != 80)) {
     reader.close();

        throw new IOException("Invalid app file format.");
      }

      int stringCount = reader.readInt();
      this.functionCount = reader.readInt();

      if (this.functionCount <= 0) {
        throw new IOException("Invalid code segment - no functions.");
      }

      // Size of the largest function; each cache slot leaves room for the -1 end marker.
      int maxFunctionSize = reader.readInt();

      // There are 115 fixed cache slots, each sized for the largest function plus the -1
      // terminator.
      this.functionCode = new int[115][];
      this.cachedIds = new int[115];
      this.cacheSlot = 0;

      for (int k = 0; k < 115; k++) {
        this.functionCode[k] = new int[maxFunctionSize + 1];
        this.cachedIds[k] = -1;
      }

      this.functionOffsets = new int[this.functionCount];
      for (int k = 0; k < this.functionCount; k++) {
        this.functionOffsets[k] = reader.readInt();
      }

      this.strings = new String[stringCount];
      for (int k = 0; k < stringCount; k++)
        this.strings[k] = reader.readUTF();
    }
    finally
    {
      reader.close();
    }
  }

  /**
   * Gets compiled bytecode for a function.
   *
   * <p>If the function is already in the cache, returns it
   * immediately. Otherwise loads from file, caches it, and
   * returns it.</p>
   *
   * @param id function index to load (0-based)
   * @return the compiled bytecode array, terminated with -1
   * @throws IOException if function cannot be loaded
   */
  public final int[] loadFunction(int id)
    throws IOException
  {
    try
    {
      // Exceptions thrown during the lookup are swallowed, and the function is then read from the
      // file.
      for (int k = 0; k < 115; k++)
        if (this.cachedIds[k] == id) {
          return this.functionCode[k];
        }
    } catch (Exception ignored) {
    }

    DataReader reader = ResourceLoader.open(this.appPath);
    try
    {
      reader.seek(this.functionOffsets[id]);
      int length = reader.readInt();

      int i;
      for (i = 0; i < length; i++) {
        // The slot to fill is chosen round robin, so whatever function was cached there before
        // gets evicted; arrays returned earlier can then change.
        this.functionCode[this.cacheSlot][i] = reader.readInt();
      }

      this.functionCode[this.cacheSlot][i] = -1;
      this.cachedIds[this.cacheSlot] = id;
      int[] code = this.functionCode[this.cacheSlot];

      this.cacheSlot += 1;
      if (this.cacheSlot >= 115) {
        this.cacheSlot = 0;
      }

      return code;
    }
    finally {
      reader.close();
    } }

  /**
   * Runs a script function by index. Loads bytecode
   * (cached), then interprets it until a return opcode or
   * the -1 end marker.
   */
  public final void runFunction(int id, boolean flag)
    throws GameException, IOException
  {
    execute(loadFunction(id), 0);
  }

  private void execute(int[] code, int pc)
    throws GameException
  {
    boolean running = true;
    while ((code[pc] != -1) && (running)) {
      int word;

      // The top byte holds the opcode, the lower bits its operand.
      switch ((word = code[(pc++)]) >> 24) {
      case 18:
        running = false;
        break;
      case 0:
        this.stack[(this.sp++)] = (word & 0xFFFF);

        break;
      case 1:
        // Bit 24 tags the value as a string index, so getParam rejects it.
        this.stack[(this.sp++)] = ((word & 0xFFFF) | 0x1000000);

        break;
      case 2:
        this.stack[(this.sp++)] = this.globals[(word & 0xFFFF)];

        break;
      case 16:
        this.globals[(word & 0xFFFF)] = this.stack[--this.sp];

        break;
      case 8:
        // Operands are compared and computed as signed 16-bit values, and results are stored
        // masked to 16 bits; for example -1 + 0 is stored as 0xFFFF.
        int a = (short)this.stack[(this.sp - 2)];
        int b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = (a == b ? 1 : 0);
        this.sp--;
        break;
      case 7:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = (a != b ? 1 : 0);
        this.sp--;
        break;
      case 15:
        this.sp--;
        break;
      case 9:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = ((a + b & 0xFFFF));
        this.sp--;
        break;
      case 10:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = ((a - b & 0xFFFF));
        this.sp--;
        break;
      case 11:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = ((a * b & 0xFFFF));
        this.sp--;
        break;
      case 12:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        // A zero divisor throws ArithmeticException.
        this.stack[(this.sp - 2)] = ((a / b & 0xFFFF));
        this.sp--;
        break;
      case 13:
        a = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 1)] = (-a & 0xFFFF);

        break;
      case 14:
        a = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 1)] = (a == 0 ? 1 : 0);

        break;
      case 3:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = (a < b ? 1 : 0);
        this.sp--;
        break;
      case 6:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = (a >= b ? 1 : 0);
        this.sp--;
        break;
      case 4:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = (a > b ? 1 : 0);
        this.sp--;
        break;
      case 5:
        a = (short)this.stack[(this.sp - 2)];
        b = (short)this.stack[(this.sp - 1)];
        this.stack[(this.sp - 2)] = (a <= b ? 1 : 0);
        this.sp--;
        break;
      case 20:
        // Jump offsets are signed 16 bits relative to the next instruction; 20 and 19 pop the
        // condition, while 23 and 22 leave it on the stack.
        if ((this.stack[(--this.sp)] & 0xFFFF) != 0) {
          pc += (short)(word & 0xFFFF);
        }
        break;
      case 19:
        if ((this.stack[(--this.sp)] & 0xFFFF) == 0) {
   pc += (short)(word & 0xFFFF);
        }
        break;
      case 23:
        if ((this.stack[(this.sp - 1)] & 0xFFFF) != 0) {
          pc += (short)(word & 0xFFFF);
        }
        break;
      case 21:
        pc += (short)(word & 0xFFFF);

        break;
      case 22:
        if ((this.stack[(this.sp - 1)] & 0xFFFF) == 0) {
          pc += (short)(word & 0xFFFF);
        }

        break;
      case 17:
        // A call word packs the native id in bits 16-23, the argument count in bits 8-15 and the
        // result count in bits 0-7; ids 0 and 1 are built in.
        int nativeId = (word & 0xFF0000) >> 16;
        int argCount = (word & 0xFF00) >> 8;
        int resultCount = word & 0xFF;
        switch (nativeId) {
        case 0:
          printParams(argCount, resultCount);
          break;
        case 1:
          doMod(argCount, resultCount);
          break;
        default:
          popArgs(nativeId, argCount, resultCount);
        }

        break;
      default:
       throw new GameException("Unknown opcode - 0x" + Integer.toHexString(word));
      }
    }
  }

  /**
   * Handles a native call; the base version only discards its arguments.
   *
   * @param id native call number
   * @param argCount number of arguments to discard
   * @param resultCount number of result slots requested
   */
  public void popArgs(int id, int argCount, int resultCount) throws GameException {  sp -= argCount;
  }

  /**
   * Pushes n zeros onto the stack.
   *
   * @param n number of zeros to push
   */
  public final void pushZeros(int n){ while (0 < n--) {   stack[(sp++)] = 0;
    }
  }

  /**
   * Pushes total - 1 zeros followed by a value onto the stack.
   *
   * @param total number of slots to push
   * @param val the value pushed last
   */
  public final void pushPadded(int total, int val)  {
      // Only the last of the total slots gets val, so if total is 0 or less nothing is pushed.
      if (0 < total) {
          while (1 < total--) {
              stack[(sp++)] = 0;
          }
          stack[(sp++)] = val;
      }
  }

  public final void release()
  {
    this.globals = null;
    this.strings = null;
    this.stack = null;
    this.functionOffsets = null;
    if (this.functionCode != null) {
      for (int i = 0; i < this.functionCode.length; i++) {
        this.functionCode[i] = null;
      }
      this.functionCode = null;
    }
    this.cachedIds = null;
  }

  private void printParams(int argCount, int resultCount)
  {
    this.sp -= argCount;
    String str = "";
    for (int i = 0; i < argCount; i++) {
      if ((this.stack[(this.sp + i)] & 0xFF000000) == 0)
        str = str + (short)(this.stack[(this.sp + i)] & 0xFFFF);
      else
        str = str + this.strings[(this.stack[(this.sp + i)] & 0xFFFF)];
    }
    System.out.println(str);
    pushZeros(resultCount);
  }

  private void doMod(int argCount, int resultCount)
    throws GameException
  {
    this.sp -= argCount;
    if (argCount < 2) {
      throw new GameException("Invalid param num for mod() - " + argCount);
    }
    // Like the arithmetic opcodes: signed 16-bit operands, the result masked to 16 bits; its sign
    // follows the dividend.
    pushPadded(resultCount, (short)this.stack[this.sp] % (short)this.stack[(this.sp + 1)] & 0xFFFF);
  }
}
