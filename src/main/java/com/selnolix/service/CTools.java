/*
 * Static helpers for decoding device data. The two list parsers use count to size an array, then
 * take entries off a bar-delimited string one at a time. The other helpers convert bit strings,
 * byte arrays and times, and test screen points. Each parser keeps its result in a static field
 * that is replaced on every call, so all callers share the latest array.
 */
package com.selnolix.service;

import android.graphics.Rect;
import android.util.Log;

public class CTools {
    private static final String TAG = "CTools";
	// 字符计数
	/**
	 * 返回一个字符串中某一子串出现的次数.
	 * <p>
	 * 形象比喻，此函数就好比在弹弓中装子弹，str代表弹膛，find代表一颗子弹；
	 * ，每装一颗子弹count+1，直到装满为止；返回装入子弹个数
	 * 
	 * @param str
	 *            关注的长弹膛
	 * @param find
	 *            关注的字符（子弹）
	 * @return 返回一个int 装入子弹个数
	 */
    public static int count(String str, String find) {
		int count = 0;
		int index = 0;


		// Matches never overlap, because the search resumes just past each hit; for example
		// count("|A|B|", "|") finds bars at 0, 2 and 4 and returns 3.
		while (index < str.length() && (index = str.indexOf(find, index)) > -1) {
			count++;
			index = index + find.length();
		}

		return count;
	}
	
	private static CharSequence[] items = null;
    private static String[] itemstr = null;
    public static String[] GetFormatIPList1(String IpList){ 
      int sta,end;
      int j,cnt;
      j=0;
      int num=count(IpList,"|");//获取当前"|"的数量
      Log.d(TAG,"GetFormatIPList: "+num);
      // Fewer than two bars enclose no entry, so a one-element placeholder is returned instead of
      // an empty array.
      if(num>1){//判断是否有可用IP列表
    	  /*动态分配多少IP个数*/
    	  itemstr = new String[count(IpList,"|")-1];// 构建IP列表数量数组:例"|IPA|IPB|",此时IP列表数量为3-1=2
          cnt=itemstr.length;
          /*从IP列表获取有效的IP*/
          while(cnt > 0)
    	  {
    	    /*从IP字符串取IP地址字符串*/
    	    sta=IpList.indexOf("|");end=IpList.indexOf("|",sta+1);//获取"|IP|"中IP的字符
    		if(sta>=0&&end>sta){
    		itemstr[j++]=IpList.substring(sta+1,end);//放到数组里, 去掉"|"
    		Log.d(TAG,"GetFormatIPList: "+itemstr[j-1]);
    	    }
    	    // Cutting through the first bar makes this entry's closing bar the next entry's
    	    // opening bar: "|A|B|" yields A, becomes "A|B|", then yields B.
    	    IpList = IpList.substring(sta+1);//去掉前面的部分IP,设置后面的IP列表
    	    cnt--;
    	  }
       }else{//没有可用IP列表返回一个字符 " "
    	  itemstr = new String[1];
          itemstr[0]=" ";
       }  
      return itemstr;	
    }

    public static CharSequence[] GetFormatIPList(String IpList){ 
          int sta,end;
          int i,j,cnt;
          i=0;j=0;
          int num=count(IpList,"|");//获取当前"|"的数量
          Log.d(TAG,"GetFormatIPList: "+num);
          if(num>1){//判断是否有可用IP列表
        	  /*动态分配多少IP个数*/
        	  items = new CharSequence[count(IpList,"|")-1];// 构建IP列表数量数组:例"|IPA|IPB|",此时IP列表数量为3-1=2
          	  cnt=items.length;
              /*从IP列表获取有效的IP*/
              while(cnt > 0)
        	  {
        	    /*从IP字符串取IP地址字符串*/
        	    sta=IpList.indexOf("|");end=IpList.indexOf("|",sta+1);//获取"|IP|"中IP的字符
        		if(sta>=0&&end>sta){//判断合法
        		// indexOf > 0 means an ampersand after the first character. An entry that does not
        		// split into exactly 8 fields is not stored, and i does not advance, so unused
        		// slots stay null at the end of the array.
        		if(IpList.substring(sta+1,end).indexOf("&")>0){//有版本号的模式
        	      if(IpList.substring(sta+1,end).split("&").length == 8){
        	  	    String strVersion = IpList.substring(sta+1,end).split("&")[4];
        	    	String strIp	  = IpList.substring(sta+1,end).split("&")[0];
        	  	    String strType    = IpList.substring(sta+1,end).split("&")[5];
        	  	    String strModel   = IpList.substring(sta+1,end).split("&")[6];
        	  	    String strTcpPort = IpList.substring(sta+1,end).split("&")[7];
        	        // Only fields 0 and 4 to 7 are used; "ip&a&b&c&2&3&M&80" becomes
        	        // "ip@2#3-M:80".
        	        items[i++]= strIp+"@"+strVersion+"#"+strType+"-"+strModel+":"+strTcpPort;//放到数组里, 去掉"|"
        	      } 
        		}else {
        		items[i++]=IpList.substring(sta+1,end);//放到数组里, 去掉"|"
        		}
        		Log.d(TAG,"GetFormatIPList: "+items[j]);
        		j++;
        	    }
        	    IpList = IpList.substring(sta+1);//去掉前面的部分IP,设置后面的IP列表
        	    cnt--;
        	  }
           }else{//没有可用IP列表返回一个字符 "|"
        	  items = new CharSequence[1];
              items[0]="|";
           }  
          return items;	
    }
	// 判断当前坐标在不在区域内
	public static boolean IsInRect(int _x, int _y, Rect rt) {
		Log.v(TAG, "IsInRect: " + "input:" + "x: " + _x + " y:" + _y + " "
				+ "Rect: " + "X0= " + rt.left + " " + "X1= " + rt.right + " "
				+ "Y0= " + rt.top + " " + "Y1= " + rt.bottom + "\n");
		// Rect.contains treats right and bottom as exclusive and returns false for an empty
		// rectangle, so a point on the right or bottom edge counts as outside.
		return rt.contains(_x, _y);
	}

	// 格式化时间 输出秒数
	public static int formatDuring(long mss) {

		// Gives only the seconds within the current minute: 125500 ms leaves 5500 after the minute
		// remainder and gives 5, and negative input gives a negative result.
		int seconds = (int) ((mss % (1000 * 60)) / 1000);
		return seconds;
	}

	public static int[] BinstrToIntArray(String binStr) {
		char[] temp = binStr.toCharArray();
		int[] result = new int[temp.length];
		for (int i = 0; i < temp.length; i++) {
			result[i] = temp[i] - 48;
		}
		return result;
	}

	public static char BinstrToChar(String binStr) {
		int[] temp = BinstrToIntArray(binStr);
		int sum = 0;
		for (int i = 0; i < temp.length; i++) {
			// The last character is the lowest bit, so "1000001" sums 64 + 1 = 65, 'A'; the cast
			// keeps only the low 16 bits.
			sum += temp[temp.length - 1 - i] << i;
		}
		return (char) sum;
	}
	public static String ByteToString(byte[] byt) {
		String a;
		int iLen = byt.length;
		// The bytes are treated as NUL-terminated: only those before the first zero byte are
		// decoded, with the platform default charset, and an empty array or a leading zero gives
		// an empty string.
		for(int i = 0; i < byt.length; i++) {
			if(byt[i] == 0x00) {
				iLen = i;
				break;
			}
		}
		if(iLen == 0) {
			a = "";
		} else {
			byte[] b = new byte[iLen];
			System.arraycopy(byt, 0, b, 0, iLen);
			a = new String(b);
		}
		return a;
	}
}
