/*
 * Keeps a TCP control link from this device to one TV or box on the local Wi-Fi network and
 * exposes it to other apps through an IMultiService binder. Binder calls, the periodic tcpListen
 * check and FindingTask never connect directly: they queue ConnData items, and ListenConnectThread
 * drains the queue and calls connectSvr, which swaps in the new TcpMod and saves the peer to the
 * "connIP" preferences. tcpListen runs every 12 seconds on the main handler and starts a search
 * whenever the link is missing or down. Connection results go out as "andriod.tcp.connect.ack"
 * broadcasts. A protected-broadcast receiver handles network changes, auto-connect toggling and
 * shutdown.
 */
package com.selnolix.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import process.inf.IGetIp;

import util.comm.ActionEventConfig;
import util.comm.ActionEventConfig.DeviceType;

public class MultiService extends Service {
	private static final String TAG = "MultiService";
	private NanoHTTPD m_httpd = null;
	private IGetIp m_getIp = null;
	// 高于1024的
	private static final int TCP_PORT = 8001;
	private TcpMod m_tcpClient = null;
	private ServiceHandler m_handler = null;
	private WifiInfo mWifiInfo;
	private WifiManager mWifiManager;
	/**
	 * Wi-Fi network id that the current device list and saved peer belong to; FindingTask compares
	 * it with the live id to choose between reconnecting to the saved peer and searching again.
	 */
	private int m_netConnId = 0;
	private WifiManager.WifiLock mWifiLock = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Time in ms of the last openDevConnect call made while Wi-Fi was not connected; 0 until the
	 * first such call.
	 */
	private long mNetWorkExpTime = 0;
	private DeviceInfo mDevInfo = null;
	/**
	 * Replaced by searchDevices with the binder's result, so it can become null when Wi-Fi
	 * connection info is missing.
	 */
	private List<DeviceInfo> m_devList = new ArrayList<DeviceInfo>();

	/**
	 * At most one search runs at a time: each starter cancels a running task before executing a
	 * new one.
	 */
	private AsyncTask<?, ?, ?> findTask;

	/**
	 * Serializes closeDevConnect; connectSvr does not take it.
	 */
	private static Object lock_obj = new Object();
	/**
	 * Filled by startOneConnect and startOneReconnect and drained only by startConnectEventLooper;
	 * every access holds connectQue_lock.
	 */
	private Queue<ConnData> connectQue = new LinkedList<ConnData>();
	private Object connectQue_lock = new Object();

	/**
	 * Set in onCreate; the static helpers sendBroadByteMsg and getWiFiIpAddress dereference it, so
	 * they need the service created first.
	 */
	public static MultiService service = null;
	/** Held by the system and by apps signed like this one: only they may send the service commands. */
	static final String COMMAND_PERMISSION = "com.selnolix.service.permission.COMMAND";

