/*
 * Base for a TCP client connection that subclasses finish through the onConSucc and onConError
 * callbacks. start opens the socket via TcpService and starts one TcpSndThread. TcpSndThread.mStat
 * counts running threads, so a second start is refused while one is counted. stop clears the
 * thread's run flag, closes the socket to unblock it and joins it when it can. sendData queues
 * bytes on that thread, and getTcpConnRecvDataSet hands out its current receive queue.
 */
package process.inf;

import android.util.Log;

import com.selnolix.protocol.BaseProtocol;

import net.solvonix.TcpService;

import process.thread.TcpSndThread;

import util.comm.myQueue;

public abstract class ITcpConn {
	/**
	 * Static, so start is serialized across all instances.
	 */
	private static Object lock_obj = new Object();
	protected TcpService ts = new TcpService();
	protected TcpSndThread st = null;

	public boolean start(String ip, int port) {
		Log.i("TcpCon", "start");
		synchronized (lock_obj) {
			if (TcpSndThread.mStat >= 1) {
				Log.i("TcpCon", "have a thread is run, return...");
				return false;
			}

			// if create a connect failed, return
			if (ts.createConnect(ip, port) == false)
				return false;
			st = new TcpSndThread(ts, this);
			Log.i("TcpCon", "1111111 new TcpSndThread(this) ");
			st.start();

			// The thread is already running before TcpService is told about it.
			ts.setTcpServiceThread(st);
			Log.i("TcpCon", "setTcpServiceThread " + st.toString());
			synchronized (TcpSndThread.lock_mStat) {
				TcpSndThread.mStat = TcpSndThread.mStat + 1;
			}
		}

		Log.i("TcpCon", "batman start!");
		return true;
	}

	public void stop() {
		Log.i("TcpCon", "batman stop enter");
		Log.i("TcpCon", "TcpSndThread.mStat " + TcpSndThread.mStat);

		if (st == null) {
			Log.i("TcpCon", "st == null");
			synchronized (TcpSndThread.lock_mStat) {
				// With no thread, the shared counter is reset to zero so a later start is allowed.
				TcpSndThread.mStat = 0;
			}
			return;
		}
		st.bRun = false;
		if (TcpSndThread.mStat >= 1) {
			// The thread is block, should just close socket, to let it get out
			// its sub-loop.
			int ret = ts.closeConnect();
			// When closeConnect returns 1 the thread is not joined, and st is kept.
			if ( ret == 1) {	// don't join the thread in this case
				Log.i("TcpCon", "ts.closeConnect() == 1");				
			} else { 
				// a BLOCKED thread would not finish, so don't join it
				if (st.getState() == Thread.State.BLOCKED) {
					Log.i("TcpCon", "st.getState() == State.BLOCKED");
					return;
				}
				
				try {
					st.join();
					st = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("TcpCon", "batman stop quit!");
			}
		}
	}

	public void sendData(byte[] buffer) {
		byte[] kind_buf = new byte[5];
		// Needs at least 4 bytes in buffer, and start must have succeeded so st is set.
		System.arraycopy(buffer, 0, kind_buf, 0, 2);
		kind_buf[2] = 0;
		String rec = null;
		rec = Short.toString(BaseProtocol.byteToShort(kind_buf));
		rec = rec + ",";

		System.arraycopy(buffer, 2, kind_buf, 0, 2);
		kind_buf[2] = 0;
		String rec2 = null;
		rec2 = Short.toString(BaseProtocol.byteToShort(kind_buf));
		rec2 = rec2 + ",";
		st.putData(buffer);
	}

	// implemented by subclasses
	public abstract void onConSucc();

	public abstract void onConError(int ErrorType);

	public void onReCon() {
		// to set the thread to rcon status.
		if (st != null) {
			// Has no effect if start never created a thread.
			st.isNeedReconn = true;
		}
	}

	public String getConnSvrIP() {
		return ts.svr_ip;
	}

	public myQueue<byte[]> getTcpConnRecvDataSet() {
		if (st == null)
			return null;
		// The index is read before updateQueueId runs, so the caller gets the queue in use at the
		// moment of the call.
		int id = st.used_que_id; // 外部得到的是需要update索引号
		st.change_id_tag = true;
		st.updateQueueId();
		return st.recv_que[id]; // 从内部拿出来的时候需要 send索引号
	}
}
