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
  private void register(String paramString, Player paramPlayer)
  {
    int i = this.players.length;
    Player[] arrayOfPlayer = new Player[i + 1];
    String[] arrayOfString = new String[i + 1];
    System.arraycopy(this.players, 0, arrayOfPlayer, 0, i);
    System.arraycopy(this.names, 0, arrayOfString, 0, i);
    this.players = arrayOfPlayer;
    this.names = arrayOfString;
    this.players[i] = paramPlayer;
    this.names[i] = paramString;
  }

  private Player findPlayer(String paramString)
  {
    for (int i = 0; i < this.names.length; i++)
      if (paramString.compareTo(this.names[i]) == 0)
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
  public final synchronized Object getPlayer(String paramString)
  {
    try
    {
      Player localPlayer = findPlayer(paramString);
      if (localPlayer == null)
      {
        Runtime localRuntime = Runtime.getRuntime();
        Class localClass = localRuntime.getClass();
        InputStream localInputStream = localClass.getResourceAsStream(new StringBuffer().append(paramString).append(".mid").toString());
        localPlayer = Manager.createPlayer(localInputStream, "audio/midi");
        localPlayer.addPlayerListener(this);
        register(paramString, localPlayer);
      }
      return localPlayer;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return null;
  }

  public final synchronized void play(Object paramObject, int paramInt)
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
          if (paramInt <= 0)
            this.loopPlayer = ((Player)paramObject);
          if (this.startPlayer == null)
            new Thread(this).start();
          this.startPlayer = ((Player)paramObject);
        }
        else
        {
          // With something playing, the request is kept and the current player is stopped. The
          // "stopped" event then plays the request.
          this.pending = ((Player)paramObject);
          this.loopCount = paramInt;
          stopPlayer();
        }
      }
    }
    catch (Exception localException)
    {
    }
  }

  public static final void setEnabled(boolean paramBoolean)
  {
    soundEnabled = paramBoolean;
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
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }

  public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
  {
    // Reference comparison works because the listener constants and these literals are interned
    // string constants.
    if ((paramString == "closed") || (paramString == "endOfMedia") || (paramString == "stopped") || (paramString == "error"))
    {
      this.activePlayer = null;
      // A pending request takes precedence over looping. play clears pending because activePlayer
      // was just set to null.
      if ((this.loopPlayer != null) && (paramString == "endOfMedia") && (this.pending == null))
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
        Player localPlayer = null;
        try
        {
          if (localPlayer == null)
          {
            localPlayer = Manager.createPlayer(this.pendingStream, "audio/midi");
            localPlayer.addPlayerListener(this);
          }
          this.loaded = localPlayer;
        }
        catch (Exception localException1)
        {
          localException1.printStackTrace();
          this.loaded = null;
        }
        this.loadPending = false;
        return;
      }
      this.startPlayer.start();
      this.activePlayer = this.startPlayer;
    }
    catch (Exception localException2)
    {
      localException2.printStackTrace();
    }
    this.startPlayer = null;
  }
  
  private MidiPlayer()
  {
  }
}
