/*
 * The 4-byte header in front of every packet: data_len at offset 0 and data_type at offset 2, each
 * a short in BaseProtocol byte order.
 */
package com.selnolix.protocol;

public class NetHeader extends BaseProtocol{
	
	public short	data_len;			// 指定出数据长度
	public short	data_type;			// 客户端数据的类型
		
	public NetHeader(short l,short t)
	{
		data_len = l;
		data_type = t;
	}
	
	public void Format(byte[] buffer,int pos)
	{
		shortToByte(data_len,buffer,pos + 0);	
		shortToByte(data_type,buffer,pos + 2);	
	}	
	/**
	 * Reverses Format: bytes 00 0A 00 70 at pos give data_len 10 and data_type 0x70.
	 */
	public void ReadIn(byte[] src,int pos)
	{		
		byte[] s0 = new byte[5];
		System.arraycopy(src, pos + 0, s0, 0, 2);
		s0[2]= 0x00;
		data_len = byteToShort(s0);

		System.arraycopy(src, pos + 2, s0, 0, 2);
		s0[2]= 0x00;
		data_type = byteToShort(s0);
	}
	@Override
	public void format(byte[] buffer) 
	{
		
	}
	//Debug
	@Override
	public String printf(byte[] src) 
	{
		// Always reads from offset 0, whatever pos was used to write.
		byte[] s0 = new byte[5];
		System.arraycopy(src, 0, s0, 0, 2);
		s0[2]= 0x00;
		String ret =Short.toString(byteToShort(s0))+",";		
		System.arraycopy(src, 2, s0, 0, 2);
		s0[2]= 0x00;
		ret +=Short.toString(byteToShort(s0))+",";	
  		return ret;
	}

	@Override
	public int sizeOf() {		
		return 4;
	}
}
