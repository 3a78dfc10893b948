/*
 * Runs one blocking TCP link to a device server. createConnect opens the socket and streams,
 * isConnect sends the owning thread's heartbeat packet, sendData writes whole buffers, and
 * ReadData splits received bytes into length-prefixed frames, most of which go into the owning
 * thread's receive queue and out as broadcasts. Exceptions without a message are counted in
 * icount_timeout, and isConnect and ReadData report a disconnect once 15 pile up; connecting,
 * closing or receiving bytes resets the count. A static table shared by all instances records
 * which server addresses are connected.
 */
package net.solvonix;

import android.util.Log;

import com.selnolix.protocol.BaseProtocol;
import com.selnolix.service.MultiService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import process.thread.TcpSndThread;

public class TcpService{
	
	public int icount_timeout = 0;//超时计数
	/**
	 * 15 exceptions without a message in a row request a disconnect; a read timeout has a message,
	 * so it is not counted here.
	 */
	private final int sockettimeoutcount = 15;//定义心跳超时的计数
	/**
	 * Serves as both the connect timeout in createConnect and the read timeout, in milliseconds.
	 */
	private final int sotimeout = 10000;//定义套接字超时
	private  boolean isConnect = false;
   
	public int svr_port;
	public String svr_ip;
	private Socket sock;   
	private  DataInputStream reader;
	private  DataOutputStream writer;  
	private InputStream ips;//保存套接字 的读对象
	private OutputStream ops;

	private byte[] r_buffer = new byte[10240];
	private byte[] w_buffer = new byte[10240];
	/**
	 * Stays all zeros; ReadData copies it over the unused tail of r_buffer before each read.
	 */
	private byte[] zerobuf = new byte[10240];
	/** Bytes of a frame not yet whole, kept at the start of r_buffer for the next read. */
	private int r_pending = 0;
	
	private static final String TAG = "TcpService";  

	public TcpSndThread belongThread;
	/**
	 * Shared by all instances: the wall-clock time of the latest read that returned bytes, set
	 * even when the frames are not yet whole.
	 */
	public static long successRecvDataTime = 0;
	
    public final static int cacheSize = 24;
	/**
	 * Because this is static, all instances share it: createConnect puts the server address in the
	 * first free slot, and closeConnect clears the first slot containing it. With all 24 slots
	 * taken, the address is not recorded.
	 */
	public static String[] thread_ip_used_que = new String[cacheSize];
	public void setTcpServiceThread(TcpSndThread bt) {
		belongThread = bt;
	}
	// 该函数用于关闭TCP连接，并输出相应状态信息
	public int closeConnect() {	        
		Log.i(TAG, "closeConnect");
        int ret_code = 0;
        try {
		    // On the first createConnect, sock is still null, so this throws NullPointerException,
		    // the catch returns -1, and createConnect carries on regardless.
		    if(sock.isClosed() != true) {
		    	writer.flush();
		        if(sock.isInputShutdown() != true) {
		            sock.shutdownInput();
		        }
		        if(sock.isOutputShutdown() != true) {
		            sock.shutdownOutput();
		        }
		        reader.close();
		        writer.close();
		        sock.close();
		        sock = null;
		        
		        int i;
		        for(i = 0; i < cacheSize; i ++)
		        {
		           // Matching is by substring, so an entry that merely contains svr_ip also
		           // matches; only one slot is freed per close.
		           if(thread_ip_used_que[i] != null && thread_ip_used_que[i].indexOf(svr_ip)>=0)
		           {
		             thread_ip_used_que[i]=null;
		             break;
		           }
		        }
		        Log.i(TAG, "socket closed success!");
		        icount_timeout = 0;
		        ret_code = 0;
		    } else {
		    	ret_code = 1;
		    	Log.i(TAG, "socket has closed,no need to close!" + svr_ip);
		    }
        } catch(Exception err) {
            Log.i(TAG, "close socket, Exception\t" + err.getMessage());
            ret_code = -1;
        }
        return ret_code; //0:连接断开成功 1:已经断开 -1:连接关闭可能发生异常或者已经断开
	}
	// 该函数用于创建TCP连接，并输出相应状态信息
   public boolean createConnect(String ip, int port) {
	   Log.i(TAG, "createConnect");
	   boolean ret=true;
	   //关闭原有连接
	   closeConnect();
       svr_ip=ip;
       svr_port=port;          
       try {          	   
           //创建套接字
  	       InetAddress svraddr = InetAddress.getByName(svr_ip);
  	       Log.i(TAG, "socket has created: "+svr_ip);
  	       sock=new Socket();
  	       // Connect waits at most sotimeout, 10 s, before throwing SocketTimeoutException, which
  	       // the IOException catch turns into false.
  	       sock.connect(new InetSocketAddress(svraddr,svr_port),sotimeout);
           Log.i(TAG, "socket has created: " + svr_ip);
           
           //无延时，有保持，设定超时，发送缓冲，接收缓冲
           ips = sock.getInputStream();   
           ops = sock.getOutputStream();
           
           writer = new DataOutputStream(ops);
       
           reader = new DataInputStream(ips);
           // Without this reset, bytes kept from the previous connection would be parsed as the
           // start of a frame on this one.
           r_pending = 0;
           //设定超时Android默认为0，阻塞。现为10秒
           sock.setTcpNoDelay(true);
           sock.setKeepAlive(true);
           // Reads block at most 10 s, then throw; the timeout's exception has a message, so
           // ReadData takes it as an error and asks for a disconnect.
           sock.setSoTimeout(sotimeout);
           sock.setReceiveBufferSize(32*1024);
           sock.setSendBufferSize(32*1024);
           Log.i(TAG, "socket has created (" + ip + ", " + port + ")");
           
		   int i;
           for(i = 0; i < cacheSize; i ++)
           {
             if(thread_ip_used_que[i] == null)
             {
                thread_ip_used_que[i]=svr_ip;
                break;
             }
           }
           icount_timeout=0;
       } catch(UnknownHostException e) {
           Log.i(TAG, "create socket, UnknownHostException\t"+e.getMessage());
           ret=false;
       } catch(IOException e) {         
           Log.i(TAG, "create socket, Exception\t"+e.getMessage());
           ret=false;
       }
       return ret;
   }
   
