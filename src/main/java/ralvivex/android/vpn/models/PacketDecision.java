/*
 * Result of judging a packet: either a plain allow or deny, or a redirect to an address and port.
 */
package ralvivex.android.vpn.models;

public class PacketDecision {
    public boolean isAllowed;
    public String redirectAddress;
    public int redirectPort;

    public PacketDecision(boolean isAllowed) {
        this.isAllowed = isAllowed;
        this.redirectAddress = null;
        this.redirectPort = 0;
    }

    /**
     * A redirect always sets isAllowed to false; the one-argument form leaves redirectAddress null
     * and redirectPort 0.
     */
    public PacketDecision(String domainName, int port) {
        this.isAllowed = false;
        this.redirectAddress = domainName;
        this.redirectPort = port;
    }
}
