/*
 * An acknowledgement packet of only a 4-byte header, with length 0 and type 0x4001; Format and
 * format write the same bytes.
 */
package com.selnolix.protocol;

public class AlivePacketAck  extends BaseProtocol
{
	public NetHeader head =new NetHeader((short)0,(short)0x4001); 

	public AlivePacketAck()
	{}

	public void Format(byte[] buffer)
	{
		head.Format(buffer, 0);	
	}


	@Override
	public void format(byte[] buffer) 
	{
		head.Format(buffer, 0);	
	}


	@Override
	public String printf(byte[] buffer) {
		return head.printf(buffer);
	}


	@Override
	public int sizeOf() {
		return head.sizeOf();
	}
}
