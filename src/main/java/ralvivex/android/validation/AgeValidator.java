/*
 * Decides whether a URL may be shown to the current user by running a fixed sequence of checks and
 * stopping at the first one that gives a usable decision. validate strips the scheme, takes the
 * age level from the session and consults a static in-memory cache first. It then tries the super
 * list, the login status, the always-block list, the remote BPjM and age-99 check, the profile's
 * own URL and big-portal lists, the optional age XML and finally the remote API. Every result
 * except the missing-profile block is cached for two hours; removeToplevelCacheEntry and
 * flushToplevelCache clear that shared cache from outside.
 */
package ralvivex.android.validation;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import ralvivex.android.data.model.BigPortalEntry;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.httprequest.AgeXMLHelper;
import ralvivex.android.httprequest.JusprogApiHelper;
import ralvivex.android.utils.Utility;

public class AgeValidator {

    public static final String TAG = "AgeValidator";
    /**
     * Cache lifetime in hours, added to the current time by TopLevelCacheEntry.
     */
    private static final int topLevelCacheTtl = 2;

    // data-saver proxies and DNS-over-HTTPS resolvers
   private static final String[] alwaysBlockUrls = new String[]{
            "compress.googlezip.net",
            "proxy.googlezip.net",
            "datasaver.googleapis.com",
            "litepages.googlezip.net",
            "doh.cleanbrowsing.org" ,
            "*.cloudflare-dns.com" ,
            "dns.digitale-gesellschaft.ch" ,
            "dns.google.com" ,
            "*.quad9.net" ,
            "dns3.digitalcourage.de" ,
            "unicast.uncensoreddns.org" ,
            "dot.ffmuc.net" ,
            "*.dismail.de" ,
            "dnsforge.de" ,
            "*.blahdns.com" ,
            "dns-nyc.aaflalo.me",
            "dns.aaflalo.me"  ,
            "dns.adguard.com",
            "dns-family.adguard.com"  ,
            "*.ahadns.net",
            "dns.alidns.com",
            "dns.aa.net.uk",
            "*.alekberg.net",
            "doh.armadillodns.net",
            "doh.42l.fr",
            "example.doh.blockerdns.com",
            "*.bravedns.com",
            "doh.captnemo.in",
            "*.spectrum.com",
            "*.canadianshield.cira.ca",
            "*.opendns.com",
            "doh.cleanbrowsing.org",
            "doh.xfinity.com",
            "commons.host",
            "dns.containerpi.com",
            "dohdot.coxlab.net",
            "odvr.nic.cz",
            "dns.flatuslifir.is",
            "doh.dns.sb",
            "dnsforge.de",
            "dns.dnshome.de",
            "doh.dnslify.com",
            "doh.li",
            "rdns.faelix.net",
            "doh.ffmuc.net",
            "doh.applied-privacy.net",
            "*.dns.google",
            "dns.hostux.net",
            "ordns.he.net",
            "jcdns.fun",
            "jit.ddns.net",
            "jp.tiar.app",
            "jp.tiarap.org",
            "*.dns.lavate.ch",
            "resolver-eu.lelux.fi",
            "doh.libredns.gr",
            "dns.moulticast.net",
            "dns.nextdns.io",
            "dns.dns-over-https.com",
            "*.pi-dns.com",
            "doh.powerdns.org",
            "dns.rubyfish.cn",
            "fi.doh.dns.snopyta.org",
            "dns.switch.ch",
            "doh.tiar.app",
            "doh.tiarap.org",
            "dns.twnic.tw",
            "*.wugui.zone",
            "dns.dnsoverhttps.net",
            "doh.crypto.sx",
            "ibksturm.synology.me",
            "adblock.mydns.network",
            "ibuki.cgnat.net",
            "*.seby.io"
    };