	/**
	 * Set by the time-tick check and never cleared in the code shown, so once true, later ticks
	 * skip the restart.
	 */
	private boolean isServiceRunning = false;
	/**
	 * Toggled by the "auto_connect_set" broadcast; when false, tcpListen keeps polling but starts
	 * no FindingTask.
	 */
	private boolean isAutoConnect = true;
	private IMultiService.Stub serviceBinder = new IMultiService.Stub() {
		@Override
		public List<DeviceInfo> getListenDevice() throws RemoteException {
			// Refreshes mWifiInfo, lazily opens IGetIp, parses its list into m_devList and returns
			// that same list object, which callers then share with the service.
			mWifiInfo = mWifiManager.getConnectionInfo();
			if (mWifiInfo == null) {
				Log.e("MultiService", "mWifiInfo:" + mWifiInfo);
			} else {
				int id = mWifiInfo.getNetworkId();
				if (m_getIp == null) {
					m_getIp = new IGetIp();
					m_getIp.Open();
				}

				String ipList = m_getIp.Get(2);
				Log.e(TAG, "wifi m_netConnId:" + m_netConnId + "|" + ipList);

				parseDevData(ipList);
				// The network id differs from the one recorded, so the IGetIp results are cleared
				// and fetched again; the new id is only recorded when the reply is longer than 17
				// characters, otherwise the next call retries the refresh.
				if (m_netConnId != id) {
					Log.e("MultiService", "wifi id:" + id);
					m_getIp.Clear();
					ipList = m_getIp.Get(2);
					Log.e("MultiService", "ipList:" + ipList);

					parseDevData(ipList);
					if (ipList.length() > 17) // 有使用ip
					{
						m_netConnId = id;
					}
				}
				return m_devList;
			}
			return null;
		}

		@Override
		public void openDevConnect(String addr, String devName, int port)
				throws RemoteException {
			ConnectivityManager connManager = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// mWifi holds the state of WIFI
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State value = mWifi.getState();
			// Only a connected Wi-Fi network leads to a connection attempt, and even then it is
			// only queued; the binder call returns before connectSvr runs.
			if (value == NetworkInfo.State.CONNECTED) {
				// Already connected to the same address, compared case-insensitively: nothing is
				// queued, so repeated calls from the search loop do not reconnect.
				if (m_tcpClient != null
						&& m_tcpClient.getConnSvrIP() != null
						&& m_tcpClient.isConnSuccess
						&& addr.equalsIgnoreCase(m_tcpClient.getConnSvrIP())) {
					Log.i(TAG, "openDevConnect :" + addr
							+ "had open. no need reopen!");
					return;
				} else
					startOneConnect(addr, devName, port);
			} else {
				// Without Wi-Fi, two calls at least 600000 ms apart shut the service down. Calls
				// at 0, 300000 and 700000 ms give gaps of 300000 and 400000, so none triggers; a
				// single gap of 600000 or more does, because the stamp is overwritten on every
				// call.
				long time = System.currentTimeMillis();
				if (mNetWorkExpTime != 0) {
					if (Math.abs(time - mNetWorkExpTime) >= 600000) {
						onDestroy();
					}
				}
				mNetWorkExpTime = time;
			}
		}

		@Override
		public void closeDevConnect() throws RemoteException {
			// Stops the client and removes the pending tcpListen run, so no automatic search
			// follows until the network or a connect posts tcpListen again.
			synchronized (lock_obj) {
				if (m_tcpClient != null) {
					m_tcpClient.stop();
					m_tcpClient = null;
					sendBroadStringMsg("Q_Q CONNECT CLOSE@连接关闭:"
							+ mDevInfo.getIp());
					m_handler.removeCallbacks(tcpListen);
				}
			}
		}

		@Override
		public void sendCtrCmd(byte[] data) throws RemoteException {
			// Data sent while there is no client or no link is dropped without any error.
			if (m_tcpClient != null) {
				if (m_tcpClient.isConnSuccess) {
					m_tcpClient.sendData(data);
				}
			}
		}

		@Override
		public boolean isDevConnect() throws RemoteException {
			if (m_tcpClient != null && m_tcpClient.isConnSuccess)
				return true;
			return false;
		}

		@Override
		public String getConnSvrIP() throws RemoteException {
			String connIP = null;
			if (m_tcpClient != null && m_tcpClient.isConnSuccess) {
				connIP = mDevInfo.getIp();
			}
			return connIP;
		}

		@Override
		public String getConnSvrName() throws RemoteException {
			String connDevName = null;
			// Returns "" when no peer was ever saved.
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"connIP", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				connDevName = mSharedPreferences.getString("connect_name", "");
			}
			return connDevName;
		}

