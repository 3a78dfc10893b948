/*
 * Builds a service query. A 4-byte header of type 0x0070 comes first, then service_id at offset 4,
 * soft_version at 8, dev_type at 10 and the UTF-8 device name from 12. SetDeviceInfo must run
 * before sizeOf or format, which read dev_name and fail while it is null.
 */
package com.selnolix.protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class GetServerPacket extends BaseProtocol
{

	public NetHeader head = null;
	public int   service_id=0;
	private short soft_version=0;
	private short dev_type=0;
	private String dev_name=null;

	public GetServerPacket(int type,int name_len)
	{
		// The length set here from name_len is replaced by SetDeviceInfo.
		head =new NetHeader( (short)(4+2+2+name_len),(short)0x0070); 

		service_id=type;

	}
      
	public void SetDeviceInfo(short soft_ver,short _dev_type,String _dev_name)
	{
		soft_version=soft_ver;
		dev_type=_dev_type;
		dev_name=_dev_name;
		// The name goes out as UTF-8, so the header counts its bytes, not its chars.
		head.data_len=(short)(4+2+2+dev_name.getBytes(Charset.forName("UTF-8")).length);
	}
	
	
    @Override
	public int sizeOf() {
		// For the name "TV" this is 4+4+2+2+2 = 14 bytes, with data_len 10.
		return  head.sizeOf()+4+2+2+dev_name.getBytes(Charset.forName("UTF-8")).length;
	}

	@Override
	public void format(byte[] buffer) 
	{
		// Zeroing first leaves any buffer bytes past the name at zero.
		Arrays.fill(buffer, (byte)0);

		head.Format(buffer, 0);	
		intToByte(service_id, buffer, head.sizeOf());
		shortToByte(soft_version, buffer, head.sizeOf()+4);
		shortToByte(dev_type, buffer, head.sizeOf()+6);
		byte[] s1 = null;
		try {
			s1 = dev_name.getBytes("UTF-8");
			System.arraycopy(s1, 0, buffer, head.sizeOf()+8, s1.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}   

	}



	//Debug
	@Override
	public String printf(byte[] buffer) {

		byte[] s0 = null;
		short  len=0;

		String ret =  head.printf(buffer);

        

		s0 = new byte[5];
		System.arraycopy(buffer, head.sizeOf() , s0, 0, 4);
		s0[4]= 0x00;
		ret +=Integer.toString(byteToInt(s0))+",";

		s0 = new byte[3];
		// len is the data_len field from offset 0, so the name is the last len-8 payload bytes; it
		// is decoded with the platform default charset.
		System.arraycopy(buffer, 0 , s0, 0, 2);
		s0[2]= 0x00;
		len=byteToShort(s0);      

		
		//--soft_version
		s0 = new byte[3];
		System.arraycopy(buffer, head.sizeOf()+4 , s0, 0, 2);
		s0[2]= 0x00;
		ret +=Integer.toString(byteToShort(s0))+",";
		
		//--dev_type
		s0 = new byte[3];
		System.arraycopy(buffer, head.sizeOf()+6 , s0, 0, 2);
		s0[2]= 0x00;
		ret +=Integer.toString(byteToShort(s0))+",";
		
		//--dev_name
		byte[] s1=new byte[len];
		System.arraycopy(buffer, head.sizeOf()+8 , s1, 0, len-8);
		ret +=new String(s1);		  
		
		return ret;
	}
   
}
