/*
 * Runs one TCP session with a TV: the main loop drains send_que through TcpService, while the
 * inner RecvThread polls ts.ReadData every 500 ms. The two threads coordinate through netState,
 * isNeedReconn and bRun. A failed send or read marks the link down and asks for a reconnect. A
 * failed reconnect, a second consecutive failed connection check, or 30 s without received data
 * ends both loops and reports onConError(1); the last case also asks MultiService to start a new
 * connection. On exit the thread joins its receiver and decrements the shared mStat.
 */
package process.thread;

import android.util.Log;

import com.selnolix.protocol.AlivePacket;
import com.selnolix.service.MultiService;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import net.solvonix.TcpService;
import net.solvonix.TransportData;

import process.inf.ITcpConn;

import util.comm.myQueue;

/**
 * 
 * 功能:
 *      1,循环读取发送队列中的数据，发送数据到TV端，
 *      2, 使用轮询而不是selector 监听；
 */
public class TcpSndThread extends Thread
{
    private static final String TAG = "TcpSndThread";
    /**　当前的线程个数 */
    public static volatile int mStat = 0;
    public static Object lock_mStat = new Object();    
    /**
     * Time of the last onConSucc or stop; it starts at 0, so the first successful reconnect is
     * always reported.
     */
    private long lastTime = 0;
    private ITcpConn itc;
    private TcpService ts;
    /**
     * Guards send_que, a LinkedList that putData and the send loop reach from different threads.
     */
    private Object lock_obj = new Object();
    public volatile boolean bRun = true ;
    public volatile boolean isNeedReconn = false ;
    /**
     * False while the link is known to be down: the send loop stops draining and RecvThread stops
     * reading until a reconnect succeeds.
     */
    private volatile boolean netState = true;

    /**　发送给TV 端的队列（循环取数据，TCP 发送出去）*/
    public Queue<TransportData>  send_que = null;
    /**　如下是接收 Tv 端 的数据队列，挂载的是 byte[] 类型 */
    public myQueue[] recv_que = null;
    /**　是否需要更换队列的ID，bool */
    public boolean change_id_tag = false;
    /**　可写队列Id */
    public int used_que_id = 0;

    /**
     * Alive packet bytes, formatted once in the constructor into an array of AlivePacket.sizeOf()
     * bytes.
     */
    public byte[] mLivePacket = null;
    
    /**　定义一个子线程，处理从TV 收到的数据 */
    private RecvThread recvTh = new RecvThread();
    
    /**
     * Flips used_que_id between 0 and 1, the two indices of recv_que, only when change_id_tag is
     * set, and clears the flag so one request causes one flip.
     */
    public void updateQueueId()
    {
        if (change_id_tag)
        {
            if(used_que_id == 0) {
                used_que_id = 1;
            } else {
                used_que_id = 0;
            }
            
            change_id_tag = false;
        }
    }

    
    /**作用: 返回当前可写队列Id（0或1），需要时先切换*/
    public int getCanWriteQueueId()
    {
        // Applies the same pending flip as updateQueueId before returning, so the caller always
        // gets the index that is current after the request.
        if (change_id_tag)
        {
            Log.e(TAG, "getCanWriteQueueId change: "+used_que_id);
            if(used_que_id == 0) {
                used_que_id = 1;
            } else {
                used_que_id = 0;
            }
            Log.e(TAG, "getCanWriteQueueId: "+used_que_id);
            change_id_tag = false;
        }
        
        return used_que_id;
    }
    
    public TcpSndThread(TcpService ts, ITcpConn tc)
    {
        this.ts = ts;
        this.itc = tc;
        this.send_que = new LinkedList<TransportData>();

        this.recv_que = new myQueue[2];
        recv_que[0]   = new myQueue<byte[]>();
        recv_que[1]   = new myQueue<byte[]>();

        AlivePacket alivePacket = new AlivePacket();
        mLivePacket = new byte[alivePacket.sizeOf()];
        alivePacket.format(mLivePacket);
    }

