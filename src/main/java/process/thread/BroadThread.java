/*
 * Periodically broadcasts a discovery packet from local UDP port 8009 to port 8000 and collects
 * the replies into the shared connMap. Each entry maps a key built from the sender's address and
 * port to "ip&" plus the decoded reply. The constructor binds the socket and builds the packet.
 * run() starts the Receiver thread and a UdpSearchThread listener, sends until run_flag is
 * cleared, then closes the socket and stops both helpers. Other threads steer the loop only
 * through run_flag, clear_flag (via ClearDataSet) and g_buffer, and the loop reads these once per
 * 500 ms pass.
 */
package process.thread;

import android.os.SystemClock;
import android.util.Log;

import com.selnolix.protocol.BaseProtocol;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.altevel.UdpService;

import util.comm.ToolClass;

/**
 * 
 * 功能：
 *      1, 发送UDP 广播报文，提供 TV 端的设备进行查找及连接，
 */
public class BroadThread extends Thread
{
    private static final String TAG = "BroadThread";
    
    /**
     * Shared by the sending loop and Receiver; Receiver leaves its loop once it sees this set to
     * null at the end of run().
     */
    private DatagramSocket s_socket ;
    private DatagramPacket s_packet;
    private static final int UDP_BUFF_SIZE      = 128;         //收发数据包最大 128Bytes
    /**
     * Receive timeout in milliseconds; it makes Receiver's blocking receive return regularly, so
     * the loop can notice that the socket was nulled.
     */
    private static final int SO_TIME_OUT        = 500;      //接收超时设置
    private static final int UDP_SESSION_PORT   = 8009;         //绑定本地服务端口号
    private static final int UDP_DEST_PORT      = 8000;         //目标通信端口号

    private byte[] s_buffer = null;
    /**
     * Replacement payload set by other threads; on its next pass the loop builds a new broadcast
     * packet from it and sets it back to null.
     */
    public byte[] g_buffer  = null;

    /**
     * True during the start-up phase of twenty sends, one per 500 ms pass.
     */
    private boolean bFirstOpt = true;

  //标识是否运行，false 时退出循环
    public volatile boolean run_flag  ;
    /**
     * Set by ClearDataSet and acted on at the top of the next pass, so the map is emptied at most
     * about 500 ms later.
     */
    public volatile boolean clear_flag;

    /**　已发现的设备：key 为 IP 数值减去端口号，value 为 ip&设备信息 */
    public static Map<Long, String> connMap = new ConcurrentHashMap<Long, String>();
    
    //标识，是否清空connMap
    private static int TIMESCOUNT = 3 ;
    /**
     * Counts down slow-phase sends, and every third one empties connMap so devices that stopped
     * replying drop out; it is static, so all instances share it.
     */
    private static int timeClear = TIMESCOUNT ;

    /**
     * Throws IOException if port 8009 cannot be bound; broad_packet becomes the initial payload.
     */
    public BroadThread(byte[] broad_packet) throws IOException
    {
        run_flag   = true;
        clear_flag = false;
        Log.d(TAG, "BroadThread: "+broad_packet.length);
        InetAddress address = UdpService.CreateInetAddress(UdpService.BROADCAST_ADDRESS);
        s_socket            = UdpService.CreateBroadUdpSocket(UDP_SESSION_PORT, SO_TIME_OUT);
        if (s_socket == null)
        {
            throw new IOException("UDP port " + UDP_SESSION_PORT + " cannot be bound");
        }

        s_buffer = broad_packet;
        s_packet = UdpService.CreateDatagramPacket(s_buffer, s_buffer.length, address, UDP_DEST_PORT);
    }
    
    public void ClearDataSet()
    {
        clear_flag = true;
    }
    
