/**
 * Per-character lookup tables read in parallel. Entry i of names, offsets, advances, widths,
 * drawOffsets and stats all belong to the same one of six characters, and each stats row holds
 * five integers.
 */
public final class CharacterData
{
  public static final String[] names = { "Ace", "Fly", "Jack", "Parker", "Walker", "Dobbs" };

  public static final byte[] offsets = new byte[] { 0, 0, 0, 25, 35, 40 };

  public static final int[] advances = { 13, 12, 13, 13, 13, 13 };

  public static final int[] widths = { 15, 14, 15, 15, 15, 15 };

  public static final int[] drawOffsets = { -30, -30, -30, -30, -30, -48 };

  public static final int[][] stats = {
      { 22937, 0, 13107, 4, 18 },
      { 16384, 0, 16384, 5, 20 },
      { 22937, 0, 13107, 5, 16 },
      { 26214, 1638, 13107, 5, 12 },
      { 26214, -1638, 16384, 5, 25 },
      { 16384, -3276, 13107, 6, 24 } };
}
