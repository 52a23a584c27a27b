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
   * Letter-spacing pairs: index spacing is for the base font and spacing + 1 for the outline font.
   * spacing stays 0 here, so only the first pair is used.
   */
  private static final int[] baseOffsets = new int[] { -2, -5, -1, -3, 0, -2, 0, -2 };

  public TextFont(int style)
  {
    String baseSheet = "/font.bin";
    String outlineSheet = "/font_outline.bin";
    char[] glyphs = null;
    char[] altFrom = null;
    char[] altTo = null;
    char[] altIndex = null;
    int spacing = 0;
    int outlineTweaks = 0;
    int shadowTweaks = 0;
    switch (style)
    {
    case 0:
      glyphs = BowlingGame.texts[0].toCharArray();
      altFrom = new char[0];
      altTo = new char[0];
      altIndex = new char[0];
      if (style == 0)
      {
        // A shadow font is built only when shadowTweaks ends up non-zero.
        outlineTweaks |= 8192;
        shadowTweaks |= 128;
      }
      break;
    }
    this.baseFont = new BitmapFont(SpriteSheet.loadSheet(baseSheet, 0, null), glyphs, 4);
    this.outlineFont = new BitmapFont(SpriteSheet.loadSheet(outlineSheet, outlineTweaks, null), glyphs, 4);
    this.baseFont.letterSpacing = baseOffsets[spacing];
    this.outlineFont.letterSpacing = baseOffsets[(spacing + 1)];
    if (shadowTweaks != 0)
    {
      this.shadowFont = new BitmapFont(SpriteSheet.loadSheet(outlineSheet, shadowTweaks, null), glyphs, 4, altFrom, altTo, altIndex);
      this.shadowFont.letterSpacing = this.outlineFont.letterSpacing;
    }
    // Line height follows the outline layer's cell height, not the base font's.
    this.lineHeight = this.outlineFont.cellHeight;
  }

  public final int measureWidth(String text)
  {
    // Width comes from the outline layer, the same width drawTextStyled returns.
    return this.outlineFont.drawText(null, text, 0, 0);
  }

  public final void drawCentered(Graphics g, String text, int y)
  {
    // Centers the text, e.g. screen 240 and text 100 gives x = 70. With the lane up, x shifts left by
    // half the gap between screen and lane viewport width, e.g. 176 gives 70 - 32 = 38.
    int x = GameCanvas.screenWidth - this.outlineFont.drawText(null, text, 0, 0) >> 1;
    if (BowlingGame.getInstance().bowlingScreen != null)
    {
      x -= (GameCanvas.screenWidth - BowlingScreen.screenWidth >> 1);
    }
    drawTextStyled(g, text, x, y, false);
  }

  public final int drawTextStyled(Graphics g, String text, int x, int y, boolean shadow)
  {
    // The outline or shadow layer must be drawn first so the base glyphs land on top. The returned
    // width is that layer's width.
    BitmapFont under = shadow ? this.shadowFont : this.outlineFont;
    int width = under.drawText(g, text, x, y);
    this.baseFont.drawText(g, text, x, y);
    return width;
  }

  public final int drawText(Graphics g, String text, int x, int y)
  {
    return drawTextStyled(g, text, x, y, false);
  }
}