	//重新连接
   public boolean reConnect() {	   
	   boolean ret = true;
	   Log.i(TAG, "to reConnect ");
	   try {
           //创建套接字
           InetAddress svraddr = InetAddress.getByName(svr_ip);
           sock=new Socket();
           SocketAddress remoteaddr = new InetSocketAddress(svraddr, svr_port);
           sock.connect(remoteaddr, 3000);
           Log.i(TAG, "sock to reConnect......");
           
           sock.setTcpNoDelay(true);
           sock.setKeepAlive(true);
           sock.setSoTimeout(sotimeout);
           sock.setReceiveBufferSize(32*1024);
           sock.setSendBufferSize(32*1024);
           
           //创建数据流对象
           ips = sock.getInputStream();
           ops = sock.getOutputStream();
           writer = new DataOutputStream(ops);
           reader = new DataInputStream(ips);
           r_pending = 0;
           try {
				if(sock.isConnected() == true) {
					Log.i(TAG, "reConnect success");
					icount_timeout = 0;
				} else {
					Log.i(TAG, "reConnect failed");
					ret = false;
				}
			} catch (Exception err) {
				Log.i(TAG, "reConnect failed");
				ret = false;
			}
       } catch (Exception err) {
			Log.i(TAG, "create SOCKET failed:"+svr_ip+":"+svr_port+err.getMessage());
			ret = false;
			return ret;
		}
        return ret;
    }
   //发送心跳包判断tcp是否已连接，true表示已连接
   public boolean isConnect() {
	   boolean ret_code = true;
	   Log.i(TAG, "isConnect");
       // A message-less exception counts toward the limit of 15. An IOException with a message
       // reports a disconnect at once, while any other exception with a message is only logged and
       // still returns true.
       try {
    	   //本地端没有检查到异常，长时间没有数据交互也没关系
    	   writer.write(belongThread.mLivePacket, 0 , belongThread.mLivePacket.length);
    	   writer.flush();
      	   // Records that a heartbeat got through; from then on ReadData counts its message-less
      	   // exceptions.
      	   isConnect = true;
       } catch (IOException e) {
	       if(e.getMessage()== null){
	    	   icount_timeout ++;
	    	   if(this.icount_timeout >= this.sockettimeoutcount) {
	    		   ret_code = false;//需要进行断开控制
	    	   }
	       }else {
	    	   Log.i(TAG, "IOException beat has sent failed or read data failed "+e.getMessage());
	    	   ret_code = false;
	       }
       }catch (Exception e) {
    	   if(e.getMessage()== null) {
    		   icount_timeout ++;
	    	   if(this.icount_timeout >= this.sockettimeoutcount) {
	    		   ret_code = false;//需要进行断开控制
	    	   }
    	   }else if(e.getMessage() != null){
    		   Log.i(TAG, "Exception beat has sent failed or read data failed "+e.getMessage());
    	   }
       }
       return ret_code;
   }
   //发送数据
   public boolean sendData(TransportData td){
       // Returns false on any exception without touching icount_timeout, leaving disconnect
       // decisions to isConnect and ReadData.
       boolean ret = false;
       try {
          writer.write(td.buf,0,td.buf.length);
          writer.flush();
          Log.w(TAG, "socket has sent");
          ret = true;
       } catch(Exception e) {
           Log.e(TAG, "send socket, Exception\t" + e.getMessage());
       }
       return ret;
   }
   //读取消息
   public int ReadData() {	   
	   int ret_code = 0;
	   try{
  		   // Zeroing after the pending bytes makes header bytes beyond len read as 0.
  		   System.arraycopy(zerobuf, 0, r_buffer, r_pending, r_buffer.length - r_pending);
           // End of stream returns -1: the else branch asks for a disconnect.
           int len = reader.read(r_buffer, r_pending, r_buffer.length - r_pending);

           if(len>0) {
        	   // The new bytes follow the pending ones, so the frame walk always starts at offset
        	   // 0 over the combined length.
        	   len += r_pending;
        	   r_pending = 0;
        	   icount_timeout = 0;
               Log.i(TAG, "reader recv data len :" + len);
               //需要加上收到一个完整数据报文才做此动作
               successRecvDataTime = System.currentTimeMillis();
	           //从数据包中提取数据
	           int index = 0;
	           short pro_type = 0;
	           short data_len = 0;
	           byte[] t1 = new byte[3];
	           while(len > index)//这个包里还有数据
	           {
	              //计算协议类型
	              System.arraycopy(r_buffer, index + 2, t1, 0, 2);
	              t1[2] = 0x00;
	              int i_pro_type = 0;
	              pro_type = BaseProtocol.byteToShort(t1);
	              if(pro_type < 0) {
	            	  // Widens the type to its unsigned value, so a raw -1 becomes 65535 and can
	            	  // be compared with 16385.
	            	  i_pro_type |= 0x0000FFFF & pro_type;
	              }else {
	            	  i_pro_type =pro_type;
	              }
	              //计算数据长度
	              System.arraycopy(r_buffer, index + 0, t1, 0, 2);
	              t1[2] = 0x00;
	              data_len = BaseProtocol.byteToShort(t1);
	              // A frame that the stream has not yet given whole waits for the next read.
	              if(index + 4 > len || (data_len >= 0 && data_len <= r_buffer.length - 4 && index + 4 + data_len > len)) {
	            	  // For example, with 10 bytes and a frame at index 6 whose length is 8, 6 + 4
	            	  // + 8 = 18 exceeds 10, so 4 bytes move to the front and r_pending becomes 4;
	            	  // ret_code is still 1.
	            	  r_pending = len - index;
	            	  System.arraycopy(r_buffer, index, r_buffer, 0, r_pending);
	            	  break;
	              }

	              //协议类型16385的报文不分发，直接跳过
	              if(i_pro_type != 16385){
	            	  //如果数据个数有误
		              if((data_len > r_buffer.length)||(data_len < 0)||(index + 4 + data_len > len)){
	                      // A length that is negative, too large for the buffer or beyond the
	                      // received bytes ends this read with 2. The rest of the bytes are
	                      // dropped, since r_pending is already 0.
	                      Log.e(TAG, "ReadData is error: len is "+data_len + " exceeds received data " + len);
	                      return 2;
		              }
		              // The copy includes the 4-byte header, so receivers get the whole frame.
		              byte[] buf = new byte[data_len+4];            
		              System.arraycopy(r_buffer, index, buf, 0, data_len+4);
		              for(int j=0;j < buf.length;j++)
		            	  Log.i(TAG, "data["+j+"]"+buf[j]); 
		              belongThread.recv_que[belongThread.getCanWriteQueueId()].add(buf);
		              //将信令分发给界面上的多个客户
		              MultiService.sendBroadByteMsg(buf);//通知上层数据的到来的消息处理
	              }
	              // Moves past header and data for every frame, including skipped type 16385
	              // frames, to the next frame's header.
	              index += 4 + data_len;
	           }
	           ret_code = 1;
           } else {
        	   Log.i(TAG, "reader.read() <= 0 " + len);
        	   if(len < 0) {
        		   ret_code = -1;//需要进行断开控制
        	   }
           }
       } catch(Exception e) {   //非阻塞超时异常判断
           if(e.getMessage() == null) {
        	   if(isConnect == true) {//心跳发送成功过才进行超时计数
        		   this.icount_timeout ++;
        	   }
        	   // This check runs even when the count was not raised above, so a count that
        	   // isConnect already brought to 15 still returns -1.
        	   if(this.icount_timeout >= this.sockettimeoutcount)
        	   {
        		   ret_code = -1;//需要进行断开控制
        	   }
           }else {
        	   Log.i(TAG, "try to ReadData socket, Exception\t"+e.getMessage());
        	   ret_code = -1;//需要进行断开控制
           }
       } 
       //0:无数据或超时未达上限，1：已处理收到的数据，2：表示数据有误，-1：需要断开
       return ret_code;	   
   }	
}
