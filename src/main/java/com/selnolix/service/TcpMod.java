/*
 * Wraps an ITcpConn link to one address and port. It tries to connect as soon as it is constructed
 * and tracks the result in isConnSuccess, which the connect callbacks also update.
 */
package com.selnolix.service;

import process.inf.ITcpConn;

public class TcpMod extends ITcpConn{

	private String connIP = "";
	private int port = 0;
	public boolean isConnSuccess = false;
	
	private Object lock_obj = new Object();
	
	public TcpMod(String IP,int p)
	{
		connIP = IP;
		port = p;
		isConnSuccess = start(connIP, port);
	}
	public boolean reConnect()
	{
		try {
            stop();
            Thread.sleep(1000);         
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		isConnSuccess = start(connIP, port);
		return isConnSuccess;
	}
	public void toReCon()
	{
		// Serializes onReCon, so concurrent callers cannot run it at the same time.
		synchronized (lock_obj) {
			onReCon();
		}
	}
	public void stopConn()
	{
		if(isConnSuccess == true) {
			stop();
			isConnSuccess = false;
		}
	}
	
	public void toSendData(byte[] buf) 
	{
		if(isConnSuccess == true) {
			sendData( buf);
		}else
		{
			// While disconnected, the buffer is neither sent nor kept; only a reconnect is
			// requested.
			toReCon();
		}
	}
	//本地断开
	@Override
	public void onConError(int error) {
		isConnSuccess = false;
		MultiService.getService().sendBroadStringMsg("Q_Q CONNECT EXCEPTION@连接关闭: " + connIP);
	}
	//连接成功回调
	@Override
	public void onConSucc() {
		isConnSuccess = true;
	}
}