    @Override
    public void run()
    {
        Log.d(TAG, "BroadThread running ......" + Thread.currentThread().getName());

        // Counts up to 20 in the start-up phase, then counts down the skipped passes between
        // slow-phase sends.
        int icount = 0;
        Thread revThread = new Thread(new Receiver());
        revThread.start();
        
        UdpSearchThread ut = new UdpSearchThread();
        ut.listen();

        //此处运行标识，命令控制,run_flag=false时，退出循环
        while (run_flag)
        {
            try
            {
                if (clear_flag)
                {
                    connMap.clear();
                    Log.d(TAG, "BroadThread connMap.clear() ......" + Thread.currentThread().getName());
                    clear_flag = false;
                }

                if (g_buffer != null)
                {
                    s_buffer = g_buffer;
                    InetAddress address = UdpService.CreateInetAddress(UdpService.BROADCAST_ADDRESS);
                    s_packet = UdpService.CreateDatagramPacket(s_buffer, s_buffer.length, address, UDP_DEST_PORT);
                    Log.i(TAG, "new create a broadcast packet!");
                    g_buffer = null;
                }

                // Worked timing: passes 1 to 20 each sleep 500 ms and send, about 10 s of fast
                // sends; icount is then 20, so the first slow send comes after 21 skipped passes
                // (20 down to -1), and after that icount is reset to 10, giving 11 skipped passes,
                // about 5.5 s, between sends.
                if (bFirstOpt)
                {
                    icount++;
                    if (icount >= 20)
                    {
                        bFirstOpt = false;
                    }
                    sleep(500);
                }
                else
                {
                    // 之后每隔若干个周期才发送一次广播
                    if (icount >= 0)
                    {
                        icount--;
                        Thread.sleep(500);
                        continue;
                    }
                    icount = 10;
                    // timeClear starts at 3, so the map is cleared on the third slow send and then
                    // on every third one after it, roughly every 16.5 s.
                    if (--timeClear == 0)
                    {
                        connMap.clear();
                        timeClear = TIMESCOUNT;
                    }
                }

                // A null socket ends the loop instead of retrying sends forever.
                if (s_socket != null)
                {
                    s_socket.send(s_packet);
                    Log.i(TAG, "back already send a broadcast packet," + "go to recv packet ......");
                }
                else
                {
                    break;
                }
            }
            catch (InterruptedException e)
            {
                // An interrupted sleep or a failed send is only logged; the loop keeps running
                // until run_flag is false.
                Log.d(TAG, "e " + e.getMessage());
            }
            catch (IOException e)
            {
                Log.d(TAG, "e " + e.getMessage());
            }
        }
        
        // Closing makes a blocked receive in Receiver fail, and Receiver then exits once s_socket
        // is nulled after the one-second pause below.
        if (s_socket != null)
        {
            s_socket.close();
        }
        interrupt();
        revThread.interrupt();
        
        // Closes the UdpSearchThread socket so its Listener loop ends too.
        ut.unListen();
        SystemClock.sleep(1000);
        s_socket = null;
    }


