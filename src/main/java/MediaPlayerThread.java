import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Polls every 10 ms for a player requested by setPlayer and starts it on this thread.
 */
public class MediaPlayerThread extends Thread
{
    private Player pending;
    private boolean start;
    public Player current;

    public MediaPlayerThread()
    {
        pending = null;
        current = null;
        start = false;
    }

    public void run()
    {
        while(true)
        {
            if(start)
            {
                Player next;
                // taken under the lock, so a request made during setCurrent waits for the next pass
                synchronized(this)
                {
                    start = false;
                    next = pending;
                    pending = null;
                }
                // a request made while a player is running is dropped
                if(current != null && current.getState() == Player.STARTED)
                {
                    continue;
                }
                setCurrent(next);
            }
            Thread.yield();
            try
            {
                Thread.sleep(10L);
            }
            catch(InterruptedException e) { }
        }
    }

    public synchronized void setPlayer(Player newPlayer)
    {
        pending = newPlayer;
        start = true;
    }

    /**
     * A different player stops and releases the current one and is prefetched. If it is the same
     * player and already started, it is stopped so start plays it again. When stop or start fails,
     * current is left unchanged.
     */
    private void setCurrent(Player newPlayer)
    {
        if(newPlayer != current)
        {
            stopCurrent();
            try
            {
                newPlayer.prefetch();
            }
            catch(MediaException e)
            {
                System.out.println("FAILED: exception for prefetch: " + e);
            }
        } else
        if(newPlayer.getState() == Player.STARTED)
        {
            try
            {
                newPlayer.stop();
            }
            catch(MediaException e)
            {
                System.out.println("FAILED: exception for stop: " + e);
                return;
            }
        }
        try
        {
            newPlayer.start();
            current = newPlayer;
        }
        catch(MediaException e)
        {
            System.out.println("FAILED: exception for start: " + e);
        }
    }

    /**
     * Stops the player if STARTED, which leaves it PREFETCHED (300), then deallocates it so its
     * resources are freed.
     */
    public void stopCurrent()
    {
        if(current != null)
        {
            if(current.getState() == Player.STARTED)
            {
                try
                {
                    current.stop();
                }
                catch(MediaException e)
                {
                    System.out.println("FAILED: exception for stop: " + e);
                }
            }
            if(current.getState() == Player.PREFETCHED)
            {
                current.deallocate();
            }
            current = null;
            System.gc();
        }
    }
}
