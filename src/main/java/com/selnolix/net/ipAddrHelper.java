/*
 * Wraps one IGetIp search object in a background thread. getIpAddrHelper creates the object and
 * starts the thread. The thread opens the object, calls Clear whenever clearTag is raised, and
 * closes the object once bRun drops. startIpSearch and getIpAddr call Get from the caller's
 * thread. closeAddrHelper stops the loop and resets the static state, so a later getIpAddrHelper
 * starts over.
 */
package com.selnolix.net;

import android.util.Log;

import process.inf.IGetIp;

public class ipAddrHelper extends Thread {
	private static final String TAG="ipAddrHelper";   

	private static String curIpList = "";		
	private static volatile IGetIp getIp=null;	
	private static volatile boolean clearTag = false;
	private static volatile boolean bRun= true;
	private static int timeout=0; 
	private static int ServiceType=0;
	/**
	 * True while no helper exists. It gates creation in getIpAddrHelper and is set back to true by
	 * closeAddrHelper and at the end of run.
	 */
	private static volatile boolean tag=true;
	private static ipAddrHelper ipaddrhelper=null;

	//  构造函数  初始化一些全局变量,并且启动搜寻线程
	private ipAddrHelper()
	{
		ipaddrhelper = null;
		timeout = 0;
		tag=true;
		curIpList="";
		clearTag = false;
		bRun= true;

		Log.i(TAG, "start inner thread! ");
		// The thread starts inside the constructor, so run may begin before getIpAddrHelper stores
		// the returned instance.
		super.start();
	}	

	// 根据提供的参数返回 期望的 IP 列表 通过往 getIp 这个接口 调用其函数
	public static String getIpAddr(int serviceType,int time_out){

		if(time_out<0)
		{
			// 时间非法直接返回
			return "time_out < 0" ;
		}
		// The field is read once, so the null check and the Get call use the same object even if
		// run nulls the field meanwhile.
		IGetIp search = getIp;
		if(search == null)
		{			 
			return "please define search Object!";
		}

		String msg="";
		ServiceType=serviceType;
		// Only a zero timeout queries; any positive value, such as 500, returns "please wait!"
		// with no lookup.
		if(0==time_out) 
		{
			Log.d("getIp", "getIpAddr");
			msg=search.Get(serviceType); 	
				
		}
		else
		{
			msg="please wait!"; 
		}
		return msg;
	}

	public static String startIpSearch(int serviceType)
	{
	    Log.i(TAG, "startIpSearch! "+serviceType);
	
		
		ServiceType=serviceType;
		//初始化 如果 IGetIp 接口存在 获取数据
		if(null!=getIp){
			getIp.Get(ServiceType);
		}
		// 初始化 全局 标志量
		clearTag=true;
		return "start ok!";
	}

	public static ipAddrHelper getIpAddrHelper()
	{

		if(tag==true)
		{
			// This is assigned before the thread starts, so run's wait loop normally passes at
			// once.
			getIp=new IGetIp();
			Log.i(TAG, "create interface IGetIp sussess! " +getIp.toString());
			ipaddrhelper=new ipAddrHelper();
			Log.i(TAG, "create tvAddrHelper sussess!" +ipaddrhelper.toString());
			tag=false;
		}else
		{
			Log.i(TAG, "only get tvAddrHelper! " +ipaddrhelper.toString());
		}

		return ipaddrhelper;
	}

	public static void closeAddrHelper() {	
		Log.i(TAG, "closeAddrHelper! ");
		clearTag = true;
		bRun = false;
		try {
			// Blocks the caller for three seconds so run can leave its loop and close the object
			// before the statics are reset.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		tag=true;
		curIpList="";
		ipaddrhelper=null;

	}

	@Override
	public void run() {
		int icount = 0;

		while(getIp==null){
			try {

				// icount rises once per one-second sleep, so the thread gives up after 101 sleeps,
				// about 101 seconds.
				if(icount > 100)
				{
					Log.i(TAG, "getIp == null serach thread had error!");
					this.interrupt();
					return ;
				}
				Log.i(TAG, "before running query thread! must create serach thread,so wait....");

				sleep(1000);
				icount++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}


		Log.i(TAG, "running inner query thread! "+Thread.currentThread().getName());
		getIp.Open();

		// 循环运行 直到 bRun 被置为 false, 期间按需清除数据
		while (bRun == true) {
			if (clearTag == true) {
				getIp.Clear();//清除整个数据 链表
				clearTag = false;
			}	 
		}

		if(getIp!=null)
		{
			getIp.Close();
		}
		getIp=null;
		this.interrupt();
		tag=true;

	}
}
