package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the online match service. Calls only queue a request; one worker
 * thread posts them in order to Config.matchUrl, so the game loop never waits.
 * Request: int command, int user, int match, int n, n bytes (connect: UTF name,
 * UTF game: players are matched with players of the same mini-game).
 * Reply: int status (0 ok, 1 login refused), int count, count x (int n, n bytes)
 * messages for the game, each starting with an int type: 1 and 2 the opponent's
 * in-game request as sent, 20 match found (int match, int player A, int player B,
 * UTF opponent name), 21 invitation (int match, UTF name), 22 declined,
 * 23 opponent left, 24 match over (see GameBase.processMessage).
 */
public final class Storage implements Runnable {
    /**
     * Command codes, sent as the first int of each request. exchange recognises CONNECT by the low
     * byte alone, so no other code may share that low byte.
     */
    private static final int CONNECT = 1;
    private static final int INVITE = 2;
    private static final int ACCEPT = 3;
    private static final int DECLINE = 4;
    private static final int SEND = 5;
    private static final int END_TURN = 6;
    private static final int FINISH = 7;
    private static final int WIN = 8;
    private static final int LOSS = 9;
    private static final int DRAW = 10;
    private static final int RESIGN = 11;
    private static final int POLL = 12;

    /**
     * Least gap between two polls, in the units of Network.currentTime.
     */
    private static final long POLL_INTERVAL = 2000L;

    /**
     * Set only from the service's reply to CONNECT, where refused is the opposite of connected.
     * Both stay false until that reply comes.
     */
    public static boolean connected = false;
    public static boolean refused = false;
    // the first queued request failed; the queue waits for retry() or connect()
    public static boolean failed = false;
    // the mini-game going online (GameBase.getGameName)
    public static String game = "";

    /**
     * Guards both queues, the flags and worker. The worker waits on it for new requests.
     */
    private static final Object lock = new Object();
    private static final Vector outbox = new Vector();
    private static final Vector inbox = new Vector();
    /**
     * Started by the first queued request and kept for the life of the program.
     */
    private static Thread worker = null;
    private static int user = 0;
    private static long lastPoll = 0L;

