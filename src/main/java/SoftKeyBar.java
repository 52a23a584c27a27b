/*
 * Draws two soft-key labels on icons at the bottom corners and slides them in and out. While
 * animate is set, pressTime grows with dt until clamped. setAnimate(false, key) makes it shrink,
 * and once it reaches 0 render returns the stored key. Both buttons share the width of the wider
 * label.
 */
import javax.microedition.lcdui.Graphics;

public final class SoftKeyBar
{
  private int pressTime = 0;

  public boolean animate = true;

  public int pendingKey;

  private SpriteSheet[] keyIcons;

  private TextFont textFont;

  private String leftLabel;

  private String rightLabel;

  private boolean highlighted = true;

  public SoftKeyBar(TextFont textFont)
  {
    this.textFont = textFont;
    this.keyIcons = new SpriteSheet[2];
    this.keyIcons[0] = SpriteSheet.loadSheet("/softkey.bin", 0, null);
    this.keyIcons[1] = SpriteSheet.loadSheet("/softkey.bin", 1, null);
  }

  public final int render(Graphics g, int dt)
  {
    int y = GameCanvas.screenHeight - this.keyIcons[0].height;
    int leftWidth = 0;
    int rightWidth = 0;
    int key = -1;
    if (this.leftLabel != null)
      leftWidth = this.textFont.measureWidth(this.leftLabel);
    if (this.rightLabel != null)
      rightWidth = this.textFont.measureWidth(this.rightLabel);
    int keyWidth = Math.max(leftWidth, rightWidth) + 16;
    if (this.animate)
    {
      // dt is shifted up by 8, so 16384 of dt advances the phase pressTime >> 14 by 256. Past 256
      // the phase is clamped to exactly 256 << 14 and the pending key is dropped.
      this.pressTime += (dt << 8);
      if (this.pressTime >> 14 > 256)
      {
        this.pressTime = 4194304;
        this.pendingKey = -1;
      }
    }
    else
    {
      // After the phase reaches 0 it stays there, and the pending key is returned on every render
      // until setAnimate changes it.
      this.pressTime -= (dt << 8);
      if (this.pressTime < 0)
      {
        this.pressTime = 0;
        if (this.pendingKey >= 0)
          key = this.pendingKey;
      }
    }
    // slide moves the left key further left and the right key further right.
    int slide = 100 - BowlingGame.sine(this.pressTime >> 14);
    if (this.leftLabel != null)
    {
      int x = keyWidth - this.keyIcons[0].width - slide;
      this.keyIcons[0].drawFrame(g, 0, x, y);
      // With highlighted set, the left label also looks pressed while fire was held; wasHeld
      // matches bit 32 either way.
      this.textFont.drawTextStyled(g, this.leftLabel, (keyWidth - leftWidth >> 1) - 4 - slide, y + 2, GameCanvas.wasHeld(0x20 | (this.highlighted ? 1 : 0)));
    }
    if (this.rightLabel != null)
    {
      int x = GameCanvas.screenWidth - keyWidth + slide;
      this.keyIcons[1].drawFrame(g, 0, x, y);
      this.textFont.drawTextStyled(g, this.rightLabel, x + (keyWidth - rightWidth >> 1) + 4, y + 2, GameCanvas.wasHeld(64));
    }
    return key;
  }

  public final void setLabels(String left, String right)
  {
    this.leftLabel = left;
    this.rightLabel = right;
  }

  public final void setHighlighted(boolean highlighted)
  {
    this.highlighted = highlighted;
  }

  public final void setAnimate(boolean animate, int key)
  {
    this.animate = animate;
    this.pendingKey = key;
  }
}
