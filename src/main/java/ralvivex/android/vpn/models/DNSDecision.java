/*
 * Holds the result of checking a DNS lookup: whether it is blocked, plus an optional domain and
 * address to redirect to.
 */
package ralvivex.android.vpn.models;

public class DNSDecision {
    public boolean isBlocked;
    public String redirectDomain;
    public String redirectAddress;

    /**
     * Both redirect fields stay null here, so this form means no redirect.
     */
    public DNSDecision(boolean isBlocked) {
        this.isBlocked = isBlocked;
        this.redirectDomain = null;
        this.redirectAddress = null;
    }

    public DNSDecision(boolean isBlocked, String redirectDomain, String redirectAddress) {
        this.isBlocked = isBlocked;
        this.redirectDomain = redirectDomain;
        this.redirectAddress = redirectAddress;
    }
}
