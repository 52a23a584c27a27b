import javax.microedition.lcdui.Graphics;

/**
 * Left and right soft-key labels slide in and out. render returns the key to act on once a
 * slide-out has finished, otherwise -1.
 */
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

  public SoftKeyBar(TextFont paramTextFont)
  {
    this.textFont = paramTextFont;
    this.keyIcons = new SpriteSheet[2];
    this.keyIcons[0] = SpriteSheet.loadSheet("/softkey.bin", 0, null);
    this.keyIcons[1] = SpriteSheet.loadSheet("/softkey.bin", 1, null);
  }

  public final int render(Graphics paramGraphics, int paramInt)
  {
    int i = GameCanvas.screenHeight - this.keyIcons[0].height;
    int j = 0;
    int k = 0;
    int m = -1;
    if (this.leftLabel != null)
      j = this.textFont.measureWidth(this.leftLabel);
    if (this.rightLabel != null)
      k = this.textFont.measureWidth(this.rightLabel);
    // Both keys share one width: the wider label plus 16 pixels.
    int keyWidth = Math.max(j, k) + 16;
    if (this.animate)
    {
      // pressTime >> 14 is the sine angle. It is clamped at 4194304 = 256 << 14, so the angle
      // stops at 256 and the pending key is cleared once the bar is fully shown.
      this.pressTime += (paramInt << 8);
      if (this.pressTime >> 14 > 256)
      {
        this.pressTime = 4194304;
        this.pendingKey = -1;
      }
    }
    else
    {
      // Counting back stops at 0. From then on, pendingKey is returned on every frame while it
      // stays non-negative.
      this.pressTime -= (paramInt << 8);
      if (this.pressTime < 0)
      {
        this.pressTime = 0;
        if (this.pendingKey >= 0)
          m = this.pendingKey;
      }
    }
    int n = BowlingGame.sine(this.pressTime >> 14);
    // Offset subtracted from the left key's x and added to the right key's x, so both slide
    // off-screen as sine falls.
    n = 100 - n;
    if (this.leftLabel != null)
    {
      int i1 = keyWidth - this.keyIcons[0].width - n;
      this.keyIcons[0].drawFrame(paramGraphics, 0, i1, i);
      // When highlighted, bit 1 is tested as well, and wasHeld maps it to 32 anyway, so the left
      // label switches to the shadow layer while its key is held.
      this.textFont.drawTextStyled(paramGraphics, this.leftLabel, (keyWidth - j >> 1) - 4 - n, i + 2, GameCanvas.wasHeld(0x20 | (this.highlighted ? 1 : 0)));
    }
    if (this.rightLabel != null)
    {
      int i1 = GameCanvas.screenWidth - keyWidth + n;
      this.keyIcons[1].drawFrame(paramGraphics, 0, i1, i);
      this.textFont.drawTextStyled(paramGraphics, this.rightLabel, i1 + (keyWidth - k >> 1) + 4, i + 2, GameCanvas.wasHeld(64));
    }
    return m;
  }

  public final void setLabels(String paramString1, String paramString2)
  {
    this.leftLabel = paramString1;
    this.rightLabel = paramString2;
  }

  public final void setHighlighted(boolean paramBoolean)
  {
    this.highlighted = paramBoolean;
  }

  public final void setAnimate(boolean paramBoolean, int paramInt)
  {
    this.animate = paramBoolean;
    this.pendingKey = paramInt;
  }
}
