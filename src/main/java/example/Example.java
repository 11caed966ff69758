/*
 * Example caller: registers one receiver for Z6900 and one for Z6700, listens on the port given
 * as the first argument, prints the connections every few seconds, and stops at the end of
 * standard input or when the line "stop" is typed.
 */
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import SyroNix.Server;
import SyroNix.Z6700;
import SyroNix.Z6900;

public class Example {

    /**
     * Joins the label and each entry as key=value, in list order, into one printed line; it always
     * returns true, so the receivers below accept every call.
     */
    static boolean print(String what, List<Map.Entry<String, String>> params) {
        StringBuilder sb = new StringBuilder(what);
        for (Map.Entry<String, String> entry : params) {
            sb.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
        }
        System.out.println(sb.toString());
        return true;
    }

    /**
     * main registers this class by its name, example.Example$Z6900Receiver, so the server loads
     * and creates it; each callback answers the current local time or prints its data.
     */
    public static class Z6900Receiver extends Z6900 {
        @Override
        protected Calendar OnSyncTime() {
            return Calendar.getInstance();
        }

        @Override
        protected boolean OnAlarm(List<Map.Entry<String, String>> params) {
            return print("alarm", params);
        }

        @Override
        protected boolean OnReceiveGPS(List<Map.Entry<String, String>> list) {
            return print("gps", list);
        }

        @Override
        protected boolean OnReceiveRecord(List<Map.Entry<String, String>> datas) {
            return print("record", datas);
        }
    }

    /**
     * Same as the Z6900 receiver, but overrides no GPS callback.
     */
    public static class Z6700Receiver extends Z6700 {
        @Override
        protected Calendar OnSyncTime() {
            return Calendar.getInstance();
        }

        @Override
        protected boolean OnAlarm(List<Map.Entry<String, String>> params) {
            return print("alarm", params);
        }

        @Override
        protected boolean OnReceiveRecord(List<Map.Entry<String, String>> datas) {
            return print("record", datas);
        }
    }

    public static void main(String[] args) throws IOException {
        Server.RegisterReceiver(Server.DeviceType.Z6900, Z6900Receiver.class.getName());
        Server.RegisterReceiver(Server.DeviceType.Z6700, Z6700Receiver.class.getName());
        // Short.parseShort rejects ports above 32767 with NumberFormatException, and a missing
        // argument throws before the server listens.
        Server.BeginListening(Short.parseShort(args[0]));

        // Prints the count and endpoints every 5 seconds; an interrupt during the sleep ends the
        // loop.
        Thread status = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                System.out.println("connections: " + Server.GetConnectionsNumber() + " " + Server.GetRemoteEndPoints());
            }
        });
        // As a daemon, the thread does not keep the JVM running once main returns after Stop.
        status.setDaemon(true);
        status.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Lines are read and dropped; the loop ends at end of input or at a line that is stop once
        // surrounding whitespace is trimmed.
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
        }
        Server.Stop();
    }
}