		@Override
		public int getConnSvrVersion() throws RemoteException {
			// 6 is the version every DeviceInfo gets when none is known, matching the defaults in
			// connectSvr and onCreate.
			int connDevVersion = 6;
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"connIP", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				connDevVersion = mSharedPreferences
						.getInt("connect_version", 6);
			}
			return connDevVersion;
		}

		@Override
		public void setConnSvrVersion(int version) throws RemoteException {
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"connIP", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				// Updates the in-memory device and the saved preference together, so
				// getConnSvrVersion and the next save in connectSvr agree.
				mDevInfo.setVersion((short) version);
				editor.putInt("connect_version", version);
				editor.commit();
			}
		}

		@Override
		public int getConnDevType() throws RemoteException {
			int connDevType = ActionEventConfig.DeviceType.KONKATV.getValue();
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"connIP", Context.MODE_PRIVATE);
			if (mSharedPreferences != null) {
				connDevType = mSharedPreferences.getInt("connect_dev_type",
						ActionEventConfig.DeviceType.KONKATV.getValue());
			}
			return connDevType;
		}
	};

	/**
	 * Health check for the link. With no client it either connects to mDevInfo's address or starts
	 * a search, and with a client whose link is down it starts a search; each run then schedules
	 * itself again.
	 */
	Runnable tcpListen = new Runnable() {
		public void run() {
			Log.d(TAG, "tcpListen run");
			if (m_tcpClient == null) {
				Log.d(TAG, "tcpListen run null");
				// mDevInfo's address is only non-empty after a connect or a search result; this
				// path always uses TCP_PORT, not the port stored in mDevInfo.
				if (!mDevInfo.getIp().equals("")) {
					m_tcpClient = new TcpMod(mDevInfo.getIp(), TCP_PORT);
					if (m_tcpClient != null) {
						if (!m_tcpClient.isConnSuccess) {
							boolean reCon = m_tcpClient.reConnect();
							if (reCon)
								sendBroadStringMsg("(^_^) CONNECT SUCCESS@建立连接:"
										+ mDevInfo.getIp());
							else
								sendBroadStringMsg("Q_Q CONNECT FAILED@连接失败:"
										+ mDevInfo.getIp());
						}
					}
				} else {
					// A search still running from the previous cycle is cancelled before a new one
					// starts.
					if (findTask != null
							&& findTask.getStatus() == AsyncTask.Status.RUNNING) {
						findTask.cancel(true);
					}
					if (isAutoConnect) {
						findTask = new FindingTask().execute();
						Log.d(TAG, "findTask:" + findTask);
					}
				}
			}
			if (m_tcpClient != null) {

				Log.d(TAG, "tcpListen run m_tcpClient:"
						+ m_tcpClient);
				if (!m_tcpClient.isConnSuccess) {
					if (findTask != null
							&& findTask.getStatus() == AsyncTask.Status.RUNNING) {
						findTask.cancel(true);
					}
					if (isAutoConnect) {
						findTask = new FindingTask().execute();
					}
				}
			}
			// Always reposted, so the loop only ends through removeCallbacks in closeDevConnect or
			// on a Wi-Fi disconnect.
			m_handler.postDelayed(tcpListen, 12000); // 循环
		}
	};

	/**
	 * Runs forever on ListenConnectThread, checking the queue every 100 ms. The item's delay is
	 * slept while connectQue_lock is held, so a caller of startOneConnect blocks until that
	 * connect finishes. An exception while handling one item is printed and the loop goes on; one
	 * thrown by the 100 ms sleep ends the loop for good.
	 */
	private void startConnectEventLooper() {
		try {
			while (true) {
				if (!connectQue.isEmpty()) {
					try {
						synchronized (connectQue_lock) {
							ConnData connData = connectQue.poll();
							if (connData != null) {
								Thread.sleep(connData.sleepTime);
								connectSvr(connData.ip, connData.name,
										connData.port);
							}
						}
					} catch (NoSuchElementException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One queued connect request; sleepTime is the delay in ms before connectSvr is called.
	 */
	private class ConnData {
		public String ip;
		public String name;
		public int port;
		public int sleepTime;

		public ConnData(String ip, String name, int port, int sleepTime) {
			this.ip = ip;
			this.name = name;
			this.port = port;
			this.sleepTime = sleepTime;
		}
	}

	/**
	 * The new TcpMod replaces the current client only if it reports a successful connection, so a
	 * failed attempt leaves an existing link in place. On success the peer is saved, with a device
	 * type chosen from the port: 8001 (TCP_PORT) saves the default type, any other port such as
	 * 9000 saves BOX. tcpListen is then rescheduled to start 3000 ms later.
	 */
	private void connectSvr(String addr, String devName, int port) {
		TcpMod tcp = new TcpMod(addr, port);
		if (tcp != null) {
			if (tcp.isConnSuccess) {
				if (m_tcpClient != null) {
					m_tcpClient.stopConn();
					m_tcpClient = null;
				}
				m_tcpClient = tcp;

				if (mDevInfo == null) {
					mDevInfo = new DeviceInfo("", (short) 6,
							(short) DeviceType.KONKATV.getValue(), "");
				}

				if (m_tcpClient != null && m_tcpClient.isConnSuccess) {
					mDevInfo.setIp(addr);
					mDevInfo.setModel(devName);
					mDevInfo.setTcpPort(String.valueOf(port));
					SharedPreferences mSharedPreferences = getSharedPreferences(
							"connIP", Context.MODE_PRIVATE);
					if (mSharedPreferences != null) {
						SharedPreferences.Editor editor = mSharedPreferences
								.edit();
						editor.putString("connect_ip", mDevInfo.getIp());
						editor.putString("connect_name", mDevInfo.getModel());
						editor.putInt("connect_version",
								mDevInfo.getVersion());
						if (port == TCP_PORT)
							editor.putInt("connect_dev_type",
									DeviceType.KONKATV.getValue());
						else
							editor.putInt("connect_dev_type",
									DeviceType.BOX.getValue());
						editor.putInt("connect_dev_tcpport", port);
						if (mWifiManager != null) {
							WifiInfo info = mWifiManager.getConnectionInfo();
							String ssid = info.getSSID();
							editor.putString("connect_dev_wifi_ssid", ssid);
						}
						editor.commit();
					}
					sendBroadStringMsg("(^_^) CONNECT SUCCESS@建立连接:" + addr);
					m_handler.removeCallbacks(tcpListen);
					m_handler.postDelayed(tcpListen, 3000); // 对连接状态进行监听
				}
			} else {
				// On failure the version drops back to the default 6; mDevInfo is assumed non-null
				// here.
				sendBroadStringMsg("Q_Q CONNECT FAILED@连接失败:" + addr);
				mDevInfo.setVersion((short) 6);
			}
		}
	}

	/**
	 * Queued with a 1 ms delay, so it runs almost at once on the loop thread rather than on the
	 * caller's binder thread.
	 */
	public void startOneConnect(String addr, String devName, int port) {
		synchronized (connectQue_lock) {
			Log.e(TAG, "1111111:" + devName);
			ConnData c = new ConnData(addr, devName, port, 1);
			connectQue.add(c);
		}
	}

	/**
	 * Reuses the current device's model name with a caller-chosen delay, so mDevInfo must already
	 * be set.
	 */
	public void startOneReconnect(String addr, int sleep, int port) {
		synchronized (connectQue_lock) {
			Log.e(TAG, "2222222:" + mDevInfo.getModel());
			ConnData c = new ConnData(addr, mDevInfo.getModel(), port, sleep);
			connectQue.add(c);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		System.out.printf("onBind");
		return serviceBinder;
	}

	/**
	 * Serves the external storage root over HTTP on port 8085; if the directory is missing or the
	 * server cannot start, m_httpd stays null.
	 */
	public void StartHttpd() {
		File rootPath = Environment.getExternalStorageDirectory();
		if (rootPath.exists()) {
			try {
				m_httpd = new NanoHTTPD(8085, rootPath);
				if (m_httpd != null)
					Log.v(TAG, "httpd starts successfully, rootpath:"
							+ rootPath.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void StopHttpd() {
		if (m_httpd != null) {
			m_httpd.stop();
			m_httpd = null;
			Log.v(TAG, "httpd stop");
		}
	}

	@Override
	public void onCreate() {
		System.out.print("onCreate 1111111");
		super.onCreate();
		acquireWifiLock();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction("auto_connect_set");
		filter.addAction("close_service");
		registerReceiver(NetworkConnectChangedReceiver, filter, COMMAND_PERMISSION, null);

		mDevInfo = new DeviceInfo("", (short) 6,
				(short) DeviceType.KONKATV.getValue(), "");
		mDevInfo.setTcpPort(String.valueOf(TCP_PORT));
		StartHttpd();
		if (m_handler == null)
			m_handler = new ServiceHandler();

		service = this;
		m_handler.post(tcpListen);
		ListenConnectThread thread = new ListenConnectThread();
		thread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		StopHttpd();
		unregisterReceiver(NetworkConnectChangedReceiver);
		releaseWifiLock();

		System.exit(1);
		Log.v(TAG, "multiService on destroy");
	}

	public static MultiService getService() {
		return service;
	}

	/**
	 * Static, so it sends through the saved instance and needs onCreate to have run.
	 */
	public static void sendBroadByteMsg(byte[] msg) {
		Intent intent = new Intent("andriod.tv.state.ack");
		intent.putExtra("state_ack", msg);
		service.sendBroadcast(intent);
		Log.e(TAG, "sendBroadByteMsg,andriod.tv.state.ack");
	}

	/**
	 * Messages look like prefix@text:address, e.g. a success or failure marker followed by the
	 * peer IP.
	 */
	public void sendBroadStringMsg(String msg) {
		Intent intent = new Intent("andriod.tcp.connect.ack");
		intent.putExtra("connect_ack", msg);
		sendBroadcast(intent);
	}

	/**
	 * Calls the binder method in-process, so it runs on whichever thread called it, here
	 * FindingTask's worker.
	 */
	public void searchDevices() {
		try {
			if (serviceBinder != null) {
				m_devList = serviceBinder.getListenDevice();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void parseDevData(String devString) {
		if (devString != null && devString.length() != 0) {
			if (m_devList != null) {
				if (!m_devList.isEmpty()) {
					m_devList.clear();
				}
				CharSequence[] items = CTools.GetFormatIPList(devString);
				if (items != null) {
					for (int i = 0; i < items.length; i++) {
						if (items[i] != null
								&& String.valueOf(items[i]).indexOf("<R>") < 0
								&& String.valueOf(items[i]).indexOf("<Q>") < 0
								&& !items[i].equals("|")) {
							String devStr = String.valueOf(items[i]);
							Log.e("MultiService", "searchDevices :" + devStr);
							int atIndex = devStr.indexOf("@");
							int hashIndex = devStr.indexOf("#");
							int dashIndex = devStr.indexOf("-");
							int colonIndex = devStr.indexOf(":");
							String ip = devStr.substring(0, atIndex);
							short version = (short) Integer.parseInt(devStr
									.substring(atIndex + 1, hashIndex));
							short type = (short) Integer.parseInt(devStr
									.substring(hashIndex + 1, dashIndex));
							String name = devStr
									.substring(dashIndex + 1, colonIndex).trim();
							String tcpPort = devStr.substring(colonIndex + 1,
									devStr.length()).trim();
							DeviceInfo info = new DeviceInfo(ip, version, type,
									name);
							info.setTcpPort(tcpPort);
							if (info != null) {
								if (DeviceType.KONKATV.getValue() == type
										|| DeviceType.BOX.getValue() == type) {
									if (m_devList.add(info)) {

										Log.e(TAG, "m_devList add succeed:"
												+ info.getIp() + "@"
												+ info.getModel() + "@"
												+ info.getType() + "@"
												+ info.getVersion() + "@"
												+ info.getTcpPort());
									} else
										Log.e(TAG, "m_devList add failed");
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates and acquires the wake lock only on the first call; later calls do nothing while it
	 * is held.
	 */
	private void acquireWakeLock() {
		if (null == this.wakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Service.POWER_SERVICE);
			this.wakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					"PostLocationService");
			if (null != this.wakeLock) {
				this.wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (null != wakeLock) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Runs only once and also sets mWifiManager, mWifiInfo and m_netConnId, so the starting
	 * network id is the one used for comparisons later.
	 */
	private void acquireWifiLock() {
		if (mWifiLock == null) {
			mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mWifiInfo = mWifiManager.getConnectionInfo();
			m_netConnId = mWifiInfo.getNetworkId();
			mWifiLock = mWifiManager.createWifiLock("wifi_lock");
			if (mWifiLock != null) {
				mWifiLock.acquire();
			}
		}
	}

	private void releaseWifiLock() {
		// Releases only if the lock is held; mWifiLock must have been created by acquireWifiLock.
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	public static String getWiFiIpAddress() {
		WifiManager wifiManager = (WifiManager) getService()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String wifiIp = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
		Log.d("getWiFiIpAddress", wifiIp);
		return wifiIp;
	}

	/**
	 * Registered only for the duration of onCreate to onDestroy, with the filter and permission
	 * set there.
	 */
	BroadcastReceiver NetworkConnectChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, intent.getAction());
			// Once a minute the running services are checked, and the service is started if no
			// entry with this class name was found.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				ActivityManager mActivityManager = (ActivityManager) MultiService.this
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningServiceInfo> mServiceList = mActivityManager
						.getRunningServices(Integer.MAX_VALUE);
				for (RunningServiceInfo service : mServiceList) {
					if ("com.selnolix.service.MultiService"
							.equals(service.service.getClassName())) {
						Log.e(TAG, service.service.getClassName());
						isServiceRunning = true;
					}

				}
				if (!isServiceRunning) {
					Intent i = new Intent(context, MultiService.class);
					context.startService(i);
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
					.getAction())) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null) {
					State state = networkInfo.getState();
					// Drops any pending run before posting, so a reconnect starts one immediate
					// check instead of a second repeating loop.
					if (state == NetworkInfo.State.CONNECTED) {
						if (serviceBinder != null) {
							m_handler.removeCallbacks(tcpListen);
							m_handler.post(tcpListen);
						}
					} else if (state == NetworkInfo.State.DISCONNECTED) {
						m_handler.removeCallbacks(tcpListen);
						if (findTask != null
								&& findTask.getStatus() == AsyncTask.Status.RUNNING) {
							findTask.cancel(true);
						}
					}
				}
			} else if (intent.getAction().equals("auto_connect_set")) {
				isAutoConnect = intent.getBooleanExtra("auto_connect", true);
			} else if (intent.getAction().equals("close_service")) {
				// Calls onDestroy directly, which ends the process.
				onDestroy();
			}

		}
	};

	/**
	 * The no-argument constructor binds to the looper of the creating thread; onCreate creates it,
	 * so tcpListen runs on the main thread.
	 */
	class ServiceHandler extends Handler {
		public ServiceHandler() {
			super();
		}

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			Log.d("ServiceHandler", "handleMessage......");
		}
	}

	/**
	 * Dedicated thread for the blocking connect queue, so the sleeps and socket connects stay off
	 * the main thread.
	 */
	private class ListenConnectThread extends Thread {

		@Override
		public void run() {
			startConnectEventLooper();
		}
	}

	/**
	 * One search attempt on a worker thread, run only when Wi-Fi is enabled; any exception is
	 * printed and the task ends.
	 */
	class FindingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.d(TAG, "FindingTask doInBackground");
				if (mWifiManager == null) {
					mWifiManager = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
				}
				if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					connectSaveDevice();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * On the same network and SSID as the saved peer, reconnects to the saved address, name
		 * and port; an empty saved address does nothing. A different SSID or network id falls back
		 * to a fresh search.
		 */
		private void connectSaveDevice() throws RemoteException {
			Log.d(TAG, "FindingTask connectSaveDevice");
			if (serviceBinder != null) {
				// 连接点参数
				mWifiInfo = mWifiManager.getConnectionInfo();
				if (mWifiInfo != null) {
					int newNetId = mWifiInfo.getNetworkId();
					String ssid = mWifiInfo.getSSID();
					SharedPreferences mSharedPreferences = getSharedPreferences(
							"connIP", Context.MODE_PRIVATE);
					if (newNetId == m_netConnId) {
						if (mSharedPreferences != null) {
							String saveSSID = mSharedPreferences.getString(
									"connect_dev_wifi_ssid", "");
							if (ssid.equals(saveSSID)) {
								String saveIp = mSharedPreferences.getString(
										"connect_ip", "");
								String saveName = mSharedPreferences.getString(
										"connect_name", "");
								int saveVersion = mSharedPreferences.getInt(
										"connect_version", 6);
								int saveport = mSharedPreferences.getInt(
										"connect_dev_tcpport", TCP_PORT);
								if (saveIp.length() != 0) {
									serviceBinder.openDevConnect(saveIp,
											saveName, saveport);
									Log.d(TAG, "auto connect " + saveIp + "("
											+ saveName + ")version:"
											+ saveVersion);
								}
							} else {
								connectSearchDevice();
							}
						}
					} else {
						Log.d(TAG, "wifi change:" + m_netConnId + "|" + newNetId);
						connectSearchDevice();
					}
				}
			}
		}

		/**
		 * Only searches when there is no link, then connects to the first device found, skipping
		 * one whose version or type is 0; a port that is not a number is caught as
		 * NumberFormatException.
		 */
		private void connectSearchDevice() {
			try {
				if (!serviceBinder.isDevConnect()) {
					// 不连接则重连
					searchDevices();
					if (!m_devList.isEmpty() || m_devList.size() != 0) {
						if (!m_devList.equals("|")) {
							Log.e("MultiService", "m_devList");
							DeviceInfo devInfo = m_devList
									.get(0);
							if (devInfo != null) {
								String ip = devInfo.getIp();
								short version = devInfo.getVersion();
								short type = devInfo.getType();
								String name = devInfo.getModel();
								String port = devInfo.getTcpPort();
								if (version != 0 && type != 0) {
									Log.e("MultiService", "openDevConnect:"
											+ ip + "," + name);
									// The found device becomes the current device before the
									// connect is queued, so tcpListen and startOneReconnect use
									// its address and name.
									mDevInfo = devInfo;
									serviceBinder.openDevConnect(ip, name,
											Integer.valueOf(port));
								}
							}
						}
					} else
						Log.e("MultiService", "m_devList 1111");
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
