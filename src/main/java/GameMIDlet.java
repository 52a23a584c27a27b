/*
 * Entry point that shows a GameCanvas on the first startApp; later starts and pauses only raise
 * the paused flag. It also keeps static memory statistics. startMeasure records free memory after
 * a garbage collection. reportMemory prints the bytes used since then and percentages of the free
 * memory recorded at construction, in columns padded to eight characters, then starts a new
 * measurement.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet  extends MIDlet
{
  public static GameCanvas canvas;
  public static GameMIDlet instance;

  public static boolean paused = false;

  public static long startFree;
  public static long memDelta;
  public static String memLog;
  private boolean firstStart = true;

  public GameMIDlet()
  {
    System.gc();
    startFree = Runtime.getRuntime().freeMemory();
    instance = this;
  }

  public static final String padTo8(String text)
  {
    // Appends spaces until the length is a multiple of 8, e.g. 10 characters become 16; a length
    // of 0 or 8 is left as is.
    for (; text.length() % 8 != 0; text = new StringBuffer().append(text).append(" ").toString());
    return text;
  }

  public static final void exit()
  {
    instance.destroyApp(false);
  }

  public static final void reportMemory(String label)
  {
    System.gc();
    // memDelta held the free memory from startMeasure, so subtracting the current free memory
    // leaves the bytes taken since then.
    memDelta -= Runtime.getRuntime().freeMemory();
    memLog = padTo8(new StringBuffer().append(memLog).append(" AFTER ").append(Runtime.getRuntime().freeMemory()).toString());
    memLog = padTo8(new StringBuffer().append(memLog).append(" TOTAL FREE ").append(Runtime.getRuntime().freeMemory() * 100L / startFree).append("% ").toString());
    memLog = padTo8(new StringBuffer().append(memLog).append(" SIZE ").append(memDelta).toString());
    memLog = padTo8(new StringBuffer().append(memLog).append(memDelta * 100L / startFree).append("% ").toString());
    System.out.println(new StringBuffer().append(memLog).append(label).toString());
    startMeasure();
  }

  public static final void startMeasure()
  {
    memLog = "";
    System.gc();
    memDelta = Runtime.getRuntime().freeMemory();
    memLog = padTo8(new StringBuffer().append(memLog).append("BEFORE ").append(memDelta).toString());
  }  
  
  protected final void pauseApp()
  {
    paused = true;
  }

  protected final void destroyApp(boolean unconditional)
  {
    canvas = null;
    notifyDestroyed();
  }

  protected final void startApp()
  {
    // Only the first start creates and shows the canvas, so resuming keeps the running game.
    if (this.firstStart)
    {
      this.firstStart = false;
      canvas = new GameCanvas();
      Display.getDisplay(instance).setCurrent(canvas);
    }
    else
    {
      paused = true;
    }
  }
}
