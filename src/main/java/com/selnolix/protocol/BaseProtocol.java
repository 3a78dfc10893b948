/*
 * Base of every packet here. Subclasses report their size, write themselves into a buffer and
 * print a buffer for tracing. They share static helpers that turn ints and shorts into bytes and
 * back, in the order chosen by the endian flag.
 */
package com.selnolix.protocol;

//产生数据包基类
public abstract class BaseProtocol{

	public short	packetType = 0;		// 出数据包类型
	public short	devType = 300;			// 设备类型
	public static final short  	TV_TYPE						= 100;			//Tv类型
	public static final short  	MB_TYPE						= 300;			//手机类型
	public static final short  	OT_TYPE						= 300;			//其他类型
	public static final short  	PC_TYPE						= 200;			//Pc  类型	
	public static boolean tag = true;
	
	
	// 终端的大端小端
	private static boolean	endian = false;			// 终端字节序
	// 构造函数
	public BaseProtocol()													
	{
		GetPlatformEndian();
	}
	private void GetPlatformEndian()
	{
		// tmp holds {1,0,0,0}, so the loop builds res = 0x01000000, never 0x01, and endian always
		// ends false, which puts the high byte first.
		byte[] tmp = new byte[4];
		tmp[0] =0x01;
		int mask = 0x000000FF;
		int res = 0;
		int temp;

		for (int i = 0; i < 4; i++)
		{
			res <<= 8;
			temp = tmp[i] & mask;
			res |= temp;
		}
		if(res==0x01)
		{
			endian = true;		//小端
		}
		else
		{
			endian = false;
		}
	}
	/**
	 * With endian false, 0x01020304 is written at pos as 01 02 03 04; the buffer needs four bytes
	 * from pos.
	 */
	public static void intToByte(int i, byte[] bt,int pos)
	{
		if (endian==false)
		{
			//起始地址 高权值
			bt[pos + 3] = (byte) (i & 0xFF);
			bt[pos + 2] = (byte) ((i & 0xFF00) >> 8);
			bt[pos + 1] = (byte) ((i & 0xFF0000) >> 16);
			bt[pos + 0] = (byte) ((i & 0xFF000000) >> 24);
		}
		else
		{
			bt[pos + 0] = (byte) (i & 0xFF);
			bt[pos + 1] = (byte) ((i & 0xFF00) >> 8);
			bt[pos + 2] = (byte) ((i & 0xFF0000) >> 16);
			bt[pos + 3] = (byte) ((i & 0xFF000000) >> 24);
		}
	}
	public static int byteToInt(byte[] b)
	{
		int s0,s1,s2,s3;
		if (endian==false)
		{
			//起始地址 高权值
			s0 = b[3] & 0xFF;
			s1 = b[2] & 0xFF;
			s2 = b[1] & 0xFF;
			s3 = b[0] & 0xFF;
		}
		else
		{
			s0 = b[0] & 0xFF;
			s1 = b[1] & 0xFF;
			s2 = b[2] & 0xFF;
			s3 = b[3] & 0xFF;
		}
		s3 <<= 24;
		s2 <<= 16;
		s1 <<= 8;
		return s0 | s1 | s2 | s3;
	}

	
	/**
	 * With endian false, 0x1003 becomes 10 03.
	 */
	public static void shortToByte(short s, byte[] bt,int pos)
	{
		if(endian==true)
		{
			bt[pos + 1] = (byte)(s >> 8);
			bt[pos + 0] = (byte)(s >> 0);
		}	
		else
		{
			bt[pos + 0] = (byte)(s >> 8);
			bt[pos + 1] = (byte)(s >> 0);		
		}
	}
	public static short byteToShort(byte[] b)
	{
		short s0,s1;
		if(endian==true)
		{
			s0 = (short) (b[0] & 0xff);
			s1 = (short) (b[1] & 0xff);
		}	
		else
		{
			s0 = (short) (b[1] & 0xff);
			s1 = (short) (b[0] & 0xff);		
		}


		// Both bytes are masked to 0xff first so a negative byte does not sign-extend: {0x10,
		// 0x83} gives 0x1083.
		s1 <<= 8;
		return (short) (s0 | s1);
	}	
	//各种待实现函数
	abstract public int sizeOf();
	/**
	 * Writers expect a buffer of at least sizeOf() bytes.
	 */
	abstract public void format(byte[] buffer);
	//Debug or trace use
	abstract public String printf(byte[] buffer);

}
