import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the frame loop: a thread keeps forcing repaints, and paint advances the game by the elapsed
 * time.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
  public BowlingGame game;

  private volatile Thread thread = null;

  public static int screenWidth = 0;
  public static int screenHeight = 0;

  private long lastTime = 0L;

  private int nextGame = 0;

  /**
   * Key state as bit masks from keyMask. paint derives the press and release edges once per frame.
   */
  public static int keysHeld = 0;
  public static int justPressed = 0;
  public static int keysPrev = 0;
  public static int justReleased = 0;

  public static int threadPriority = 10;
  
  public GameCanvas()
  {
  }

  /**
   * Digits, * and # get their own bits. Soft keys -6 and -7 return 32 and 64 at once, skipping
   * getGameAction. Other keys add LEFT = 2, RIGHT = 4, FIRE = 1, UP = 8 or DOWN = 16.
   */
  private int keyMask(int paramInt)
  {
    int j = 0;
    switch (paramInt)
    {
    case 35:
      j |= 256;
      break;
    case 42:
      j |= 128;
      break;
    case 48:
      j |= 512;
      break;
    case 49:
      j |= 1024;
      break;
    case 50:
      j |= 2048;
      break;
    case 51:
      j |= 4096;
      break;
    case 52:
      j |= 8192;
      break;
    case 53:
      j |= 16384;
      break;
    case 54:
      j |= 32768;
      break;
    case 55:
      j |= 65536;
      break;
    case 56:
      j |= 131072;
      break;
    case 57:
      j |= 262144;
      break;
    case -6:
      return j | 32;
    case -7:
      return j | 64;
    }
    switch (getGameAction(paramInt))
    {
    case 2:
      j |= 2;
      break;
    case 5:
      j |= 4;
      break;
    case 8:
      j |= 1;
      break;
    case 1:
      j |= 8;
      break;
    case 6:
      j |= 16;
    }
    return j;
  }

  protected final void hideNotify()
  {
    GameMIDlet.paused = true;
  }

  protected final void keyPressed(int paramInt)
  {
    lastKeyLog = "keycode = " + paramInt;
    keysHeld |= keyMask(paramInt);
    if (this.game != null)
      this.game.keyPressed(paramInt);
  }

  public static String lastKeyLog = "";

  protected final void keyReleased(int paramInt)
  {
    // Clears only the released key's bits; other held keys stay set.
    keysHeld &= (keyMask(paramInt) ^ 0xFFFFFFFF);
    if (this.game != null)
      this.game.keyReleased(paramInt);
  }
  
  /**
   * Bit 1 (fire) also matches bit 32, so the left soft key counts as fire in all three queries.
   */
  public static final boolean wasHeld(int paramInt)
  {
    if ((paramInt & 0x1) != 0)
      paramInt |= 32;
    return (keysPrev & paramInt) != 0;
  }

  public static final boolean isJustPressed(int paramInt)
  {
    if ((paramInt & 0x1) != 0)
      paramInt |= 32;
    return (justPressed & paramInt) != 0;
  }

  public static final boolean isJustReleased(int paramInt)
  {
    if ((paramInt & 0x1) != 0)
      paramInt |= 32;
    return (justReleased & paramInt) != 0;
  }

  // Fixed-point values with 14 fractional bits.
  public static final int fixedMultiply(int paramInt1, int paramInt2)
  {
    if ((paramInt1 == 0) || (paramInt2 == 0))
      return 0;
    // The long product keeps the intermediate from overflowing int before the shift, e.g. 16384 *
    // 16384 >> 14 = 16384 (1.0 * 1.0).
    long l = (long)paramInt1 * paramInt2;
    return (int)(l >> 14);
  }

  public static final int fixedDivide(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0)
      return 0;
    // Division by zero saturates to ±Integer.MAX_VALUE with the numerator's sign instead of
    // throwing.
    if (paramInt2 == 0)
      return 2147483647 * (paramInt1 < 0 ? -1 : 1);
    // Example: fixedDivide(8192, 16384) = 8192, that is 0.5 / 1.0.
    long l = (long)paramInt1 << 14;
    return (int)(l / paramInt2);
  }

  protected final void paint(Graphics paramGraphics)
  {
    // The first paint builds the game, timer and frame thread, so setup happens only once the
    // canvas reports a size.
    if ((screenWidth == 0) || (screenHeight == 0))
    {
      screenWidth = 240;
      screenHeight = 320;
      screenWidth = getWidth();
      screenHeight = getHeight();
      if ((screenWidth <= 0) || (screenHeight <= 0))
      {
        screenWidth = getWidth();
        screenHeight = getHeight();
      }
      this.game = new BowlingGame(0);
      this.lastTime = System.currentTimeMillis();
      this.thread = new Thread(this);
      this.thread.start();
    }
    if (this.game != null)
    {
      // Edges are computed before keysPrev is overwritten. A press and release that both fall
      // between two frames produce no edge.
      justPressed = keysHeld & (keysHeld ^ keysPrev);
      justReleased = keysPrev & (keysPrev ^ keysHeld);
      keysPrev = keysHeld;
      long l;
      if (this.nextGame > 0)
      {
        System.out.println("(mNextGame > 0)");
        // The old singletons are dropped before the next game is built, so the old one can be
        // collected first.
        BowlingScreen.instance = null;
        BowlingGame.instance = null;
        this.game = null;
        GameMIDlet.startMeasure();
        try
        {
          this.game = new BowlingGame(this.nextGame);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
          paramGraphics.setColor(255, 255, 255);
          paramGraphics.fillRect(0, 0, 300, 300);
          paramGraphics.setColor(0);
          paramGraphics.drawString(localException.toString(), 5, 20, 0);
        }	
        GameMIDlet.reportMemory("new Game");
        l = System.currentTimeMillis();
        // Starting 1 ms back gives the first frame a small but non-zero step.
        this.lastTime = (l - 1L);
      }
      else
      {
        l = System.currentTimeMillis();
      }
      // Milliseconds become 14-bit fixed seconds, e.g. 50 ms gives 819. The cap of 1638 (about 0.1
      // s) keeps a stall from producing one huge step.
      int i = (int)((l - this.lastTime << 14) / 1000);
      try
      {
        this.nextGame = this.game.updateFrame(paramGraphics, i < 1638 ? i : 1638);
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
        paramGraphics.setColor(255, 255, 255);
        paramGraphics.fillRect(0, 0, 300, 300);
        paramGraphics.setColor(0);
        paramGraphics.drawString(localException1.toString(), 5, 20, 0);
      }
      this.lastTime = l;
      // -1 ends the program: clearing thread makes run leave its loop and exit the MIDlet.
      if (this.nextGame == -1)
      {
        System.out.println("nextgame == -1");
        this.game = null;
        this.thread = null;
      }
    }
  }

  public final void run()
  {
    Thread localThread = Thread.currentThread();
    try
    {
      // The loop continues only while this thread is still the registered one.
      while (localThread == this.thread)
      {
        repaint();
        serviceRepaints();
        Thread.yield();
        Thread.sleep(1L);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    GameMIDlet.exit();
  }
}
