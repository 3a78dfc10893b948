/*
 * Holds the fields of a service reply but neither writes nor reads bytes: format does nothing,
 * sizeOf returns 0 and printf returns null.
 */
package com.selnolix.protocol;

public class GetServerPacketAck extends BaseProtocol
{

	public NetHeader head =new NetHeader((short)4,(short)0x4001); 
	public int   service_id;
	public short os_type;
	public short hd_type;
	public short server_name;
	
	
	 public GetServerPacketAck(int type)
	 {
	   service_id=type;
	 }	 
	
	@Override
	public void format(byte[] buffer) 
	{

	}

	@Override
	public String printf(byte[] buffer) 
	{
		return null;	
	}


	@Override
	public int sizeOf() 
	{
		return 0;
	}

}
