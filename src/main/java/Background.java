import javax.microedition.lcdui.Graphics;

/**
 * The menu and lane backdrop: a checkerboard of color and color2 cells, with a sheet frame in
 * each color2 cell, drifting diagonally as time passes. The intro lets the pattern grow down over
 * plain color and the outro takes it back up. Times are 14-bit fixed seconds (16384 = 1 s), and
 * positions keep 14 fraction bits.
 */
public final class Background
{
  /**
   * Fill colour under the pattern; the state 4 fade of the menu takes it to black.
   */
  public int color;

  /**
   * True from slideTo, through its delay, until the slide has reached its end.
   */
  public boolean moving = false;

  private int color2;
  private SpriteSheet sheet;
  private int width;
  private int height;

  private int scroll = 0;

  /**
   * Shown part of the pattern's height: 0 before the intro, 16384 once it has finished.
   */
  private int shown = 16384;
  private boolean outro = false;

  private int slideTime = 0;
  private int slideDistance = 0;
  private boolean slideIn = false;

  public Background(String id, SpriteSheet sheet, int width, int height, int color, int color2)
  {
    this.sheet = sheet;
    this.width = width;
    this.height = height;
    this.color = color;
    this.color2 = color2;
  }

  /**
   * Hides the pattern until updateIntro shows it again.
   */
  public final void reset()
  {
    this.shown = 0;
    this.outro = false;
    this.scroll = 0;
  }

  /**
   * The pattern grows down for half a second; true once it covers the whole height.
   */
  public final boolean updateIntro(int dt)
  {
    this.shown += dt << 1;
    if (this.shown >= 16384)
      this.shown = 16384;
    return this.shown == 16384;
  }

  public final void updateOutro(int dt)
  {
    this.outro = true;
    this.shown -= dt << 1;
    if (this.shown < 0)
      this.shown = 0;
  }

  /**
   * Draws at (0, 0) in the caller's translation and within its clip. The pattern drifts 8 pixels
   * per second of dt. Returns true once the outro has finished.
   */
  public final boolean draw(Graphics g, int dt)
  {
    int cellWidth = this.sheet.width << 1;
    int cellHeight = this.sheet.height << 1;
    // The pattern repeats every two cells each way, so it wraps after cellWidth * cellHeight * 2
    // pixels with no jump.
    this.scroll += dt << 3;
    if (this.scroll >= cellWidth * cellHeight << 15)
      this.scroll -= cellWidth * cellHeight << 15;
    int s = this.scroll >> 14;
    g.setColor(this.color);
    g.fillRect(0, 0, this.width, this.height);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.clipRect(0, 0, this.width, this.height * this.shown >> 14);
    g.setColor(this.color2);
    for (int row = s / cellHeight; row * cellHeight - s < this.height; row++)
    {
      for (int column = s / cellWidth; column * cellWidth - s < this.width; column++)
      {
        if (((row + column) & 1) != 0)
        {
          int x = column * cellWidth - s;
          int y = row * cellHeight - s;
          g.fillRect(x, y, cellWidth, cellHeight);
          this.sheet.drawFrame(g, 0, x + (cellWidth >> 2), y + (cellHeight >> 2));
        }
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    return this.outro && this.shown == 0;
  }

  /**
   * After delay, slides in from distance to 0 when in is set, else out from 0 to distance. Each
   * slide takes a third of a second.
   */
  public final void slideTo(int delay, int distance, boolean in)
  {
    this.slideTime = -delay;
    this.slideDistance = distance;
    this.slideIn = in;
    this.moving = true;
  }

  /**
   * Advances the slide by dt and returns the x offset: exactly 0 or the distance at the end.
   */
  public final int getOffset(int dt)
  {
    if (this.moving)
    {
      this.slideTime += dt;
      if (this.slideTime * 3 >= 16384)
        this.moving = false;
    }
    int progress = this.slideTime * 3;
    if (progress < 0)
      progress = 0;
    if (progress > 16384)
      progress = 16384;
    int out = this.slideDistance * progress >> 14;
    return this.slideIn ? this.slideDistance - out : out;
  }
}
