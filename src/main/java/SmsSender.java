import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
    public MessageConnection connection = null;
    private static String message = "";
    private static String destination = "";
    private static Thread thread = null;
    private static SmsSender instance = null;
    public static boolean aborted = false; // set when sending was aborted
    
    /**
     * Registers this instance as the one that send() runs.
     */
    public SmsSender()
    {
        instance = this;
    }

    /**
     * Accepts a non-empty string of digits with an optional leading plus, e.g. "+123" passes and
     * "12a" fails; a lone "+" passes because the loop then checks nothing.
     */
    public static boolean isNumber(String toCheck)
    {
        if (toCheck == null)
            return false;

        char[] chars = toCheck.toCharArray();

        if (chars.length == 0)
            return false;

        int startAt = 0;

        // phone numbers may start with a plus sign
        if (chars[0] == '+')
            startAt = 1;

        for (int i = startAt; i < chars.length; i++)
        {
            if (!Character.isDigit(chars[i]))
                return false;
        }
        return true;
    }

    public final void run()
    {
        String uri = "sms://" + destination;
        connection = null;

        try
        {
            TextMessage msg;

            // Flag 45 rises if the send has not finished within 25 seconds, then every 100 ms
            // while the slot stays active.
            GameCanvas.pendingTimer = SlotTimer.allocate(25000, 45, 100);
            SlotTimer.resume(GameCanvas.pendingTimer);
            // Cleared before connecting, so a failure below schedules flag 44 unless aborted is
            // set during this send.
            aborted = false;

            connection = (MessageConnection) Connector.open(uri);
            msg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);

            connection.send(msg);

            // On success the 25-second timer is dropped and flag 43 rises about 300 ms later,
            // repeating every 100 ms.
            SlotTimer.cancel(GameCanvas.pendingTimer);
            GameCanvas.pendingTimer = SlotTimer.allocate(300, 43, 100);
            SlotTimer.resume(GameCanvas.pendingTimer);
        }
        catch (Exception e)
        {
            // An aborted send schedules no failure flag and leaves the pending timer as it was.
            if (!aborted)
            {
                SlotTimer.cancel(GameCanvas.pendingTimer);
                GameCanvas.pendingTimer = SlotTimer.allocate(300, 44, 100);
                SlotTimer.resume(GameCanvas.pendingTimer);

            }
            e.printStackTrace();
        }

        // The connection is closed whether sending succeeded or not; a failing close schedules
        // flag 44 even after a successful send.
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
                SlotTimer.cancel(GameCanvas.pendingTimer);
                GameCanvas.pendingTimer = SlotTimer.allocate(300, 44, 100);
                SlotTimer.resume(GameCanvas.pendingTimer);
                e.printStackTrace();
            }
            connection = null;
        }
    }
    
    /**
     * Needs an instance created first, since the thread runs it; text and dest are held in
     * static fields, so a second call before the thread reads them replaces them.
     */
    public static void send ( String text, String dest )
    {
        message = new String( text );
        destination = new String( dest );

        thread = new Thread( instance );
        thread.start();
    }
}
