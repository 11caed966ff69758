/*
 * Reassembles the byte chunks read from one client socket into packets that start and end with
 * 0x7F, then answers each packet. Add queues chunks into datas1 on the caller's thread, and a
 * worker thread started by the constructor moves them into datas2 and parses them. ReadPos (the
 * next unread index in the current chunk) and WritePos (the bytes of an unfinished packet held in
 * PackageBuffer) carry over from one chunk to the next. Each complete packet goes to
 * PackageProcess, which creates the device receiver once per connection from the shared
 * type-to-class map and writes its reply back on the same socket. Close ends the worker loop.
 */
package SyroNix;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 处理线程类，用来处理粘包等数据问题
 *
 */
class Processor {

    /**
     * The worker starts at once, so the queues and socket must be set before it; mReceivers is the
     * map shared with the server and is only read here.
     */
    public Processor(Socket socket, Map<Integer, String> rcv) {
        mReceivers = rcv;
        datas1 = new LinkedBlockingQueue<byte[]>();
        datas2 = new LinkedBlockingQueue<byte[]>();
        this.socket = socket;
        new Thread(new ProcessThread()).start();
    }

    private Map<Integer, String> mReceivers;

    @Override
    protected void finalize() {
        LoopFlag = false;
    }

    public void Close() {
        // Clearing the flag ends the worker only at its next outer check, after it has parsed
        // every chunk it already took.
        LoopFlag = false;
    }

    //数据队列
    private BlockingQueue<byte[]> datas1;
    /**
     * datas1 is filled by Add; datas2 holds the chunks the worker has moved over and is read only
     * by the worker.
     */
    private BlockingQueue<byte[]> datas2;
    /**
     * Largest packet accepted, counting both 0x7F markers; a packet that would be longer is
     * dropped.
     */
    private final int MAX_PACKAGE_LENGTH = 1500;
    private byte[] PackageBuffer = new byte[MAX_PACKAGE_LENGTH];
    private Socket socket;
    /**
     * A value above 0 means the chunk last polled into readbuf still has unread bytes from that
     * index; 0 means the next chunk must be polled.
     */
    private int ReadPos = 0;
    /**
     * Bytes of an unfinished packet already in PackageBuffer, starting with its opening 0x7F; 0
     * means the parser is looking for a start marker.
     */
    private int WritePos = 0;
    private volatile boolean LoopFlag = true;

    private Socket RemoteServer = null;
    private DeviceReceiver DevRcv = null;

    private boolean ConnectToRemoteServer() {
        return false;
    }

