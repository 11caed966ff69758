/*
 * Drives Server as a device would: start picks a free port, registers the logger and both
 * receivers, then calls BeginListening, and stop ends the server after each test so the next start
 * can listen again. Each test writes frames built by frame, reads the answer with reply, and
 * checks its code, then checks what R6900 or R6700 recorded in got or what reached logs. The
 * static got, logs and refuse are shared with the callbacks and reset in start.
 */
package SyroNix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plays the device: frames built with Package go over a loopback socket to Server. */
public class ServerTest {

    /**
     * Written by receiver callbacks while the test thread reads it; entries look like R6900 record
     * [key=value, ...].
     */
    static final List<String> got = Collections.synchronizedList(new ArrayList<String>());
    static final List<String> logs = new CopyOnWriteArrayList<String>();
    /**
     * Set by a test and read in take from the server side; true makes each callback refuse its
     * data.
     */
    static volatile boolean refuse;

    /**
     * Records the receiver class, kind of data and entries, then returns !refuse; a false return
     * is answered with code 5.
     */
    static boolean take(Object receiver, String what, List<Map.Entry<String, String>> params) {
        got.add(receiver.getClass().getSimpleName() + " " + what + " " + params);
        return !refuse;
    }

    public static class R6900 extends Z6900 {
        /**
         * A fixed 23 December 2026, 14:05:09 (months count from zero), so
         * syncTimeSendsReceiverCalendar can check exact bytes.
         */
        protected Calendar OnSyncTime() { return new GregorianCalendar(2026, 11, 23, 14, 5, 9); }
        protected boolean OnAlarm(List<Map.Entry<String, String>> p) { return take(this, "alarm", p); }
        protected boolean OnReceiveGPS(List<Map.Entry<String, String>> p) { return take(this, "gps", p); }
        protected boolean OnReceiveRecord(List<Map.Entry<String, String>> p) { return take(this, "record", p); }
    }

    public static class R6700 extends Z6700 {
        protected Calendar OnSyncTime() { return Calendar.getInstance(); }
        protected boolean OnAlarm(List<Map.Entry<String, String>> p) { return take(this, "alarm", p); }
        protected boolean OnReceiveRecord(List<Map.Entry<String, String>> p) { return take(this, "record", p); }
    }

    static final int Z6900 = Server.DeviceType.Z6900.GetInteger();
    static final int Z6700 = Server.DeviceType.Z6700.GetInteger();
    /**
     * Local midnight at the start of 2000, the base the device's seconds count from: 100 seconds
     * decode to T2000 + 100000 ms.
     */
    static final long T2000 = new GregorianCalendar(2000, 0, 1).getTimeInMillis();
    short port;

    @Before
    public void start() throws IOException {
        got.clear();
        logs.clear();
        refuse = false;
        Server.RegisterLogReceiver(new ILogger() {
            public void log(int level, String s) { logs.add(level + " " + s); }
            public void log(int level, String msg, byte[] data, int length) { logs.add(level + " " + msg + " hex " + length); }
        });
        Server.RegisterReceiver(Server.DeviceType.Z6900, R6900.class.getName());
        Server.RegisterReceiver(Server.DeviceType.Z6700, R6700.class.getName());
        port = freePort();
        Server.BeginListening(port);
    }

    @After
    public void stop() {
        Server.Stop();
    }

    /**
     * Binds each port from 23000 upward and returns the first that opens, closing it at once so
     * Server can take it.
     */
    static short freePort() {
        for (int p = 23000; ; p++) {
            try (ServerSocket s = new ServerSocket(p)) {
                return (short) p;
            } catch (IOException e) {
                // taken, try the next
            }
        }
    }

