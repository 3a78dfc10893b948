package com.selnolix.service;

import com.selnolix.service.DeviceInfo;

interface IMultiService {
	List<DeviceInfo> getListenDevice();

	void openDevConnect(String addr, String devName, int port);

	void closeDevConnect();

	void sendCtrCmd(in byte[] data);

	boolean isDevConnect();

	String getConnSvrIP();

	String getConnSvrName();

	int getConnSvrVersion();

	void setConnSvrVersion(int version);

	int getConnDevType();
}