    private class ProcessThread implements Runnable {
        @Override
        public void run() {
            //最外2层循环，如果处理线程没有关闭就一直在，无数据就sleep，否则一直循环取出来
            while (LoopFlag) {
                // While nothing is queued, the worker waits in 2 ms sleeps.
                byte[] databuf = datas1.poll();
                if (databuf == null) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Server.logger.log(2, e.toString());
                    }
                } else {
                    //有数据就先从数据队列搬移到数据缓冲队列里面
                    while (databuf != null) {
                        // Every pending chunk is moved over before parsing, so one pass can join a
                        // packet split across chunks.
                        datas2.offer(databuf);
                        databuf = datas1.poll();
                    }
                    byte[] readbuf = null;
                    byte[] curbuf = datas2.peek();

                    while (true) {
                        // The loop stops only when no chunk is queued and the current one is used
                        // up.
                        if (curbuf == null && ReadPos <= 0) {
                            break;
                        }
                        // Inside a packet, the next 0x7F found is taken as its closing marker.
                        if (WritePos > 0) {
                            if (ReadPos == 0) {
                                readbuf = datas2.poll();
                            }
                            int pos = IndexOf(readbuf, 0, (byte) 0x7F);
                            if (pos >= 0) {
                                //一个包超过最大长度，出错了，丢弃该包
                                if (WritePos + pos + 1 <= MAX_PACKAGE_LENGTH) {
                                    // Example: WritePos 10 and a closing marker at pos 4 give a
                                    // 15-byte packet, copied from readbuf[0..4] into
                                    // PackageBuffer[10..14].
                                    System.arraycopy(readbuf, 0, PackageBuffer, WritePos, pos + 1);
                                    PackageProcess(PackageBuffer, WritePos + pos + 1);
                                }
                                // A new array is made after each packet, so the one just passed to
                                // PackageProcess is not written by later data; an oversized packet
                                // is dropped here too.
                                PackageBuffer = new byte[MAX_PACKAGE_LENGTH];
                                WritePos = 0;
                                // Bytes after the closing marker are parsed on the next pass,
                                // starting from ReadPos.
                                if (pos < readbuf.length - 1) {
                                    ReadPos = pos + 1;
                                } else {
                                    ReadPos = 0;
                                }
                            } else {
                                // With no closing marker, the whole chunk is added to the packet;
                                // if that would pass the limit, the partial packet is dropped
                                // instead.
                                if (WritePos + readbuf.length > MAX_PACKAGE_LENGTH)
                                //一个包超过最大长度，出错了
                                {
                                    WritePos = 0;
                                } else //不完整包
                                {
                                    System.arraycopy(readbuf, 0, PackageBuffer, WritePos, readbuf.length);
                                    WritePos = WritePos + readbuf.length;
                                    ReadPos = 0;
                                }
                            }
                        } else {
                            // Between packets, the parser looks for an opening 0x7F from ReadPos
                            // and skips any bytes before it.
                            if (ReadPos == 0) {
                                readbuf = datas2.poll();
                            }

                            int pos = IndexOf(readbuf, ReadPos, (byte) 0x7F);
                            //如果当前缓冲区没有7F，就舍弃
                            if (pos >= 0) {
                                //若不是缓冲区的最后一位
                                if (pos < readbuf.length - 1) {
                                    // The next 0x7F after the opening one closes the packet.
                                    int posend = IndexOf(readbuf, pos + 1, (byte) 0x7F);
                                    if (posend >= 0)//有完整包
                                    {
                                        // Example: markers at pos 2 and posend 9 give pkgSize 8,
                                        // with both markers included.
                                        int pkgSize = posend - pos + 1;
                                        if (WritePos + pkgSize <= MAX_PACKAGE_LENGTH) {
                                            System.arraycopy(readbuf, pos, PackageBuffer, WritePos, pkgSize);
                                            PackageProcess(PackageBuffer, WritePos + pkgSize);
                                        }

                                        PackageBuffer = new byte[MAX_PACKAGE_LENGTH];
                                        WritePos = 0;
                                        if (posend < readbuf.length - 1) {
                                            ReadPos = posend + 1;
                                        } else {
                                            ReadPos = 0;
                                        }
                                    } else//不完整包,把后面拷下来
                                    {
                                        // Example: an opening marker at 1490 in a 1500-byte chunk
                                        // keeps 10 bytes and waits for the rest in the next chunk.
                                        int pkgSize = readbuf.length - pos;
                                        if (WritePos + pkgSize > MAX_PACKAGE_LENGTH) {
                                            WritePos = 0;
                                        } else {
                                            System.arraycopy(readbuf, pos, PackageBuffer, WritePos, pkgSize);
                                            WritePos = WritePos + pkgSize;
                                        }
                                        ReadPos = 0;
                                    }
                                } else //要是最后一位是7f，那0就是7f
                                {
                                    // WritePos is 0 in this branch, so the packet starts with only
                                    // its opening marker and continues in the next chunk.
                                    PackageBuffer[WritePos] = 0x7f;
                                    WritePos = 1;
                                    ReadPos = 0;
                                }
                            } else {
                                // If the chunk has no marker at all, the rest of it is discarded.
                                ReadPos = 0;
                            }
                        }
                        // The queue is checked again after every step, so the loop goes on until
                        // all chunks are used.
                        curbuf = datas2.peek();
                    }
                }
            }
        }
    }

    /**
     * Called from the receive thread; the queue has no capacity limit, so put does not wait, and
     * an interrupt drops the chunk after logging.
     */
    public void Add(byte[] msg) {
        try {
            datas1.put(msg);
        } catch (InterruptedException e) {
            Server.logger.log(2, e.toString());
        }
    }

    /**
     * Returns the first index at or after startIndex that holds a0, or -1 if there is none or
     * startIndex is past the end.
     */
    private int IndexOf(byte[] bytes, int startIndex, byte a0) {
        int result = -1;
        for (int i = startIndex; i < bytes.length; i++) {
            if (bytes[i] == a0) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Only the first length bytes of buf form the packet.
     */
    public void PackageProcess(byte[] buf, int length) {
        Package pkg = new Package(buf, length);

        Package retpkg = null;
        // Only a packet that decoded reaches a device receiver; any other packet gets a reply
        // Package with byte value 3 and the packet's own ID, number and type.
        if (pkg.BufferStatus == Package.BUFFERSTATUS.DECODE) {
            // The receiver is picked by the DevType of the first decoded packet and kept for the
            // whole connection, whatever type later packets carry.
            if (DevRcv == null) {
                String cname = null;
                if (mReceivers.containsKey(pkg.DevType)) {
                    cname = mReceivers.get(pkg.DevType);
                }

                if (cname != null) {
                    // The loader hands loading to its parent. A missing class or a failed
                    // instantiation is logged and leaves DevRcv null, so the lookup is tried again
                    // on the next packet.
                    ClassLoader ld = new ClassLoader() {
                        public java.lang.Class<?> loadClass(String className) throws ClassNotFoundException {
                            return super.loadClass(className);
                        }
                    };

                    Class cls = null;
                    try {
                        cls = ld.loadClass(cname);
                    } catch (ClassNotFoundException e) {
                        Server.logger.log(2, "Load class failed!");
                        Server.logger.log(2, e.toString());
                    }
                    if (cls != null) {
                        try {
                            // The named class needs a no-argument constructor and must be a
                            // DeviceReceiver.
                            DevRcv = (DeviceReceiver) cls.newInstance();
                        } catch (InstantiationException e) {
                            Server.logger.log(2, e.toString());
                        } catch (IllegalAccessException e) {
                            Server.logger.log(2, e.toString());
                        }
                    }

                    if (DevRcv != null) {
                        DevRcv.SetRemoteEndPoint(socket.getRemoteSocketAddress());
                    }

                } else {
                    Server.logger.log(2, "There is no receiver for " + String.format("%08x", pkg.DevType));
                }
            }

            if (DevRcv != null) {
                retpkg = DevRcv.Process(pkg);
            } else {
                // With no receiver, the reply is the same as for a packet that failed to decode.
                retpkg = new Package(pkg.DeviceID, (byte) 3, pkg.PackageNumber, pkg.DevType, null, 0);
            }
        } else {
            retpkg = new Package(pkg.DeviceID, (byte) 3, pkg.PackageNumber, pkg.DevType, null, 0);
        }

        // The incoming packet is logged and the reply sent only while the socket reports
        // connected; if the receiver returns null, nothing is sent.
        if (socket.isConnected()) {
            Server.logger.log(1, socket.getRemoteSocketAddress().toString(), buf, length);
            if (retpkg != null) {
                SendToRemoteEndPoint(retpkg.ToBytesArray());
                Server.logger.log(1, "Return to " + socket.getRemoteSocketAddress().toString(), retpkg.ToBytesArray(), retpkg.ToBytesArray().length);
            }
        }
    }


    //发送数据
    private void SendToRemoteEndPoint(byte[] sendData) {
        // Write failures are logged and not passed on, so the worker keeps running.
        try {
            OutputStream os = socket.getOutputStream();
            if (os != null) {
                os.write(sendData);
                os.flush();
            }
        } catch (IOException e) {
            Server.logger.log(2, e.toString());
        }
    }
}