    /**
     * Keyed by stripped URL plus age level; an entry expires only when validate finds it stale on
     * lookup.
     */
    private static final HashMap<String, TopLevelCacheEntry> topLevelCache = new HashMap<>();
    /*
        validation steps:
			1. validate via super list
			   (then via login status)
			2. validate via 'always_block'
			3. validate via bpjm api (age 99 list)
			   => when blocked there, ignore following steps
			   => age level -1 (older than 18) is allowed from here on
			4. validate via parents_list
			5. validate via age_xml
			6. validate via jusprog api
			   => if still undecided, block or allow according to the user profile
     */
   public static ValidationResult validate(String _url) {

       String url = Utility.removeUrlProtocol(_url);
       int userAge;

       UserSession session = UserSession.getInstance();
       // A logged-out session uses the FROM_ZERO level for both the key and the checks.
       if (session.userIsLoggedIn()) {
           userAge = session.getUserProfile().getAgeLevel();
       } else {
           userAge = UserProfile.AgeLevel.FROM_ZERO;
       }

       // The key joins the stripped URL and the age level, e.g. "example.de" with -1 gives
       // "example.de -1", so each age level caches its own decision.
       String key = url + " " + userAge;
       if (topLevelCache.containsKey(key)) {
           TopLevelCacheEntry cacheEntry = topLevelCache.get(key);

           // A live entry returns the very object that was stored, so every cache hit shares it; a
           // stale entry is dropped and all checks run again.
           if (cacheEntry.getInvalidateAt().after(Calendar.getInstance().getTime())) {

               Log.d(TAG, "cache: " + cacheEntry.getValidationResult().getValidationDecision().name());
               return cacheEntry.getValidationResult();
           } else {
               topLevelCache.remove(key);
           }
       }

       Log.d(TAG, "validating: " + url + " for age level: " + userAge);

       // A missing profile blocks with LOGIN before any list is read and is not cached, so the
       // next call checks again.
       if (session.getUserProfile() == null) {
           return new ValidationResult(ValidationResult.ValidationDecision.BLOCK,
                   ValidationResult.ValidationReason.LOGIN);
       }

       //1. check via 'superlist'
       ValidationResult validationResultSuperlist = validateViaSuperList(url);
       Log.d(TAG, "superlist: " + validationResultSuperlist.getValidationDecision().name());

       // Only ALLOW ends the check here; an UNKNOWN super-list result continues.
       if (validationResultSuperlist.getValidationDecision().equals(ValidationResult.ValidationDecision.ALLOW)) {
           topLevelCache.put(key, new TopLevelCacheEntry(validationResultSuperlist, topLevelCacheTtl));
           return validationResultSuperlist;
       }

       // check if user is logged in
       ValidationResult validationResultLoginStatus = AgeValidator.validateViaLoginStatus();
       Log.d(TAG, "login status: " + validationResultLoginStatus.getValidationDecision().name());

       if (resultAllowOrBlock(validationResultLoginStatus)) {
           topLevelCache.put(key, new TopLevelCacheEntry(validationResultLoginStatus, topLevelCacheTtl));
           return validationResultLoginStatus;
       }

       //2. validate via compress 'always block'
       ValidationResult validationResultAlwaysBlockList = validateViaAlwaysBlockList(url);
       Log.d(TAG, "always blocked: " + validationResultAlwaysBlockList.getValidationDecision().name());

       // Only BLOCK stops here, since this list never yields ALLOW.
       if (validationResultAlwaysBlockList.getValidationDecision().equals(ValidationResult.ValidationDecision.BLOCK)) {
           topLevelCache.put(key, new TopLevelCacheEntry(validationResultAlwaysBlockList, topLevelCacheTtl));
           return validationResultAlwaysBlockList;
       }

       //3. validate via bpjm api
       ValidationResult validationResultBPjMAge99 =
               JusprogApiHelper.validateViaBPjMAndAge99List(url, userAge);

       Log.d(TAG, "age99: " + validationResultBPjMAge99.getValidationDecision().name());

       // blocked via bpjm?
       if (validationResultBPjMAge99.getValidationDecision().equals(ValidationResult.ValidationDecision.ALWAYS_BLOCK)) {
           // Only ALWAYS_BLOCK ends the check here, with its reason replaced by API_OVERRULE; any
           // other result of this call plays no part in the decision.
           validationResultBPjMAge99.setValidationReason(ValidationResult.ValidationReason.API_OVERRULE);
           topLevelCache.put(key, new TopLevelCacheEntry(validationResultBPjMAge99, topLevelCacheTtl));
           return validationResultBPjMAge99;
       }

       if (userAge == UserProfile.AgeLevel.FREE) { // older then 18
           // The FREE level is allowed once the forced block above has been ruled out, skipping
           // the profile lists, the age XML and the remote API.
           ValidationResult validationResultOlderThen18 = new ValidationResult(ValidationResult.ValidationDecision.ALLOW);
           topLevelCache.put(key, new TopLevelCacheEntry(validationResultOlderThen18, topLevelCacheTtl));
           Log.d(TAG, "older 18: " + validationResultBPjMAge99.getValidationDecision().name());
           return validationResultOlderThen18;
       }

       //4. validate via parents_list
       ValidationResult validationResultParentsList = validateViaParentsList(url);
       Log.d(TAG, "parents list: " + validationResultParentsList.getValidationDecision().name());

       // UNKNOWN from the lists, e.g. a filtered URL whose type is neither allowed, off nor
       // blocked, falls through to the next step.
       if (resultAllowOrBlock(validationResultParentsList)) {
           validationResultParentsList.setValidationReason(ValidationResult.ValidationReason.LIST);
           topLevelCache.put(key, new TopLevelCacheEntry(validationResultParentsList, topLevelCacheTtl));
           return validationResultParentsList;
       }

       //5. validate via age_xml
       if (session.getUserProfile().isAgeXmlEnabled()) {
           ValidationResult validationResultAgeXML = AgeXMLHelper.validateViaAgeXML(url, userAge);
           Log.d(TAG, "age xml: " + validationResultAgeXML.getValidationDecision().name());

           if ((resultAllowOrBlock(validationResultAgeXML))) {
               validationResultAgeXML.setValidationReason(ValidationResult.ValidationReason.AGE);
               topLevelCache.put(key, new TopLevelCacheEntry(validationResultAgeXML, topLevelCacheTtl));
               return validationResultAgeXML;
           }
       }

       //6. validate via jusprog api
       ValidationResult validationResultJustProApi = JusprogApiHelper.validateViaJusProAPI(Utility.removeUrlQueryString(url), userAge,
               session.getUserProfile().isOTFCheckEnabled());
       Log.d(TAG, "api: " + validationResultJustProApi.getValidationDecision().name());

       if (resultAllowOrBlock(validationResultJustProApi)) {
           validationResultJustProApi.setValidationReason(ValidationResult.ValidationReason.API);
           topLevelCache.put(key, new TopLevelCacheEntry(validationResultJustProApi, topLevelCacheTtl));
           return validationResultJustProApi;
       } else { // unknown
           // Any other decision from the API is turned into BLOCK or ALLOW by the profile setting,
           // and its reason stays as the API helper set it.
           if (session.getUserProfile().isBlockIfNoDecision()) {
               validationResultJustProApi.setValidationDecision(ValidationResult.ValidationDecision.BLOCK);
           } else {
               validationResultJustProApi.setValidationDecision(ValidationResult.ValidationDecision.ALLOW);
           }
       }

       // The fallback decision is cached like the others, so a changed profile setting takes
       // effect only after expiry or a flush.
       topLevelCache.put(key, new TopLevelCacheEntry(validationResultJustProApi, topLevelCacheTtl));
       Log.d(TAG, "default block: " + validationResultJustProApi.getValidationDecision().name());
       return validationResultJustProApi;
   }

