/*
 * Process-wide TCP server held in static state: receiver classes and the logger are registered
 * first, then BeginListening starts a thread that accepts clients. Each accepted socket gets a
 * ConnectionInfo, a Processor, and a ReceiveDataThread that reads raw chunks and feeds them to
 * that Processor, and is stored in CntDic keyed by the socket. A connection leaves CntDic when its
 * receive thread finds the peer gone or silent too long, or all at once through Stop, which also
 * ends the accept loop by closing the listening socket.
 */
package SyroNix;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器类
 * 进程起来只有一个实例常驻
 * 需要先注册设备，注册日志接口
 * 然后执行BeginListening thread接口
 * 服务器起来后，将进行线程监听，实现多设备不同网络的服务器连接、断开及包解析。
 */
public class Server {

    private Server() {
    }

    private static Server currentServer = new Server();

    //支援设备类型
    public enum DeviceType {
        //设备ID，版本
        Z6900(0x00010107), Z6200D(0x00010402), Z6200C(0x00010403), Z6200(0x00010404),
        Z6600(0x00010405), A100(0x00010406), Z6200E(0x00010407), FG_5(0x00010504), Z6700(0x00010601);

        private int mID;

        private DeviceType(int ID) {
            mID = ID;
        }

        /**
         * This value is the key in mReceivers and is matched against a packet's DevType in
         * Processor.
         */
        public int GetInteger() {
            return mID;
        }
    }


    /**
     * 外部log实例
     */
    public static ILogger logger = new Logger();
    /**
     * 设备日志实例字典翻译
     */
    private static Map<Integer, String> mReceivers = new HashMap<Integer, String>();
    private static ServerSocket mServerSocket = null;
    private static Thread mListenThread = null;
    private static ListenTask mListenTask = null;

    /**
     * 外设日志接口
     */
    public static void RegisterLogReceiver(ILogger log) {
        // Replaces the logger for all later log calls, including those from connections already
        // running.
        logger = log;
    }

    /**
     * 注册设备日志实例
     */
    public static void RegisterReceiver(DeviceType type, String classpathandname) {
        // Registering a type again replaces its class name; the name must be a fully qualified
        // DeviceReceiver class that Processor can load.
        mReceivers.put(type.GetInteger(), classpathandname);
    }

    /**
     * Keyed by client socket; filled by the listen thread and emptied by receive threads and Stop.
     */
    private static Map<Socket, ConnectionInfo> CntDic = new ConcurrentHashMap<Socket, ConnectionInfo>();

    public static int GetConnectionsNumber() {
        return CntDic.size();
    }

