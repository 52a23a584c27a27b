import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The high-score table: ten names and scores, best first. ranks holds the number printed before
 * each name.
 */
public final class ScoreTable {
    public String[] names;
    public int[] scores;
    public int[] ranks;

    public ScoreTable(String[] names, int[] scores) {
        this.names = names;
        this.scores = scores;
        setRanks();
    }

    /**
     * Reads what toBytes wrote: ten entries, each a UTF name and an int score.
     */
    public ScoreTable(byte[] data) {
        names = new String[10];
        scores = new int[10];
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 10; i++) {
                names[i] = dis.readUTF();
                scores[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setRanks();
    }

    private void setRanks() {
        ranks = new int[names.length];
        for (int i = 0; i < ranks.length; i++) {
            ranks[i] = i + 1;
        }
    }

    /**
     * Puts score below every score that is at least as high, drops the last entry and returns the
     * new entry's index. The score must beat the last entry.
     */
    public final int insert(String name, int score) {
        int index = 0;
        while (scores[index] >= score) {
            index++;
        }
        for (int i = scores.length - 1; i > index; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[index] = name;
        scores[index] = score;
        return index;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < names.length; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }
            dos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return baos.toByteArray();
    }
}