    /**
     * Returns ALLOW for a super-list match and UNKNOWN otherwise, never BLOCK.
     */
    private static ValidationResult validateViaSuperList(String _url) {
        ValidationResult validResult = new ValidationResult(ValidationResult.ValidationDecision.UNKNOWN);

        if (Utility.urlInSuperList(_url)) {
            validResult.setValidationDecision(ValidationResult.ValidationDecision.ALLOW);
        }

        return validResult;
    }

    private static ValidationResult validateViaParentsList(String _url) {

        ValidationResult validResult = new ValidationResult(ValidationResult.ValidationDecision.UNKNOWN);

        UserProfile profile = UserSession.getInstance().getUserProfile();

        // check if url is allowed or blocked via filtered url list
        for (FilteredUrl filterUrl : profile.getFilteredUrls()) {

            // Filtered URLs are matched with subdomains included and in list order; the first
            // match decides and ends the search, even when its type yields UNKNOWN.
            if (Utility.urlsMatchWithWildcards(_url, filterUrl.getUrl(), true)) {

                FilteredUrl.FilterType state = filterUrl.getFilterType();

                if (state.equals(FilteredUrl.FilterType.ALLOWED) ||
                    state.equals(FilteredUrl.FilterType.OFF)) {
                    validResult.setValidationDecision(ValidationResult.ValidationDecision.ALLOW);
                } else if (state.equals(FilteredUrl.FilterType.BLOCKED)) {
                    validResult.setValidationDecision(ValidationResult.ValidationDecision.BLOCK);
                }

                // return here, urls list has higher priority as
                // big portal list.
                return validResult;
            }
        }

        // check if url is allowed or blocked via bigportal list
        for (BigPortalEntry bigPortalEntry : profile.getBigPortals()) {

            if(bigPortalEntry.getDomains() == null) {
                continue;
            }

            for (String testUrl : bigPortalEntry.getDomains()) {

                // Subdomains count only for domains written with a leading "*.": "*.example.de"
                // covers "m.example.de", while "example.de" does not.
                if (Utility.urlsMatchWithWildcards(_url, testUrl, (testUrl.startsWith("*.")) ? true: false)) {

                    // An active portal is allowed and carries its safe-mode state; an inactive one
                    // is blocked.
                    if (bigPortalEntry.getIsActivated()) {
                        validResult.setValidationDecision(ValidationResult.ValidationDecision.ALLOW);

                        boolean safeModeEnabled = bigPortalEntry.isSafeModeEnabled();
                        String safeModeRedirect = bigPortalEntry.getSafeModeRedirect();
                        // getSafeModeRedirect must not return null here, since equals is called on
                        // it.
                        boolean hasRedirect = (!safeModeRedirect.equals("")) ? true : false;

                        validResult.setSafeModeEnabled(safeModeEnabled);

                        // A redirect is attached only when safe mode is on and a redirect is
                        // configured.
                        if (safeModeEnabled && hasRedirect) {
                            validResult.setRedirect(safeModeRedirect);
                        }

                    } else {
                        validResult.setValidationDecision(ValidationResult.ValidationDecision.BLOCK);
                    }

                    // return here, once match found no checks' required (early exit)
                    return validResult;
                }
            }
        }

        return validResult;
    }