    /**
     * 开始监听本地的指定端口
     */
    public static void BeginListening(short port) {
        // A second call first closes the old listening socket, which makes its accept throw and
        // ends that thread, and waits for the thread before reopening.
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                logger.log(2, e.toString());
            }
            try {
                mListenThread.join();
            } catch (InterruptedException e) {
                logger.log(2, e.toString());
            }
            mListenThread = null;
            mServerSocket = null;
        }

        try {
            // port is a short, so values above 32767 arrive negative; ServerSocket rejects them
            // with IllegalArgumentException, which is logged.
            mServerSocket = new ServerSocket(port);
            if (mServerSocket != null) {
                mListenTask = new ListenTask();
                mListenThread = new Thread(mListenTask);
            }
            mListenThread.start();
        } catch (IOException e) {
            logger.log(2, e.toString());
        } catch (java.lang.SecurityException e) {
            logger.log(2, e.toString());
        } catch (IllegalArgumentException ex) {
            logger.log(2, ex.toString());
        }
    }

    /**
     * 网络监听线程
     */
    private static class ListenTask implements Runnable {
        volatile boolean stop = false;

        public void stop() {
            this.stop = true;
        }

        @Override
        public void run() {
            logger.log(3, "Listening on " + mServerSocket.getLocalSocketAddress().toString() + "\r\n");
            Socket newClient;
            // accept blocks; closing mServerSocket makes it throw, and any exception ends the
            // loop.
            while (!stop) {
                try {
                    newClient = mServerSocket.accept();
                    //建立连接成功，保存连接信息，开启处理线程和接收线程。
                    ConnectionInfo cntInf = new ConnectionInfo();
                    // All ConnectionInfo fields are set before rdth.start, because the receive
                    // thread reads socket, processor and RemoteEndPoint as soon as it runs.
                    ReceiveDataThread rdt = new ReceiveDataThread(cntInf);
                    cntInf.rdt = rdt;
                    Thread rdth = new Thread(rdt);
                    cntInf.thread = rdth;
                    cntInf.socket = newClient;
                    cntInf.RemoteEndPoint = newClient.getRemoteSocketAddress();

                    // The Processor starts its own parsing thread here.
                    Processor prc = new Processor(newClient, mReceivers);
                    cntInf.processor = prc;

                    CntDic.put(newClient, cntInf);
                    rdth.start();
                } catch (Exception e) {
                    logger.log(3, e.toString());
                    break;
                }
            }
        }
    }

    /**
     * 停止监听，断开并清除当前已有的连接
     */
    public static void Stop() {

        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                logger.log(1, e.toString());
            }
        }

        if (mListenThread != null) {
            mListenTask.stop();
            mListenThread.interrupt();
        }

        // Every socket is closed and its receive thread and Processor stopped before the map is
        // cleared.
        for (ConnectionInfo ci : CntDic.values()) {
            Socket cnt = ci.socket;
            if (cnt.isConnected()) {
                try {
                    cnt.close();
                } catch (IOException e) {
                    logger.log(1, e.toString());
                }
            }
            if (ci.thread.isAlive()) {
                ci.rdt.stop();
                ci.thread.interrupt();
            }
            ci.processor.Close();
        }
        CntDic.clear();
        logger.log(3, "Stop Listen");

    }

    /**
     * 返回当前所有的远程连接
     */
    public static List<SocketAddress> GetRemoteEndPoints() {
        // Builds a new list, so the caller can keep it while connections change.
        List<SocketAddress> ret = new ArrayList<SocketAddress>();
        for (ConnectionInfo ci : CntDic.values()) {
            ret.add(ci.RemoteEndPoint);
        }
        return ret;
    }

    /**
     * 连接信息实体类
     */
    private static class ConnectionInfo {
        public Thread thread;
        public Socket socket;
        public Processor processor;
        public SocketAddress RemoteEndPoint;
        public ReceiveDataThread rdt;
    }

    /**
     * 网络数据接收
     */
    private static class ReceiveDataThread implements Runnable {
        volatile boolean stop = false;

        public void stop() {
            this.stop = true;
        }

        ConnectionInfo mConnectionInfo;

        public ReceiveDataThread(ConnectionInfo cntInf) {
            mConnectionInfo = cntInf;
        }

        @Override
        public void run() {
            int timeout = 0;
            //开始接数据
            Socket RemoteEP = mConnectionInfo.socket;
            Processor prc = mConnectionInfo.processor;
            logger.log(3, mConnectionInfo.RemoteEndPoint.toString() + " connected\r\n");
            int recvSize = -1;
            // One read takes at most 1500 bytes, the same as the largest packet Processor accepts;
            // a packet may still arrive split across reads.
            int MaxRecvLength = 1500;
            byte[] recvTmp = new byte[MaxRecvLength];
            InputStream is = null;
            try {
                is = RemoteEP.getInputStream();
            } catch (IOException e) {
                logger.log(2, e.toString());
            }
            if (is != null)
            {

                while (!stop)
                {
                    if (!RemoteEP.isConnected())
                    {
                        RemoveConnection(mConnectionInfo);
                        return;
                    }
                    recvSize = -1;

                    try {
                        // An IOException leaves recvSize at -1, so it is handled like end of
                        // stream.
                        recvSize = is.read(recvTmp, 0, MaxRecvLength);
                    } catch (IOException e) {
                        logger.log(2, e.toString());
                    }
                    if (-1 != recvSize)
                    {
                        timeout = 0;
                        // recvTmp is reused for every read, so only the bytes read are copied into
                        // a new array for the Processor.
                        byte[] readbytes = new byte[recvSize];
                        System.arraycopy(recvTmp, 0, readbytes, 0, recvSize);
                        prc.Add(readbytes);
                    } else {
                        int flushtime = 5;
                        boolean DeadFlag = false;
                        if (!RemoteEP.isConnected()) {
                            RemoveConnection(mConnectionInfo);
                            return;
                        }
                        try {
                            // Sends one urgent byte to test the peer; if the send fails, the peer
                            // is treated as dead.
                            RemoteEP.sendUrgentData(0xFF);
                        } catch (Exception e) {
                            DeadFlag = true;
                        }
                        try {
                            Thread.sleep(flushtime);
                        } catch (InterruptedException e) {
                            logger.log(2, e.toString());
                        }
                        // timeout counts only these 5 ms sleeps and resets on any successful read,
                        // so 360000 is reached after 72000 failed reads in a row.
                        timeout += flushtime;
                        if (timeout >= 360000)
                        {
                            DeadFlag = true;
                        }
                        if (DeadFlag)
                        {
                            DeadFlag = false;
                            RemoveConnection(mConnectionInfo);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The finally block runs even after the return in catch, so the Processor is closed and the
     * entry removed whether or not close succeeds.
     */
    private static void RemoveConnection(ConnectionInfo con) {
        try {
            con.socket.close();
        } catch (IOException e) {
            logger.log(1, e.toString());
            return;
        } finally {
            con.processor.Close();
            if (CntDic.containsKey(con.socket)) {
                logger.log(3, con.RemoteEndPoint.toString() + " disconnected\r\n");
                CntDic.remove(con.socket);
            }
        }
    }
}
