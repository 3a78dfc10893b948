/*
 * Holds one device's address, version, type, model, TCP port and a selection flag, and lets it
 * pass between Android components as a Parcelable. CREATOR rebuilds an instance through the
 * private Parcel constructor, which reads the fields back in the order writeToParcel wrote them.
 */
package com.selnolix.service;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
	private String devIp; // 盒子ip 地址
	private short devVersion;// 盒子版本号
	private short devType;// 盒子类型
	private String devModel;// 盒子型号
	private String devTcpPort = "";//tcp端口
	/**
	 * This flag is not written to the parcel, so an unparcelled copy starts unselected.
	 */
	private boolean isSelect; // 是否选择了该盒子
	
	// Constructor
    private DeviceInfo(Parcel in) {
        readFromParcel(in);
    }

	public DeviceInfo(String ip, short version, short type, String model) {
		devIp = ip;
		devVersion = version;
		devType = type;
		devModel = model;
		setSelect(false);
	}

	public static final Parcelable.Creator<DeviceInfo> CREATOR
    = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }
        
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
    
    @Override 
    public int describeContents() {        
        return 0;
    }


	public String getIp() {
		return devIp;
	}

	public void setIp(String ip) {
		devIp = ip;
	}

	public String getModel() {
		return devModel;
	}

	public void setModel(String model) {
		devModel = model;
	}

	public short getVersion() {
		return devVersion;
	}

	public void setVersion(short version) {
		devVersion = version;
	}

	public short getType() {
		return devType;
	}

	public void setType(short type) {
		devType = type;
	}
	
	public void setTcpPort(String port) {
		devTcpPort = port;
	}

	public String getTcpPort() {
		return devTcpPort;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

    @Override
    public void writeToParcel(Parcel out, int flags) {
     
        out.writeString(this.devIp);
        // The shorts travel as ints and are cast back when read. readFromParcel must keep this
        // exact field order, or every later field shifts.
        out.writeInt(this.devVersion);
        out.writeInt(this.devType);
        out.writeString(this.devModel);
        out.writeString(this.devTcpPort);
    }

    public void readFromParcel(Parcel in) {
     
    	this.devIp = in.readString();
    	this.devVersion = (short)in.readInt();
    	this.devType = (short)in.readInt();
    	this.devModel = in.readString();
    	this.devTcpPort = in.readString();
    }
}