    /** 描述:加入酬载数据到发送数据消息队列 */
    public void putData(byte[] buf)
    {
        // Only enqueues; the bytes go out on a later pass of run(), in the order they were
        // offered.
        TransportData td = new TransportData();
        td.buf = buf;
        try
        {
            synchronized (lock_obj)
            {
                send_que.offer(td); // append td to send_que
            }
        }
        catch (NoSuchElementException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void Sleep(int timeout)
    {
        try
        {
            sleep(timeout);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
    
    public void run()
    {
        Log.i("SndThread", "SndThread enter");

        int loop     = 0; // 循环计数，定期检查连接状态
        int number   = 0; // 重复重连接
        // With a limit of 1, the first failed periodic check triggers a reconnect and a second
        // consecutive failure stops the thread.
        int MAX_CONNECT_NUM = 1; // 最大值次数
        boolean isSend  = false; // 是否向网络发送数据
        int numSend = 0; // 已经向网络发送数据的次数

        recvTh.start(); //开启收包 线程
        // Resets the static receive timestamp so the 30 s silence check counts from start-up.
        TcpService.successRecvDataTime = System.currentTimeMillis();
        while (bRun) // 发送线程总是启动 循环运行
        {
            TransportData td = null;
            // Idle passes sleep 10 ms, so with nothing queued the 300-pass check below runs about
            // every 3 s; busy passes do not sleep, so it runs sooner while sending.
            if (send_que.isEmpty() || !netState)
            {
                Sleep(10);
                // 如果发送接收的FIFO为空 或者 网络不通
                isSend  =  false;
                numSend =  0;
            }
            else
            {
                try
                {
                    // 加锁操作队列
                    synchronized (lock_obj)
                    {
                        // 取出一个要发送的数据
                        td = send_que.poll();
                    }
                     
                    // A failed send closes the connection and leaves recovery to the reconnect
                    // step later in the same pass.
                    if (td != null) // 是否成功取到数据
                    {
                        isSend  = true;
                        numSend = numSend + 1;
                        // 把数据发送出去
                        if (!ts.sendData(td)) // 发送失败
                        {
                            // 关闭网络连接
                            ts.closeConnect();
                            // 把连接状态置为false
                            netState = false;
                            // 需要重新连接
                            isNeedReconn = true;
                        }
                    }
                    
                }
                catch (NoSuchElementException e)
                {
                    e.printStackTrace();
                    continue;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    continue;
                }
            }

            loop++; // 循环次数
            // Skipped while netState is false, because a reconnect is already pending or the link
            // is being rebuilt.
            if (loop > 300 && netState) // 检查连接状态
            {
                Log.i("TcpSndThread", "loop: "+loop+" isSend "+isSend +" isNeedReconn "+isNeedReconn+" "+
                        ts.icount_timeout+"thread_id"+this.getName());
                loop = 0; // 清零
                
                if (!ts.isConnect())
                {
                    //与服务器的连接断开。
                    ts.closeConnect();
                    netState = false;

                    // number goes back to 0 after any successful check, so only consecutive
                    // failures count toward the limit.
                    if (number == MAX_CONNECT_NUM)
                    {
                        itc.onConError(1);

                        lastTime = System.currentTimeMillis();
                        bRun = false;
                    }
                    else
                    {
                        number++;
                        isNeedReconn = true;
                    }
                }
                else
                {
                    number = 0;
                }
            }
            

            // Reached after a send failure, a read failure in RecvThread or a failed periodic
            // check; a failed reConnect ends the thread.
            if (isNeedReconn)   //如果需要重新 连接
            {
                Log.i("TcpSndThread", "isNeedReconn = true: "+isNeedReconn+" "+ts.icount_timeout);
                isNeedReconn = false;
                // 重新连接
                if (!ts.reConnect())
                {// 连接失败
                    netState = false;
                    itc.onConError(1);
                    
                    lastTime = System.currentTimeMillis();
                    bRun = false;
                }
                else
                {// 连接成功
                    netState = true;
                    // 距上次通知超过5秒才通知连接成功
                    if (System.currentTimeMillis() - lastTime > 5 * 1000)
                    {
                        itc.onConSucc();
                        lastTime = System.currentTimeMillis();
                    }
                }
            }
            
            //如果30秒没收到数据，断掉网络重连
            if( (System.currentTimeMillis() - TcpService.successRecvDataTime) > 30*1000)
            {
                // The receive timestamp is static; once it has not moved for over 30 s, this
                // session is abandoned and a new connection to the same server and port is
                // requested.
                Log.e(TAG, "System.currentTimeMillis() - ts.successRecvDataTime) > 30*1000");
                
                // 关闭网络连接
                ts.closeConnect();
                // 停止本线程
                bRun = false;
                // 通知连接错误
                itc.onConError(1);
                
                MultiService.service.startOneReconnect(ts.svr_ip, 3000, ts.svr_port);
                // Reset so a new session starts with a full 30 s before this check can fire again.
                TcpService.successRecvDataTime = System.currentTimeMillis();
                // 把连接状态置为false
                netState = false;
            }
        }

        
        try
        {
            // RecvThread also loops on bRun, so join returns once it finishes its current pass.
            recvTh.join();
            recvTh = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Log.e(TAG, "SndThread quit");
        synchronized(lock_mStat)
        {
            mStat--;
        }
    }


    /**
     * Polls ts.ReadData every 500 ms while the link is up: a positive result resets
     * ts.icount_timeout, a negative one marks the link down and requests a reconnect, and zero
     * changes nothing.
     */
    private class RecvThread extends Thread
    {
        public void run()
        {

            Log.i("SndThread", "recvThread enter");
            while (bRun)
            {
                if(netState)
                {
                    int readAliveState = ts.ReadData();
                    if (readAliveState != 0)
                    {
                        if (readAliveState > 0)
                        {
                            ts.icount_timeout = 0;
                        }
                        else
                        {
                            // 接收数据异常,与服务器的连接断开
                            netState     = false;
                            isNeedReconn = true; // 需要重新连
                            
                            Log.i("TcpSndThread", "isNeedReconn = true: "+isNeedReconn+" "+ ts.icount_timeout);
                        } 
                    }
                }
                Sleep(500);
            }
            Log.e(TAG, "recvThread quit");
        }
    }
    
}