    Socket connect() throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // A missing reply then fails the test with SocketTimeoutException instead of hanging.
        s.setSoTimeout(5000);
        return s;
    }

    static byte[] frame(int fid, int number, int type, byte[] data) {
        return new Package(77, (byte) fid, number, type, data, data == null ? 0 : data.length).ToBytesArray();
    }

    static Package reply(Socket s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        // Bytes before the first 0x7f are skipped; the frame runs from that 0x7f through the next
        // one. At end of stream whatever was gathered is parsed.
        for (int b; (b = in.read()) != -1; ) {
            if (b == 0x7f || out.size() > 0) out.write(b);
            if (b == 0x7f && out.size() > 1) break;
        }
        byte[] f = out.toByteArray();
        return new Package(f, f.length);
    }

    /** Sends one frame and returns the reply code after checking that the reply echoes the frame. */
    int ask(Socket s, int fid, int number, int type, byte[] data) throws IOException {
        // The reply's fid carries the answer code: 0 when accepted, 3 for an unknown device or
        // function, 5 for short or refused data.
        s.getOutputStream().write(frame(fid, number, type, data));
        Package r = reply(s);
        assertEquals(Package.BUFFERSTATUS.DECODE, r.BufferStatus);
        assertEquals(77, r.DeviceID);
        assertEquals(number, r.PackageNumber);
        assertEquals(type, r.DevType);
        return r.fid;
    }

    static void put(byte[] b, int pos, long v, int n) {
        // Writes the low n bytes of v least significant first: put(b, 0, 0x1234, 2) gives 34 12,
        // and a negative v yields its two's-complement bytes.
        for (int i = 0; i < n; i++) b[pos + i] = (byte) (v >> (8 * i));
    }

    /** Records of 32 bytes: type, inspector card, spot card, seconds, 3 event indexes, 4 spare, longitude, latitude. */
    static byte[] records(long[]... recs) {
        // A two-byte header precedes the records: the first byte stays 0 and the second holds the
        // count, so at most 255 records fit.
        byte[] b = new byte[2 + recs.length * 32];
        b[1] = (byte) recs.length;
        // Offsets and widths match each long[] row by index; bytes 20 to 23 are the spare ones,
        // left at 0.
        int[] at = {0, 2, 6, 10, 14, 16, 18, 24, 28};
        int[] size = {2, 4, 4, 4, 2, 2, 2, 4, 4};
        for (int r = 0; r < recs.length; r++)
            for (int f = 0; f < at.length; f++) put(b, 2 + r * 32 + at[f], recs[r][f], size[f]);
        return b;
    }

    /**
     * Type 1 decodes as fingerprint, the event index 0xffff is left out, and 113500000 and
     * 22500000 become 113.5 and 22.5.
     */
    static final long[] REC = {1, 0x1234, 0xabcd, 100, 5, 0xffff, 7, 113500000, 22500000};

    static byte[] gps() {
        // One leading byte, longitude and latitude in millionths of a degree, seconds since T2000
        // (3600 gives one hour), then a two-byte voltage.
        byte[] b = new byte[15];
        b[0] = 1;
        put(b, 1, 113500000, 4);
        put(b, 5, 22500000, 4);
        put(b, 9, 3600, 4);
        put(b, 13, 3700, 2);
        return b;
    }

    static byte[] alarm() {
        // Cards 7f 7e 00 00 and 21 43 00 00 read as 7e7f and 4321, then 26, 12, 23, 14, 5, 9 give
        // 2026-12-23 14:05:09; the 0x7f and 0x7e bytes must not end the frame early.
        return new byte[] {0x7f, 0x7e, 0, 0, 0x21, 0x43, 0, 0, 26, 12, 23, 14, 5, 9};
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, then asserts once more so a
        // condition met at the last moment still passes.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(cond.getAsBoolean());
    }

    boolean logged(String text) {
        for (String l : logs) if (l.contains(text)) return true;
        return false;
    }

    @Test
    public void listenReopensAndLogsBadPort() throws Exception {
        waitFor(() -> logged("Listening on"));
        connect().close();
        // Listening again on the port in use must leave a working server that answers the time
        // request with 0.
        Server.BeginListening(port);
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x25, 1, Z6900, null));
        }
        // An invalid port is logged as IllegalArgumentException rather than thrown, and listening
        // can start again afterwards.
        Server.BeginListening((short) -1);
        assertTrue(logged("IllegalArgumentException"));
        Server.BeginListening(port);
        connect().close();
    }

    @Test
    public void connectionsAreCountedAndLeaveOnHangUp() throws Exception {
        Socket a = connect(), b = connect();
        waitFor(() -> Server.GetConnectionsNumber() == 2);
        // The server lists each peer by address and port, equal to the client socket's local
        // address.
        assertTrue(Server.GetRemoteEndPoints().contains(a.getLocalSocketAddress()));
        assertTrue(Server.GetRemoteEndPoints().contains(b.getLocalSocketAddress()));
        a.close();
        waitFor(() -> Server.GetConnectionsNumber() == 1);
        assertEquals(List.of(b.getLocalSocketAddress()), Server.GetRemoteEndPoints());
        b.close();
    }

    @Test
    public void stopClosesListenerAndConnections() throws Exception {
        Socket a = connect(), b = connect(), c = connect();
        waitFor(() -> Server.GetConnectionsNumber() == 3);
        Server.Stop();
        // Stop returns only after dropping every connection: the count is 0 at once and clients
        // read end of stream.
        assertEquals(0, Server.GetConnectionsNumber());
        assertTrue(logged("Stop Listen"));
        assertEquals(-1, a.getInputStream().read());
        assertEquals(-1, c.getInputStream().read());
        waitFor(() -> {
            try (Socket late = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    @Test
    public void firstFrameChoosesReceiverForConnection() throws Exception {
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x41, 1, Z6900, records(REC)));
            // This frame claims Z6700 but R6900 still handles it, because a connection's first
            // frame fixes its receiver.
            assertEquals(0, ask(s, 0x41, 2, Z6700, records(REC)));
        }
        assertTrue(got.get(1).startsWith("R6900 record [device_id=77, authorize_type=fingerprint"));
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x41, 1, Z6700, records(REC)));
        }
        assertTrue(got.get(2).startsWith("R6700"));
    }

    @Test
    public void unregisteredOrUnloadableReceiverGetsThree() throws Exception {
        try (Socket s = connect()) {
            // Z6200 has no receiver registered, so it gets 3, and the log gives its type in hex as
            // 00010404.
            assertEquals(3, ask(s, 0x25, 1, Server.DeviceType.Z6200.GetInteger(), null));
        }
        assertTrue(logged("There is no receiver for 00010404"));
        // A registered name that cannot be loaded also gets 3, with the ClassNotFoundException
        // logged.
        Server.RegisterReceiver(Server.DeviceType.A100, "no.Such");
        try (Socket s = connect()) {
            assertEquals(3, ask(s, 0x25, 1, Server.DeviceType.A100.GetInteger(), null));
        }
        assertTrue(logged("ClassNotFoundException: no.Such"));
    }

    @Test
    public void loggingDefaultAndRegistered() throws Exception {
        try (Socket s = connect()) {
            ask(s, 0x25, 1, Z6900, null);
        }
        // Level 1 dumps traffic both ways: the empty 0x25 frame is 21 bytes and its reply,
        // carrying 9 bytes of time, is 30.
        waitFor(() -> logs.stream().anyMatch(l -> l.startsWith("1 Return to /127.0.0.1") && l.endsWith(" hex 30")));
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("1 /127.0.0.1") && l.endsWith(" hex 21")));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The default Logger prints level 2 but not level 1, each line stamped yyyy-MM-dd
            // HH:mm:ss and a tab; a dump adds a colon, CRLF and each byte as two hex digits and a
            // space.
            ILogger logger = new Logger();
            logger.log(1, "hidden");
            logger.log(2, "shown");
            logger.log(1, "hidden", new byte[] {1}, 1);
            logger.log(2, "dump", new byte[] {0x7f, 1}, 2);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertFalse(text.contains("hidden"));
        assertTrue(text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tshown\\R.*\tdump:\r\n7f 01 \\R"));
    }

    @Test
    public void syncTimeSendsReceiverCalendar() throws Exception {
        try (Socket s = connect()) {
            s.getOutputStream().write(frame(0x25, 9, Z6900, null));
            Package r = reply(s);
            assertEquals(0, r.fid);
            // The year goes as the digits 2, 0, 2, 6, then month 12, day 23 and 14:05:09, all from
            // R6900's calendar.
            assertArrayEquals(new byte[] {2, 0, 2, 6, 12, 23, 14, 5, 9}, r.GetData());
        }
    }

    @Test
    public void recordsReachReceiver() throws Exception {
        // A longitude of 200 degrees marks both coordinates invalid; type 0 decodes as card, and
        // three event indexes of 0xffff are all omitted.
        long[] invalid = {0, 0xff, 0xee, 0, 0xffff, 0xffff, 0xffff, 200000000, 0};
        long[] southWest = {0, 0xff, 0xee, 0, 0xffff, 0xffff, 0xffff, -58400000, -34600000};
        long t = T2000 + 100000;
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x41, 1, Z6900, records(REC, invalid, southWest)));
        }
        assertEquals(List.of(
                "R6900 record [device_id=77, authorize_type=fingerprint, inspector_card=1234, spot_card=abcd, time_milliseconds="
                        + t + ", event_index=5, event_index=7, longitude=113.5, latitude=22.5]",
                "R6900 record [device_id=77, authorize_type=card, inspector_card=ff, spot_card=ee, time_milliseconds="
                        + T2000 + ", longitude=invalid, latitude=invalid]",
                "R6900 record [device_id=77, authorize_type=card, inspector_card=ff, spot_card=ee, time_milliseconds="
                        + T2000 + ", longitude=-58.4, latitude=-34.6]"), got);
        got.clear();
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x41, 1, Z6700, records(REC)));
        }
        // Z6700 records drop authorize_type and the event indexes.
        assertEquals(List.of("R6700 record [device_id=77, inspector_card=1234, spot_card=abcd, time_milliseconds="
                + t + ", longitude=113.5, latitude=22.5]"), got);
    }

    @Test
    public void gpsReachesReceiver() throws Exception {
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x82, 1, Z6900, gps()));
        }
        assertEquals(List.of("R6900 gps [device_id=77, longitude=113.5, latitude=22.5, time_milliseconds="
                + (T2000 + 3600000) + ", device_voltage=3700]"), got);
        got.clear();
        byte[] southWest = gps();
        put(southWest, 1, -58400000, 4);
        put(southWest, 5, -34600000, 4);
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x82, 1, Z6900, southWest));
        }
        assertTrue(got.get(0).contains("longitude=-58.4, latitude=-34.6"));
        try (Socket s = connect()) {
            // A Z6700 connection still answers a GPS frame with 0, though R6700 has no GPS
            // callback.
            assertEquals(0, ask(s, 0x82, 1, Z6700, gps()));
        }
    }

    @Test
    public void alarmReachesReceiverThroughEscapedBytes() throws Exception {
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x45, 1, Z6900, alarm()));
        }
        long t = new GregorianCalendar(2026, 11, 23, 14, 5, 9).getTimeInMillis();
        assertEquals(List.of("R6900 alarm [device_id=77, inspector_card_number=7e7f, spot_card_number=4321, time_milliseconds="
                + t + "]"), got);
    }

    @Test
    public void refusedOrShortDataGetsFive() throws Exception {
        byte[] two = records(REC, REC);
        try (Socket s = connect()) {
            // Each body is one byte short of what it needs, including records whose count says 2,
            // so each gets 5 and no receiver is called.
            assertEquals(5, ask(s, 0x41, 1, Z6900, java.util.Arrays.copyOf(two, two.length - 1)));
            assertEquals(5, ask(s, 0x82, 2, Z6900, java.util.Arrays.copyOf(gps(), 14)));
            assertEquals(5, ask(s, 0x45, 3, Z6900, java.util.Arrays.copyOf(alarm(), 13)));
            assertTrue(got.isEmpty());
            refuse = true;
            // With refuse set, the first record is delivered and refused, the answer is 5, and the
            // second never arrives, leaving one entry in got.
            assertEquals(5, ask(s, 0x41, 4, Z6900, two));
            assertEquals(1, got.size());
            assertEquals(5, ask(s, 0x82, 5, Z6900, gps()));
            assertEquals(5, ask(s, 0x45, 6, Z6900, alarm()));
        }
    }

    @Test
    public void pictureStartIsAnsweredAndPackagesLogged() throws Exception {
        try (Socket s = connect()) {
            assertEquals(0, ask(s, 0x83, 1, Z6900, null));
            assertTrue(logged("Picture transmission start"));
            // Picture packages get no reply, so the next reply read belongs to frame 3; bytes 200
            // and 1 give package number 200 + 256 = 456.
            s.getOutputStream().write(frame(0x84, 2, Z6900, new byte[] {(byte) 200, 1, 9}));
            assertEquals(0, ask(s, 0x25, 3, Z6900, null));
            assertTrue(logged("Picture transmission package 456"));
        }
    }

    @Test
    public void framingSplitJoinedAndBadFrames() throws Exception {
        byte[] a = frame(0x25, 1, Z6900, null), b = frame(0x25, 2, Z6900, null);
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        try (Socket s = connect()) {
            // Splitting the joined frames after byte 10 checks that the server keeps a partial
            // frame, then separates two frames that arrive together.
            s.getOutputStream().write(both, 0, 10);
            Thread.sleep(100);
            s.getOutputStream().write(both, 10, both.length - 10);
            assertEquals(1, reply(s).PackageNumber);
            assertEquals(2, reply(s).PackageNumber);

            byte[] bad = frame(0x25, 3, Z6900, null);
            // A frame with one bit flipped in its second-to-last byte is still answered, echoing
            // its number, with code 3.
            bad[bad.length - 2] ^= 1;
            s.getOutputStream().write(bad);
            Package r = reply(s);
            assertEquals(3, r.fid);
            assertEquals(3, r.PackageNumber);
            assertEquals(3, ask(s, 0x99, 4, Z6900, null));
        }
    }
}
