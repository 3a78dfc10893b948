/*
 * Holds shared constants (broadcast action names, keys for saved connection details), a
 * device-type enum with integer codes, and a helper that builds a subnet broadcast address from an
 * IPv4 string.
 */
package util.comm;

public class ActionEventConfig
{

    public static final String STATE_ACTION = "andriod.tv.state.ack";// 电视状态信息ACTION
    public static final String CONNECT_ACTION = "andriod.tcp.connect.ack";// 连接应答ACTION

    public static final String CLOSE_SERVICE = "close_service";
    public static final String AUTO_CONNECT_SET = "auto_connect_set";// 自动连接设置

    public static final String SAVE_CONN = "connIP";// 保存ip地址信息

    public static final String SAVE_CONN_DEVNAME = "connect_name";

    public static final String SAVE_CONN_IP = "connect_ip";

    public static final String SAVE_CONN_TCPPORT = "connect_dev_tcpport";

    public static final String SAVE_CONN_DEV_TYPE = "connect_dev_type";

    public static final String SAVE_CONN_VERSION = "connect_version";

    public static final String SAVE_CONN_DEV_WIFI_SSSID = "connect_dev_wifi_ssid";

    /**
     * Each device type carries a fixed integer code, returned by getValue.
     */
    public enum DeviceType
    {
        KONKATV(767),PC(512),MOBILE(256),BOX(513);
        
        private int nValue;
        
        private DeviceType(int value)
        {
            nValue = value;
        }
        
        public int getValue()
        {
            return nValue;
        }
    }

    public final static String BROADCAST_CONNECT_ACK = "connect_ack";

    public final static String BROADCAST_STATE_ACK = "state_ack";
    
    public static String getSubnetBroadcastAdr(String ip)
    {
        // The dot is escaped because split takes a regex, where a bare dot matches any character.
        String[] strings = ip.split("\\.");
        String broadcastAdr = strings[0] + "." + strings[1] + "." + strings[2] + ".255";
        return broadcastAdr;
    }
}
