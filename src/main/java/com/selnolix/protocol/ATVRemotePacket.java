/*
 * Builds a remote-key packet: a 4-byte header with type 0x1003 and length 2, followed by the
 * 2-byte key at offset 4, six bytes in all.
 */
package com.selnolix.protocol;

public class ATVRemotePacket extends BaseProtocol{

	public NetHeader head =new NetHeader((short)2,(short)0x1003); 
	public short key = 0;
	
	public void SetData(short _key)
	{
		this.key = _key; 
	}
	
	@Override
	public void format(byte[] buffer) 
	{
		
		head.Format(buffer, 0);	
		shortToByte(key,buffer,head.sizeOf()+0);	
	}
	
	@Override
	public int sizeOf() 
	{			
		return  head.sizeOf()+2;
	}
	
	//Debug
	@Override
	public String printf(byte[] src) {
		String ret = head.printf(src);
		
		byte[] s0 = new byte[5];
		System.arraycopy(src, head.sizeOf(), s0, 0, 2);
		s0[2]= 0x00;
		ret +=Short.toString(byteToShort(s0))+" ";	
  		return ret;
	}



}
