import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Singleton that caches one MIDI player per name and plays one at a time. A switch stops the
 * current player, and playerUpdate then starts the next.
 */
public class MidiPlayer
  implements PlayerListener, Runnable
{
  private Player activePlayer = null;

  private Player pending = null;

  public Player loopPlayer = null;

  private int loopCount;

  private Player startPlayer;

  private Player[] players = new Player[0];
  private String[] names = new String[0];
  private volatile Thread worker = null;

  private boolean loadPending = false;

  private InputStream pendingStream = null;

  private Player loaded = null;

  public static boolean soundEnabled = true;

  /**
   * Grows both parallel arrays by one so that index i keeps linking a name to its player.
   */
  private void register(String name, Player player)
  {
    int count = this.players.length;
    Player[] grownPlayers = new Player[count + 1];
    String[] grownNames = new String[count + 1];
    System.arraycopy(this.players, 0, grownPlayers, 0, count);
    System.arraycopy(this.names, 0, grownNames, 0, count);
    this.players = grownPlayers;
    this.names = grownNames;
    this.players[count] = player;
    this.names[count] = name;
  }

  private Player findPlayer(String name)
  {
    for (int i = 0; i < this.names.length; i++)
      if (name.compareTo(this.names[i]) == 0)
        return this.players[i];
    return null;
  }

  private static MidiPlayer instance = null;

  public static final MidiPlayer getInstance()
  {
    if (instance == null)
      instance = new MidiPlayer();
    return instance;
  }

  /**
   * Loads name + ".mid" once and caches it. Returns null if creation fails, and a failed name is
   * not cached.
   */
  public final synchronized Object getPlayer(String name)
  {
    try
    {
      Player player = findPlayer(name);
      if (player == null)
      {
        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(name).append(".mid").toString());
        player = Manager.createPlayer(stream, "audio/midi");
        player.addPlayerListener(this);
        register(name, player);
      }
      return player;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public final synchronized void play(Object player, int loopCount)
  {
    try
    {
      if (soundEnabled)
      {
        // With nothing playing, run starts the player on its own thread. A loop count of 0 or less
        // marks it to restart at end of media. A request made before that thread has started the
        // last one takes its place, so only one player starts.
        if (this.activePlayer == null)
        {
          this.pending = null;
          if (loopCount <= 0)
            this.loopPlayer = (Player)player;
          if (this.startPlayer == null)
            new Thread(this).start();
          this.startPlayer = (Player)player;
        }
        else
        {
          // With something playing, the request is kept and the current player is stopped. The
          // "stopped" event then plays the request.
          this.pending = (Player)player;
          this.loopCount = loopCount;
          stopPlayer();
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  public static final void setEnabled(boolean enabled)
  {
    soundEnabled = enabled;
  }

  /**
   * loopPlayer is cleared only if stop succeeded, so a stopped track is not restarted by its end
   * event.
   */
  public final void stopPlayer()
  {
    if (this.activePlayer != null)
    {
      try
      {
        this.activePlayer.stop();
        this.loopPlayer = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // Reference comparison works because the listener constants and these literals are interned
    // string constants.
    if ((event == "closed") || (event == "endOfMedia") || (event == "stopped") || (event == "error"))
    {
      this.activePlayer = null;
      // A pending request takes precedence over looping. play clears pending because activePlayer
      // was just set to null.
      if ((this.loopPlayer != null) && (event == "endOfMedia") && (this.pending == null))
        play(this.loopPlayer, 0);
      else if (this.pending != null)
        play(this.pending, this.loopCount);
    }
  }

  /**
   * When loadPending is set, this only builds a player from pendingStream into loaded. Otherwise
   * it starts startPlayer, which becomes active only after start returns. It holds the lock that
   * play takes, so a request waits until the start is over and then stops the new player.
   */
  public final synchronized void run()
  {
    try
    {
      if (this.loadPending)
      {
        try
        {
          Player player = Manager.createPlayer(this.pendingStream, "audio/midi");
          player.addPlayerListener(this);
          this.loaded = player;
        }
        catch (Exception e)
        {
          e.printStackTrace();
          this.loaded = null;
        }
        this.loadPending = false;
        return;
      }
      this.startPlayer.start();
      this.activePlayer = this.startPlayer;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.startPlayer = null;
  }
  
  private MidiPlayer()
  {
  }
}
