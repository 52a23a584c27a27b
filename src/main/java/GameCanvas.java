/*
 * Runs input and the game loop on a full-screen canvas. The first paint reads the screen size,
 * builds BowlingGame(0) and starts a thread whose run repaints and services repaints until the
 * thread field no longer names it. Each paint turns the key bits kept by keyPressed and
 * keyReleased into per-frame edge masks. It then measures elapsed time as a 14-bit fixed-point dt
 * and passes it to updateFrame. That call's result keeps the game, rebuilds it with a new id, or
 * with -1 ends the loop and the app. The static fixed-point helpers are used by the rest of the
 * program.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
  public BowlingGame game;

  private volatile Thread thread = null;

  public static int screenWidth = 0;
  public static int screenHeight = 0;

  private long lastTime = 0L;

  private int nextGame = 0;

  public static int keysHeld = 0;
  public static int justPressed = 0;
  public static int keysPrev = 0;
  public static int justReleased = 0;

  public static int threadPriority = 10;
  
  public GameCanvas()
  {
  }

  /**
   * Digit, star and pound keys each set one bit from 128 up to 262144. The second switch then adds
   * a game-action bit from 1 to 16.
   */
  private int keyMask(int keyCode)
  {
    int mask = 0;
    switch (keyCode)
    {
    case Canvas.KEY_POUND:
      mask |= 256;
      break;
    case Canvas.KEY_STAR:
      mask |= 128;
      break;
    case Canvas.KEY_NUM0:
      mask |= 512;
      break;
    case Canvas.KEY_NUM1:
      mask |= 1024;
      break;
    case Canvas.KEY_NUM2:
      mask |= 2048;
      break;
    case Canvas.KEY_NUM3:
      mask |= 4096;
      break;
    case Canvas.KEY_NUM4:
      mask |= 8192;
      break;
    case Canvas.KEY_NUM5:
      mask |= 16384;
      break;
    case Canvas.KEY_NUM6:
      mask |= 32768;
      break;
    case Canvas.KEY_NUM7:
      mask |= 65536;
      break;
    case Canvas.KEY_NUM8:
      mask |= 131072;
      break;
    case Canvas.KEY_NUM9:
      mask |= 262144;
      break;
    // Key codes -6 and -7 return at once with bits 32 and 64 and never reach the game-action
    // lookup.
    case -6:
      return mask | 32;
    case -7:
      return mask | 64;
    }
    // Digit keys also get here after their break, so a digit the device maps to an action carries
    // both bits, e.g. 5 mapped to FIRE gives 16384 | 1.
    switch (getGameAction(keyCode))
    {
    case Canvas.LEFT:
      mask |= 2;
      break;
    case Canvas.RIGHT:
      mask |= 4;
      break;
    case Canvas.FIRE:
      mask |= 1;
      break;
    case Canvas.UP:
      mask |= 8;
      break;
    case Canvas.DOWN:
      mask |= 16;
    }
    return mask;
  }

  protected final void hideNotify()
  {
    GameMIDlet.paused = true;
  }

  protected final void keyPressed(int keyCode)
  {
    lastKeyLog = "keycode = " + keyCode;
    // Runs on the event thread while paint samples keysHeld once per frame, so a press and release
    // that both fall between two paints never show up as an edge.
    keysHeld |= keyMask(keyCode);
    if (this.game != null)
      this.game.keyPressed(keyCode);
  }

  public static String lastKeyLog = "";

  protected final void keyReleased(int keyCode)
  {
    // Releasing a key clears every bit in its mask, even when another key still held shares one of
    // those bits.
    keysHeld &= ~keyMask(keyCode);
    if (this.game != null)
      this.game.keyReleased(keyCode);
  }
  
  public static final boolean wasHeld(int mask)
  {
    // Asking about bit 1 also matches bit 32, so wasHeld(1) is true when only the key giving 32
    // was down; isJustPressed and isJustReleased do the same.
    if ((mask & 0x1) != 0)
      mask |= 32;
    return (keysPrev & mask) != 0;
  }

  public static final boolean isJustPressed(int mask)
  {
    if ((mask & 0x1) != 0)
      mask |= 32;
    return (justPressed & mask) != 0;
  }

  public static final boolean isJustReleased(int mask)
  {
    if ((mask & 0x1) != 0)
      mask |= 32;
    return (justReleased & mask) != 0;
  }

  // Fixed-point values with 14 fractional bits.
  public static final int fixedMultiply(int a, int b)
  {
    // Product of two 14-bit values, widened to long before the shift, e.g. 8192 × 8192 (0.5 × 0.5)
    // gives 4096 (0.25).
    if ((a == 0) || (b == 0))
      return 0;
    return (int)((long)a * b >> 14);
  }

  public static final int fixedDivide(int a, int b)
  {
    if (a == 0)
      return 0;
    // Division by zero gives Integer.MAX_VALUE carrying the sign of a instead of throwing.
    if (b == 0)
      return Integer.MAX_VALUE * (a < 0 ? -1 : 1);
    // a is shifted before dividing so the quotient keeps 14 fractional bits, e.g. 8192 / 32768
    // gives 4096.
    return (int)(((long)a << 14) / b);
  }

  protected final void paint(Graphics g)
  {
    // The game, the size and the loop thread are set up on the first paint, when the canvas
    // reports its dimensions.
    if ((screenWidth == 0) || (screenHeight == 0))
    {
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
      // Edges compare this paint with the last, e.g. held 0b101 after 0b001 gives justPressed
      // 0b100 and justReleased 0.
      justPressed = keysHeld & (keysHeld ^ keysPrev);
      justReleased = keysPrev & (keysPrev ^ keysHeld);
      keysPrev = keysHeld;
      long now;
      // A positive result from the previous updateFrame asks for a new game. The old game and both
      // singletons are dropped first, so the garbage collection in startMeasure can reclaim them
      // before the new one is built.
      if (this.nextGame > 0)
      {
        System.out.println("(mNextGame > 0)");
        BowlingScreen.instance = null;
        BowlingGame.instance = null;
        this.game = null;
        GameMIDlet.startMeasure();
        try
        {
          this.game = new BowlingGame(this.nextGame);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, 300, 300);
          g.setColor(0);
          g.drawString(e.toString(), 5, 20, 0);
        }	
        GameMIDlet.reportMemory("new Game");
        now = System.currentTimeMillis();
        // Backdating by 1 ms makes the first dt after loading 16 instead of the whole loading
        // time.
        this.lastTime = (now - 1L);
      }
      else
      {
        now = System.currentTimeMillis();
      }
      // Milliseconds become 14-bit fixed-point seconds, e.g. 50 ms gives 819. The cap of 1638
      // (about 0.1 s) keeps a stall from producing one huge step.
      int dt = (int)((now - this.lastTime << 14) / 1000);
      try
      {
        this.nextGame = this.game.updateFrame(g, dt < 1638 ? dt : 1638);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 300, 300);
        g.setColor(0);
        g.drawString(e.toString(), 5, 20, 0);
      }
      this.lastTime = now;
      // Clearing the thread field ends the run loop, which then calls GameMIDlet.exit.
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
    Thread current = Thread.currentThread();
    try
    {
      // The loop compares against the field, so setting it to null from paint stops this thread.
      while (current == this.thread)
      {
        repaint();
        serviceRepaints();
        Thread.yield();
        // The 1 ms sleep after yielding lets other threads, including key events, run between
        // frames.
        Thread.sleep(1L);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    GameMIDlet.exit();
  }
}