    /**
     * Reads replies to the broadcast on the same socket; timeouts and other I/O errors are
     * swallowed and the loop simply receives again.
     */
    protected class Receiver implements Runnable
    {
        public void run()
        {
            while (true)
            {
                try
                {
                    // A fresh buffer for every packet, because the decoded string is built from
                    // the whole buffer rather than only the received length.
                    byte[] buffer = new byte[UDP_BUFF_SIZE];
                    DatagramPacket r_packet = UdpService.CreateDatagramPacket(buffer, buffer.length);
                    if (s_socket == null)
                    {
                        break;
                    }
                    s_socket.receive(r_packet);

                    if(r_packet.getLength() <1)
                    {
                        Log.e(TAG, "recv packet buffer.length: "+r_packet.getLength());
                    }
                    // Replies of 12 bytes or fewer cannot hold the fixed header plus a name, so
                    // they are ignored.
                    if (r_packet.getLength() > 12)
                    {
                        // InetAddress.toString() gives "hostname/address", so the part after the
                        // slash is the literal address, e.g. "/a.b.c.d" yields "a.b.c.d".
                        String ip = r_packet.getAddress().toString().split("/")[1];
                        Log.e(TAG, "ip.indexOf(\".\") > 0 " + ip + " sendingBroad port: "+r_packet.getPort());
                        if (ip.indexOf(".") > 0)
                        {
                            String strInfo = ByteToString(buffer);
                            Log.e(TAG, "ip.indexOf(\".\") > 0 " + ip + " sendingBroad buffer: "+strInfo);
                            // The key is the converted address minus the sender port, so one host
                            // replying from two ports makes two entries; the first reply for a key
                            // is kept until the map is cleared.
                            if (null == connMap.get(ToolClass.getStringIpToLong(ip) - r_packet.getPort()))
                            {
                                connMap.put(ToolClass.getStringIpToLong(ip) - r_packet.getPort(), ip + "&" + strInfo);
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    //解析byte
    public static String ByteToString(byte[] byt)
    {
        // Decodes a device packet into "plen&cmd&id&version&type&name&port". Bytes 0-1, 2-3, 4-7,
        // 8-9 and 10-11 are read through BaseProtocol from copies padded with one zero byte, and
        // bytes 12 onward are a UTF-8 name. Returns an empty string under 12 bytes and null when
        // the name part has at most one byte.
        String txt_s = "";

        String name = null;
        String tcp_port = null;
        
        if (byt.length < 12)
        {
            return txt_s;
        }

        // The length check above guarantees at least 12 bytes, so this array always has 3 bytes.
        byte[] plen_s = new byte[byt.length >= 3 ? 3 : byt.length];
        System.arraycopy(byt, 0, plen_s, 0, 2);     //取两个byte位
        plen_s[2] = 0;
        short plen = BaseProtocol.byteToShort(plen_s);      //包的长度

        byte[] cmd_s = new byte[3];
        System.arraycopy(byt, 2, cmd_s, 0, 2);
        cmd_s[2] = 0;
        short cmd = BaseProtocol.byteToShort(cmd_s);

        byte[] id_s = new byte[5];
        System.arraycopy(byt, 4, id_s, 0, 4);
        id_s[4] = 0;
        int id = BaseProtocol.byteToInt(id_s);

        byte[] dev_version_s = new byte[3];
        System.arraycopy(byt, 8, dev_version_s, 0, 2);
        dev_version_s[2] = 0;
        short dev_version = BaseProtocol.byteToShort(dev_version_s);
        
        byte[] dev_type_s = new byte[3];
        System.arraycopy(byt, 10, dev_type_s, 0, 2);
        dev_type_s[2] = 0;
        short dev_type = BaseProtocol.byteToShort(dev_type_s);
        
        byte[] name_s = new byte[byt.length >= 12 ? byt.length - 12 : 0];
        System.arraycopy(byt, 12, name_s, 0, byt.length - 12);
        
        if (name_s.length <= 1)
        {
            return null;
        }
        try {
            name = new String(name_s, "UTF-8") ;
            // An optional "[port:N]" tag carries the TCP port: "Hall TV[port:9000]" yields port
            // "9000" and name "Hall TV", and without a tag the port is "8001".
            int portStart = name.indexOf("[port:");
            int portEnd   = portStart >= 0 ? name.indexOf("]", portStart + 6) : -1;
            if (portStart >= 0 && portEnd >= 0)
            {
                tcp_port = name.substring(portStart + 6, portEnd);
                name      = name.substring(0, portStart);
            }
            else
            {
                /*定义tcp default port */
                tcp_port = "8001";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // trim() also strips the trailing zero bytes left over when a whole receive buffer is
        // passed in.
        txt_s = plen + "&" + cmd + "&"
                + id + "&" + dev_version + "&"
                + dev_type + "&" + name.trim() + "&"+tcp_port;

        return txt_s;
    }

}
