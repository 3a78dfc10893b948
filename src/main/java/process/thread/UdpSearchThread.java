/*
 * Listens on UDP port 8000 for device broadcasts and adds each decoded sender to
 * BroadThread.connMap, using the same key scheme as BroadThread's Receiver. The constructor binds
 * the socket with a 5 s receive timeout and builds a device info packet from Build.MODEL. listen()
 * starts the Listener on a new thread, and unListen() stops it by closing the socket. unListen()
 * must come after listen(), since it interrupts the thread that listen() created.
 */
package process.thread;

import android.os.Build;
import android.util.Log;

import com.selnolix.protocol.SendUdpInfoPacket;
import com.selnolix.service.MultiService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import util.comm.ActionEventConfig.DeviceType;
import util.comm.ToolClass;

/**
 * 此类，作用为监听TV端广播的数据包（udp-8000 端口），获取TV端信息
 */
public class UdpSearchThread {

    private static final String TAG = "UdpSearchThread";
    // 端口号udp-8000
    private static final short UDP_REV_PORT = 8000;
    //of sending packet 
    private static final short UDP_SEND_PORT = 8009;
    // of recv timeout
    private static final short  SET_TIMEOUT = 5000;  

    private DatagramSocket socket;
    private String devName = null;
    private SendUdpInfoPacket devPacket = null;
    private static final String DEF_NAME = "mobile device";
    private Thread thread = null;
    private byte[] buff = null; 
  

    public UdpSearchThread()
    {
        try
        {
            // If binding fails, the error is only printed and socket stays null, so the Listener
            // loop never runs.
            socket = new DatagramSocket(UDP_REV_PORT);
            socket.setSoTimeout(SET_TIMEOUT);
        }
        catch(SocketException e)
        {
            e.printStackTrace();
        }
        
        GetDeviceName();
        // The packet is sized from the model name's length and marked with the mobile device type.
        devPacket = new SendUdpInfoPacket(devName.length());
        devPacket.SetDeviceInfo(0, (short) 3, (short) DeviceType.MOBILE.getValue(), devName);
        buff = new byte[devPacket.sizeOf()];
        devPacket.format(buff);
        Log.e(TAG, "devPacket: "+devPacket.printf(buff));
    }
    
    public void listen()
    {
        thread = new Thread(new Listener());
        thread.start();
    }
    
    public void unListen()
    {
        thread.interrupt();
        if (socket != null)
        {
            // Closing makes the blocked receive throw, and the Listener's loop condition then sees
            // the socket closed and ends.
            socket.close();
        }
    }

    //获取设备的名字
    private void GetDeviceName()
    {
        devName = Build.MODEL;
        Log.e("devName", devName);
    }
    
    /**此线程，是侦听TV主动广播的数据包，以获取相应的TV信息包*/
    protected class Listener implements Runnable {
        public void run()
        {
            // Timeouts and other I/O errors are swallowed; each 5 s timeout lets the loop recheck
            // whether the socket has been closed.
            while (socket != null && !socket.isClosed()) {
                try {
                    byte[] buffer = new byte[128];
                    DatagramPacket r_packet = new DatagramPacket(
                            buffer, buffer.length);
                    socket.receive(r_packet); // 阻塞读取数据
                    
                    if (buffer.length < 1) {
                        Log.e(TAG, "recv packet buffer.length: "
                                + buffer.length);
                    }
                    if (buffer.length > 0) {
                        // BroadThread broadcasts to this same port 8000, which is why packets
                        // carrying the local Wi-Fi address are dropped below.
                        String ip = r_packet.getAddress().toString()
                                .split("/")[1];
                        Log.e(TAG, "ip.indexOf(\".\") > 0 " + ip
                                + " sendingBroad111 port: "
                                + r_packet.getPort());

                        // 过滤掉本机发出的数据包
                        if (!MultiService.getWiFiIpAddress().equals(ip)
                                && r_packet.getLength() > 12) { // 是否为同IP地址，不是再判断
                                                         // 如果长度少于12，则不属于合法包信息
                            String strInfo = BroadThread.ByteToString(buffer);
                            if (strInfo != null) {
                                Log.e(TAG, "ip: " + ip + " receive broad buffer: " + strInfo);
                                // Same key as BroadThread's Receiver (converted address minus
                                // sender port); whichever thread stores a key first keeps its
                                // entry.
                                if (null == BroadThread.connMap.get(ToolClass
                                        .getStringIpToLong(ip)
                                        - r_packet.getPort())) {
                                    BroadThread.connMap.put(ToolClass
                                            .getStringIpToLong(ip)
                                            - r_packet.getPort(), ip + "&"
                                            + strInfo);
                                }
                            }
                        }
                    }
                } catch (IOException e) {

                }
            }
        }
    }


}
