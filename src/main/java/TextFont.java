import javax.microedition.lcdui.Graphics;

/**
 * Text is drawn in two layers sharing one character set: an outline or shadow layer underneath,
 * then the base font on top.
 */
public final class TextFont
{
  public BitmapFont baseFont;
  public BitmapFont shadowFont;
  public BitmapFont outlineFont;
  public int lineHeight;

  /**
   * Letter-spacing pairs: index i is for the base font and i + 1 for the outline font. i stays 0
   * here, so only the first pair is used.
   */
  private static final int[] baseOffsets = new int[] { -2, -5, -1, -3, 0, -2, 0, -2 };

  public TextFont(int paramInt)
  {
    String str1 = "/font.bin";
    String str2 = "/font_outline.bin";
    char[] arrayOfChar1 = null;
    char[] arrayOfChar2 = null;
    char[] arrayOfChar3 = null;
    char[] arrayOfChar4 = null;
    int i = 0;
    int j = 0;
    int k = 0;
    switch (paramInt)
    {
    case 0:
      arrayOfChar1 = BowlingGame.texts[0].toCharArray();
      arrayOfChar2 = new char[0];
      arrayOfChar3 = new char[0];
      arrayOfChar4 = new char[0];
      if (paramInt == 0)
      {
        // j and k are load flags for the outline and shadow sheets. A shadow font is built only
        // when k ends up non-zero.
        j |= 8192;
        k |= 128;
      }
      break;
    }
    this.baseFont = new BitmapFont(SpriteSheet.loadSheet(str1, 0, null), arrayOfChar1, 4);
    this.outlineFont = new BitmapFont(SpriteSheet.loadSheet(str2, j, null), arrayOfChar1, 4);
    this.baseFont.letterSpacing = baseOffsets[i];
    this.outlineFont.letterSpacing = baseOffsets[(i + 1)];
    if (k != 0)
    {
      this.shadowFont = new BitmapFont(SpriteSheet.loadSheet(str2, k, null), arrayOfChar1, 4, arrayOfChar2, arrayOfChar3, arrayOfChar4);
      this.shadowFont.letterSpacing = this.outlineFont.letterSpacing;
    }
    // Line height follows the outline layer's cell height, not the base font's.
    this.lineHeight = this.outlineFont.cellHeight;
  }

  public final int measureWidth(String paramString)
  {
    // Width comes from the outline layer, the same width drawTextStyled returns.
    return this.outlineFont.drawText(null, paramString, 0, 0);
  }

  public final void drawCentered(Graphics paramGraphics, String paramString, int paramInt)
  {
    // Centers the text, e.g. screen 240 and text 100 gives x = 70. With the lane up, x shifts left by
    // half the gap between screen and lane viewport width, e.g. 176 gives 70 - 32 = 38.
    int i = GameCanvas.screenWidth - this.outlineFont.drawText(null, paramString, 0, 0) >> 1;
    if (BowlingGame.getInstance().bowlingScreen != null)
    {
      int j = GameCanvas.screenWidth;
      i -= (j - BowlingScreen.screenWidth >> 1);
    }
    drawTextStyled(paramGraphics, paramString, i, paramInt, false);
  }

  public final int drawTextStyled(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    // The outline or shadow layer must be drawn first so the base glyphs land on top. The returned
    // width is that layer's width.
    BitmapFont localBitmapFont = paramBoolean ? this.shadowFont : this.outlineFont;
    int i = localBitmapFont.drawText(paramGraphics, paramString, paramInt1, paramInt2);
    this.baseFont.drawText(paramGraphics, paramString, paramInt1, paramInt2);
    return i;
  }

  public final int drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2)
  {
    return drawTextStyled(paramGraphics, paramString, paramInt1, paramInt2, false);
  }
}