    /**
     * The result is BLOCK with LOGIN unless a profile id is set; then Adult gives ALLOW, Child
     * gives UNKNOWN, and any other type keeps BLOCK.
     */
    private static ValidationResult validateViaLoginStatus() {
        ValidationResult loginResult = new ValidationResult(ValidationResult.ValidationDecision.BLOCK,
                ValidationResult.ValidationReason.LOGIN);

        UserSession session = UserSession.getInstance();
        // A profile id of -1 keeps the block.
        if (session.getProfileId() != -1) {
            ProfileType type = session.getUserProfile().getType();

            if (type == ProfileType.Adult) {
                loginResult.setValidationDecision(ValidationResult.ValidationDecision.ALLOW);
            } else if (type == ProfileType.Child) {
                loginResult.setValidationDecision(ValidationResult.ValidationDecision.UNKNOWN);

            }
        }
        return loginResult;
    }

    private static ValidationResult validateViaAlwaysBlockList(String _url) {

        for(String url : alwaysBlockUrls) {

            // Passing true blocks subdomains of each entry too, so "dns.example" also covers
            // "a.dns.example".
            if(Utility.urlsMatchWithWildcards(_url, url, true)) {
                return new ValidationResult(ValidationResult.ValidationDecision.BLOCK,
                        ValidationResult.ValidationReason.COMPRESS);
            }
        }

        return new ValidationResult(ValidationResult.ValidationDecision.UNKNOWN);
    }


    /**
     * ALWAYS_BLOCK and UNKNOWN both count as undecided here.
     */
    private static boolean resultAllowOrBlock(ValidationResult validationResult) {
        return validationResult.getValidationDecision().equals(ValidationResult.ValidationDecision.ALLOW)
                || validationResult.getValidationDecision().equals(ValidationResult.ValidationDecision.BLOCK);
    }

    /**
     * Drops every cached decision, so validate runs all checks again for each URL.
     */
    public static void flushToplevelCache() {
        if (topLevelCache != null) {
            topLevelCache.clear();
        }
    }

    /**
     * Removes the keys of this URL at every age level.
     */
    public static void removeToplevelCacheEntry(String _url) {

        // The same stripping as in validate lines the prefix up with stored keys: "example.de"
        // removes "example.de 12" but not "example.de/a 12".
        String url = Utility.removeUrlProtocol(_url);
        Set<String> keys = topLevelCache.keySet();
        // The loop runs over a copy, so removing keys doesn't disturb it.
        for (String key : new ArrayList<>(keys)) {
            if (key.startsWith(url + " ")) {
                topLevelCache.remove(key);
            }
        }
    }

    /**
     * Pairs a result with its expiry time; validate compares invalidateAt with the current time on
     * each lookup.
     */
    static class TopLevelCacheEntry {
        ValidationResult validationResult;
        Date invalidateAt;

        public TopLevelCacheEntry(ValidationResult result, int ttl) {

            this.validationResult = result;

            Date dt = Calendar.getInstance().getTime();
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            // add() rolls over into the next day when needed, so the expiry is ttl hours from now.
            c.add(Calendar.HOUR_OF_DAY, ttl);
            invalidateAt = c.getTime();
        }

        public ValidationResult getValidationResult() {
            return validationResult;
        }

        public void setValidationResult(ValidationResult validationResult) {
            this.validationResult = validationResult;
        }

        public Date getInvalidateAt() {
            return invalidateAt;
        }

        public void setInvalidateAt(Date invalidateAt) {
            this.invalidateAt = invalidateAt;
        }
    }
}
