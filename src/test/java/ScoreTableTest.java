/*
 * Checks that ScoreTable keeps ten names and scores in descending order. insert returns the index
 * the new entry takes and shifts the later entries down, losing the last one, and toBytes read
 * back through the byte-array constructor gives the same table with ranks 1 to 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreTableTest {
    private static ScoreTable table() {
        return new ScoreTable(new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"},
                new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 10});
    }

    @Test
    public void insertPutsTheScoreInItsPlaceBelowEqualScoresAndDropsTheLast() {
        ScoreTable table = table();
        assertEquals(2, table.insert("NEW", 85));
        assertArrayEquals(new String[] {"A", "B", "NEW", "C", "D", "E", "F", "G", "H", "I"}, table.names);
        assertArrayEquals(new int[] {100, 90, 85, 80, 70, 60, 50, 40, 30, 20}, table.scores);

        // After the first insert, 80 sits at index 3, so an equal score goes just below it, at 4.
        assertEquals(4, table.insert("TIE", 80));
        assertEquals("C", table.names[3]);
        assertEquals("TIE", table.names[4]);

        assertEquals(0, table.insert("TOP", 101));
        // By now index 8 holds 50 and index 9 holds 40, so 45 takes index 9 and the 40 is lost.
        assertEquals(9, table.insert("LAST", 45));
        assertEquals(50, table.scores[8]);
        assertEquals(45, table.scores[9]);
    }

    @Test
    public void bytesRoundTrip() {
        ScoreTable table = table();
        table.insert("NEW", 55);
        ScoreTable read = new ScoreTable(table.toBytes());
        assertArrayEquals(table.names, read.names);
        assertArrayEquals(table.scores, read.scores);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, read.ranks);
    }
}
