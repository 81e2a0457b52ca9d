/*
 * Mutable record of one packet's addresses, ports, flags, payload text, uid and verdict, with a
 * one-line text summary.
 */
package ralvivex.android.vpn.models;

public class Packet {
    public int version;
    public int protocol;
    public String sAddr;
    public String dAddr;
    public int sPort;
    public int dPort;
    public String data;
    public String flags;
    public int uid;
    public boolean allowed;
    public long time;

    @Override
    public String toString() {
        // Prints only version, protocol, destination, flags and data; the source address and port,
        // uid, allowed and time are left out.
        return "v" + version +
                " p" + protocol +
                " " + dAddr + "/" + dPort +
                " flags " + flags +
                " data: " + data;
    }
}