    public static void connect(int userId) {
        synchronized (lock) {
            user = userId;
            connected = false;
            refused = false;
            failed = false;
            // Dropping the queues also voids a request the worker is sending now. Its reply is
            // discarded because that request is no longer at the head.
            outbox.removeAllElements();
            inbox.removeAllElements();
        }
        // With 0 nothing is queued, so connected stays false and poll() queues no polls.
        if (userId != 0) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            try {
                DataOutputStream out = new DataOutputStream(payload);
                out.writeUTF(RatingClient.names[0]);
                out.writeUTF(game);
            } catch (Exception e) {
            }
            // -1 means no match yet.
            queue(CONNECT, -1, payload.toByteArray());
        }
    }

    // asks the service for an opponent
    public static void invite(int userId) {
        queue(INVITE, -1, null);
    }

    public static void accept(int matchId, int userId) {
        queue(ACCEPT, matchId, null);
    }

    // refuses an invitation; with matchId -1 stops looking for an opponent
    public static void decline(int matchId, int userId) {
        queue(DECLINE, matchId, null);
    }

    public static void send(int matchId, int userId, byte[] data) {
        queue(SEND, matchId, data);
    }

    public static void endTurn(int matchId, int userId) {
        queue(END_TURN, matchId, null);
    }

    public static void finishGame(int matchId, int userId) {
        queue(FINISH, matchId, null);
    }

    public static void reportWin(int matchId, int userId) {
        queue(WIN, matchId, null);
    }

    public static void reportLoss(int matchId, int userId) {
        queue(LOSS, matchId, null);
    }

    public static void reportDraw(int matchId, int userId) {
        queue(DRAW, matchId, null);
    }

    public static void resign(int matchId, int userId) {
        queue(RESIGN, matchId, null);
    }

    // next message from the service, or null; asks for new ones now and then
    public static byte[] poll() {
        synchronized (lock) {
            // Messages come out one per call, in the order the service sent them.
            if (!inbox.isEmpty()) {
                byte[] message = (byte[]) inbox.elementAt(0);
                inbox.removeElementAt(0);
                return message;
            }
            // Polls only while connected and with no request waiting, so polls never pile up
            // behind requests. lastPoll starts at 0, so the first poll goes out as soon as the
            // interval is reached.
            if (!connected || !outbox.isEmpty() || Network.currentTime - lastPoll < POLL_INTERVAL) {
                return null;
            }
            // Set under the lock before queueing, so a second caller in the same interval queues
            // nothing.
            lastPoll = Network.currentTime;
        }
        // The reply arrives later, and its messages come out of later calls.
        queue(POLL, -1, null);
        return null;
    }

    // requests not yet delivered
    public static boolean busy() {
        return !outbox.isEmpty();
    }

    public static void retry() {
        synchronized (lock) {
            // The failed request is still at the head of the queue and is sent again, not skipped.
            failed = false;
            lock.notify();
        }
    }

    private static void queue(int command, int matchId, byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(command);
            // Always the id given to the last connect().
            out.writeInt(user);
            out.writeInt(matchId);
            // A 16-byte header, then the data. A request without data ends after the length 0.
            out.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                out.write(data);
            }
            out.close();
        } catch (Exception e) {
        }
        synchronized (lock) {
            // Requests are kept until delivered. The worker always sends the head first, so
            // requests go out in queue order.
            outbox.addElement(bytes.toByteArray());
            if (worker == null) {
                worker = new Thread(new Storage());
                worker.start();
            }
            lock.notify();
        }
    }

    public void run() {
        while (true) {
            byte[] request;
            synchronized (lock) {
                // Re-checked after each wake-up: retry() may notify with an empty queue, and a
                // wait can end without a notify.
                while (outbox.isEmpty() || failed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Read, not removed: the request stays at the head until its exchange succeeds.
                request = (byte[]) outbox.elementAt(0);
            }
            // Sent outside the lock so that callers can queue and poll during the HTTP exchange.
            boolean ok = exchange(request);
            synchronized (lock) {
                // connect() may have emptied the queue meanwhile
                if (!outbox.isEmpty() && outbox.elementAt(0) == request) {
                    if (ok) {
                        outbox.removeElementAt(0);
                    } else {
                        // The request stays at the head, and nothing behind it is sent until
                        // retry() or connect().
                        failed = true;
                    }
                }
            }
        }
    }

    /**
     * Posts one request and reads the whole reply. Returns false on a non-200 code or on any
     * exception, such as a reply cut short. Messages are gathered in a local list first, so a
     * partial reply adds none to the inbox.
     */
    private static boolean exchange(byte[] request) {
        HttpConnection http = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            http = (HttpConnection) Connector.open(Config.matchUrl);
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            out = http.openDataOutputStream();
            out.write(request);
            out.flush();
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                return false;
            }
            in = http.openDataInputStream();
            int status = in.readInt();
            int count = in.readInt();
            Vector messages = new Vector();
            for (int i = 0; i < count; i++) {
                // A negative length throws and counts as a failure.
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                messages.addElement(message);
            }
            synchronized (lock) {
                // The queue was reset by connect() during the exchange, so the reply belongs to
                // the old session and is dropped. run() leaves the queue alone either way.
                if (outbox.isEmpty() || outbox.elementAt(0) != request) {
                    return true;
                }
                // request[3]: low byte of the command
                if (request[3] == CONNECT) {
                    // Only the reply to CONNECT sets these; the status of other replies is
                    // ignored.
                    connected = status == 0;
                    refused = status != 0;
                }
                // Appended after messages poll() has not yet taken, keeping arrival order.
                for (int i = 0; i < messages.size(); i++) {
                    inbox.addElement(messages.elementAt(i));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Errors on closing are ignored, since the result is already decided.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (http != null) {
                    http.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
