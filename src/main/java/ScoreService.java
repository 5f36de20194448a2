/*
 * Exchanges scores with a server and keeps a downloadable promotional block. start stores the nick
 * and score and runs a worker thread. Its run posts the player id, score, nick and promo counters
 * to the URL from an application property. It then parses the reply: an optional promo block, a
 * server message, a new player id and table rows. Counters persist in the record store "Code", and
 * promo bytes in "run" with the bundled /pub.dat as fallback. All state lives in static fields
 * that the worker and callers share, and results reach the game through Game.onNetResult and
 * Game.onPublicDataLoaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ScoreService implements Runnable {

    /**
     * Worker most recently started; a finishing run reports only while it still equals this, so an
     * older request that ends late stays silent.
     */
    static ScoreService instance;
    /**
     * Null until loadSettings first runs; that method uses it as its loaded-once flag.
     */
    static String serverUrl;
    static long playerId;
    static String nick;
    static long score;

    /**
     * Server text, or the exception text when the exchange fails.
     */
    static String message;
    static long pubId;
    static long pubView;
    static long pubAction;
    static long topCount;
    static long playerRank;
    static long playerRow;
    static String rows[][];

    static String title;
    static String body;
    static String smsAddress;
    static String smsText;
    static String browserUrl;
    static String footer;
    static byte[] iconData;
    static byte[] soundData;
    /**
     * Set only after a full promo block parses; run clears it so newly stored bytes are parsed
     * again.
     */
    static boolean loaded;

    public static void start( String nickName, long saveScore) {
        if(nickName != null) {
            nick = nickName;
        }
        score = saveScore;
        instance = new ScoreService();
        ( new Thread( instance)).start();
    }

    /**
     * Runs only while serverUrl is null, restoring four longs in the order saveSettings writes
     * them; an absent or empty record leaves the counters unchanged.
     */
    private static void loadSettings() {
        if(serverUrl == null) {
            serverUrl = Game.midlet.getAppProperty("G4RT-NET");
            try {
                DataInputStream dis;
                byte arr[] = readRecord("Code");
                if(arr != null && arr.length > 0) {
                    dis = new DataInputStream( new ByteArrayInputStream(arr));
                    playerId = dis.readLong();
                    pubView = dis.readLong();
                    pubAction = dis.readLong();
                    pubId = dis.readLong();
                    dis.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Field order must match loadSettings: player id, view count, action count, promo id.
     */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(playerId);
            dos.writeLong(pubView);
            dos.writeLong(pubAction);
            dos.writeLong(pubId);
            writeRecord(baos.toByteArray(), "Code");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens or creates the store and reads the record whose ID is one below the next ID to be
     * assigned, e.g. ID 1 when the next is 2; returns null when the store is empty or anything
     * throws.
     */
    private static byte[] readRecord( String sName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(sName, true);
            byte arr[] = null;
            if(rs.getNumRecords() > 0) {
                arr = rs.getRecord(rs.getNextRecordID() - 1);
            }
            rs.closeRecordStore();
            return arr;
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the store at a single record: with records present it overwrites the ID readRecord
     * reads, otherwise it adds the first.
     */
    private static void writeRecord( byte arr[], String sName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(sName, true);
            if(rs.getNumRecords() > 0) {
                rs.setRecord(rs.getNextRecordID() - 1, arr, 0, arr.length);
            } else {
                rs.addRecord(arr, 0, arr.length);
            }
            rs.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loading first makes the increment build on the stored count rather than on zero.
     */
    public static void countView() {
        loadPublicData();
        pubView++;
        saveSettings();
    }

    /**
     * Parsing happens once until loaded is set, but the Game callback fires on every call, even
     * when nothing parsed.
     */
    public static void loadPublicData() {
        if(!loaded) {
            loadSettings();


            DataInputStream dis = null;

            // из record store
            try {
                byte[] arr;
                // Bytes stored by run take priority over the bundled resource.
                if((arr = readRecord("run")) != null && arr.length > 0) {
                    dis = new DataInputStream( new ByteArrayInputStream(arr));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // из Resources
            try {
                InputStream is;
                // Consulted only when the record store yielded nothing.
                if(dis == null && (is = Game.midlet.getClass().getResourceAsStream("/pub.dat")) != null) {
                    dis = new DataInputStream(is);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // Читаем порцию инициализации
            try {
                // Layout: promo id, five kept strings, two skipped strings, footer, then icon and
                // sound each as a short length plus that many bytes; loaded stays false if any
                // read fails, so a later call retries.
                pubId = dis.readLong();
                title = dis.readUTF();
                body = dis.readUTF();
                smsAddress = dis.readUTF();
                smsText = dis.readUTF();
                browserUrl = dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                footer = dis.readUTF();

                // A zero length gives an empty array and skips the read.
                iconData = new byte[dis.readShort()];
                if(iconData.length > 0) {
                    dis.readFully(iconData);
                }
                soundData = new byte[dis.readShort()];
                if(soundData.length > 0) {
                    dis.readFully(soundData);
                }

                dis.close();
                loaded = true;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        Game.onPublicDataLoaded();
    }

    /**
     * SMS takes precedence over the browser link; returns false when both are empty, the SMS fails
     * or anything throws.
     */
    public static boolean launchAction() {
        try {
            boolean launched = false;
            if(smsAddress.length() > 0) {
                if(sendSms(smsAddress, smsText)) {
                    // The action counts only once the SMS was sent.
                    pubAction++;
                    saveSettings();
                    launched = true;
                }
            } else if(browserUrl.length() > 0) {
                // Counted and saved before the request, because an accepted request ends the
                // MIDlet.
                pubAction++;
                saveSettings();
                if(Game.midlet.platformRequest(browserUrl)) {
                    // A true result from platformRequest means the MIDlet must exit before the
                    // request is served.
                    Game.midlet.notifyDestroyed();
                    launched = true;
                }
            }

            return launched;
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * netStatus starts at 3 and later steps override it: 2 when the server sent a message, 0 when
     * it returned id -1, 1 on any exception.
     */
    public final void run() {
        loadSettings();
        HttpConnection conn = null;
        DataInputStream dis = null;
        int netStatus = 3;
        try {
            StringBuffer sb = new StringBuffer();

            conn = ( HttpConnection) Connector.open( serverUrl, Connector.READ_WRITE, true);
            conn.setRequestMethod( HttpConnection.POST);

            DataOutputStream dos = conn.openDataOutputStream();
            // The whole body is a single writeUTF string of newline-separated key=value pairs
            // followed by a fixed closing token.
            dos.writeUTF( "ID=" + playerId + "\n"
                    + "score=" + score + "\n"
                    + "nick=" + nick + "\n"
                    + "pubId=" + pubId + "\n"
                    + "pubView=" + pubView + "\n"
                    + "pubAction=" + pubAction + "\n"
                    + "пока");

            dis = conn.openDataInputStream();

            // код ответа
            int nCode;
            // With code 100 the reply opens with text lines, consumed byte by byte until a
            // two-character line such as CR LF; the binary payload follows.
            if((nCode = conn.getResponseCode()) == 100) {
                int nC;
                sb = new StringBuffer();
                while((nC = dis.read()) >= 0) {
                    sb.append((char) nC);
                    if(nC == 10) {
                        if(sb.length() == 2) {
                            break;
                        }
                        sb = new StringBuffer();
                    }
                }
            }

            // size of public data
            short size = dis.readShort();
            // Counters restart from zero after every completed exchange, even when no promo block
            // arrives, and are saved below.
            pubView = 0;
            pubAction = 0;
            // A new block replaces the stored one; pubId is cleared and loaded reset so
            // loadPublicData re-parses it and takes pubId from it.
            if(size > 0) {
                byte[] arr = new byte[size];
                dis.readFully(arr);
                writeRecord(arr, "run");
                pubId = 0;
                loaded = false;
                loadPublicData();
            }

            // message from server
            message = dis.readUTF();
            if(message.length() > 0) {
                netStatus = 2;
            }

            // player id
            long pid = dis.readLong();
            // -1 means no id or table follows; otherwise the new id is persisted by saveSettings
            // below.
            if(pid == -1) {
                netStatus = 0;
            } else {
                playerId = pid;

                // top table
                topCount = dis.readLong();
                long count = dis.readLong();
                playerRank = dis.readLong();
                playerRow = dis.readLong();
                Vector list = new Vector();
                for(int i = 0; i < count; i++) {
                    String[] arr = new String[3];
                    // The first topCount rows are numbered 1, 2, and so on; later ones count from
                    // the player: topCount 3, playerRank 57, playerRow 4 gives row 3 the place 57
                    // and row 4 the place 58.
                    arr[0] = "" + ((i < topCount) ? (i + 1) : (playerRank - playerRow + i + 1));
                    arr[1] = dis.readUTF();
                    arr[2] = dis.readUTF();
                    list.addElement(arr);
                }
                rows = new String[list.size()][];
                list.copyInto(rows);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            // The exception text replaces any server message.
            message = ex.toString();
            netStatus = 1;
        } finally {
            try {
                conn.close();
                dis.close();
            } catch(Exception ex) {
            }
        }

        // сохраняем настройки
        saveSettings();

        // выходим в игру
        if(instance == this) {
            // Only the latest worker reports, though counters and id were saved above either way.
            Game.onNetResult( netStatus);
        }
    }

    public static boolean sendSms( String address, String text) {
        MessageConnection conn = null;
        try {
            String dest = address;
            if(!address.startsWith("sms://")) {
                dest = "sms://" + address;
            }
            conn = ( MessageConnection) Connector.open(dest);
            TextMessage tm = ( TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            tm.setAddress(dest);
            tm.setPayloadText(text);
            conn.send(tm);
            conn.close();
        } catch(Throwable t) {
            try {
                conn.close();
            } catch(Throwable ignored) {
            }
            return false;
        }
        return true;
    }

}
