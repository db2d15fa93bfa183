package kd.ebg.egf.common.utils.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform's network helpers. */
public class NetUtil {
    public static InetAddress getLocalhost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw EBExceiptionUtil.serviceException("cannot resolve this host: " + e.getMessage(), e);
        }
    }

    /** The hardware address of the address's network interface, as "AA-BB-CC-DD-EE-FF"; null if it has none. */
    public static String getMacAddress(InetAddress address) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                text.append(text.length() > 0 ? "-" : "").append(String.format("%02X", b));
            }
            return text.toString();
        } catch (SocketException e) {
            throw EBExceiptionUtil.serviceException("cannot read the network interface: " + e.getMessage(), e);
        }
    }
}
