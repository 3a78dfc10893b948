/*
 * A keep-alive packet made of the 4-byte header alone, with data length 0 and type 0x1000; every
 * method delegates to the header.
 */
package com.selnolix.protocol;

public class AlivePacket extends BaseProtocol{

	public NetHeader head =new NetHeader((short)0,(short)0x1000); 


	
	@Override
	public void format(byte[] buffer) 
	{		
		head.Format(buffer, 0);	
	}	
	
	//Debug
	@Override
	public String printf(byte[] buffer) {
		return head.printf(buffer);
	}

	@Override
	public int sizeOf() {
		return head.sizeOf();
	}

}
