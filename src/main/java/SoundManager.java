import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
    private static Player player;
    private static int currentTrack = -1; 
    private static int activeTrack = -1;

    // start time of each track, in milliseconds
    private static int[] trackTimes = {0, 12000, 38800, 49800, 67800, 87800, 99800, 115800, 123800, 141500, 143000};
    public static boolean skipNext = false;

    public static int slot = -1;

    /**
     * Reads the given resource: a 16-bit entry count, that many 32-bit offsets,
     * then the MIDI chunks lying between them. Every chunk is prepared once as a
     * player; the last one stays as the player used for the music.
     */
    public SoundManager(String s)
    {
        try
        {
            // The entry count is read low byte first, as are the offsets below.
            InputStream is = s.getClass().getResourceAsStream(s);
            int count = is.read() & 0xFF;
            count |= (is.read() & 0xFF) << 8;
            int[] chunkOffsets = new int[count];
            int[] chunkSizes = new int[count];
            int i, j;
            for (i = 0; i < count; i++)
            {
                chunkOffsets[i] = is.read() & 0xFF;
                chunkOffsets[i] += (is.read() & 0xFF) << 8;
                chunkOffsets[i] += (is.read() & 0xFF) << 16;
                chunkOffsets[i] += (is.read() & 0xFF) << 24;
                if (i != 0)
                {
                    // Chunk j spans from offset j to offset j + 1, so the last offset only closes
                    // the previous chunk and count offsets give count - 1 chunks.
                    chunkSizes[i - 1] = chunkOffsets[i] - chunkOffsets[i - 1];
                }
            }
            byte[] chunk;
            for (j = 0; j < count - 1; j++)
            {
                new DataInputStream(is).readFully((chunk = new byte[chunkSizes[j]]));
                if (player != null)
                    player.close();
                player = Manager.createPlayer(new ByteArrayInputStream(chunk), "audio/midi");
                player.realize();
                // Starting and stopping right away prepares each player up front; player ends up
                // holding the last chunk.
                player.start();
                player.stop();
            }
            is.close();
            System.gc();
        }
        catch (Exception e)
        {
            new StringBuffer().append("sndManager:").append(e.toString()).toString();
        }
    }

    /**
     * Plays the current track from its start time.
     */
    public static void play()
    {
        if (!GameCanvas.soundOn)
            return;

        stop();

        try
        {
            try
            {
                // trackTimes are milliseconds while media time is in microseconds, hence the
                // factor 1000; a failure here still lets the track start.
                player.setMediaTime(trackTimes[currentTrack] * 1000);
            }
            catch (Exception ex)
            {
                new StringBuffer().append("setMediaTime:").append(ex.toString()).toString();
            }
            player.start();
            activeTrack = currentTrack;
        }
        catch (Exception ex)
        {
            new StringBuffer().append("PlaySound:").append(ex.toString()).toString();
        }
    }

    /**
     * Stops the music.
     */
    public static void stop()
    {
        try
        {
            if (player != null)
                player.stop();
        }
        catch (Exception ex)
        {
            new StringBuffer().append("StopSound:").append(ex.toString()).toString();
        }
        activeTrack = -1;
    }

    /**
     * Stops the music when the playing track is about to reach its end.
     */
    public static void checkEnd()
    {
        if (activeTrack < 0)
            return;

        try
        {
            if (player.getState() == Player.STARTED)
            {
                // Track n ends where track n + 1 starts, so the last entry of trackTimes only
                // bounds the track before it.
                if (player.getMediaTime() > ((trackTimes[activeTrack + 1] - 300) * 1000))//300 msec before end
                    stop();
            }
        }
        catch (Exception ex)
        {
            new StringBuffer().append("StopSoundOnTime:").append(ex.toString()).toString();
        }
    }

    /**
     * @param track track to play, -1 to stop
     * @param time repeat interval of the play timer in milliseconds; 0 or less plays once
     */
    public static void playTrack(int track, int time)
    {
        if (track == -1)
        {
            currentTrack = track;
            stop();

            // turn off timer
            if (slot > -1)
            {
                // Only a timer still tagged 42 is cancelled, since the slot may have been freed
                // and handed to another user.
                if (SlotTimer.getTag(slot) == 42)
                    SlotTimer.cancel(slot);
            }
            return;
        }

        if(skipNext)
        {
            skipNext = false;
            return;
        }
        // A track already chosen is not restarted unless time is 0, which always forces play.
        if(track == currentTrack && time != 0)
            return;
        // set track to play
        currentTrack = track;

        // turn off timer
        if (slot > -1)
        {
            if (SlotTimer.getTag(slot) == 42)
                SlotTimer.cancel(slot);
        }

        if (time > 0)
        {
            // The repeating timer sets flag 42 at once and then every time milliseconds; without a
            // timer the flag is set once directly.
            slot = SlotTimer.allocate(0, 42, time);
            SlotTimer.resume(slot);
        }
        else
        {
            FlagSet.setFlag(42);
        }
    }
}
