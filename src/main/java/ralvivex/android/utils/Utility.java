/*
 * Static helpers that hash and encrypt strings, normalize URLs and match them against wildcard
 * patterns, load the super list and big-portal definitions from app resources, derive a
 * password-reset code and store the preferred locale. The matching path runs from
 * urlsMatchWithWildcards through normalizeParentsListUrl, isSubDomainOf and urlContains. The super
 * list and big-portal list are static lists filled from resources on first use and then shared by
 * every caller. The reset base number and the locale both live in the "jusproSettings"
 * preferences. findBigPortalByName only searches entries that getBigPortals has already loaded.
 */
package ralvivex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;

import at.favre.lib.crypto.bcrypt.BCrypt;

import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.data.model.BigPortalEntry;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.UserProfile;

public class Utility {

    /**
     * Scaling factor in calcPwdResetFormulaCode, applied after the base number times the date
     * number is divided by PI.
     */
    static final double CONST = 0.00014805;
    static final double PI = 3.14159265358979;
    /**
     * Multiplier in stringToHashedInt; int multiplication wraps on overflow, so results can be
     * negative.
     */
    private final static int HASH_PRIME = 31;
    /**
     * Bcrypt cost factor: the work grows as 2 to this power, here 1024 rounds of key expansion.
     */
    private final static int BCRYPT_COST = 10;

    /**
     * Filled lazily from the superlist resource by urlInSuperList; if the resource is empty the
     * list stays empty and the resource is read again on each call.
     */
    private static List<String> superlist = new ArrayList<>();
    /**
     * Filled lazily by getBigPortals(); every caller gets the same entry objects, and
     * getBigPortals(int) changes their activated flag in place.
     */
    private static List<BigPortalEntry> bigportals = new ArrayList<>();

    public static String md5(String s) {
        // Stays null, and is returned as null, when MD5 is unavailable.
        String _digest = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on devices with another charset.
            byte[] messageDigestMD5 = messageDigest.digest(s.getBytes());

            StringBuffer stringBuffer = new StringBuffer();
            for (byte bytes : messageDigestMD5) {
                // OR-ing 0x100 forces three hex digits so a small byte keeps its leading zero:
                // 0x0A gives "10a", and substring(1, 3) yields "0a".
                stringBuffer.append(Integer.toHexString(bytes & 0xFF | 0x100).substring(1, 3));
            }

            _digest = stringBuffer.toString();
        } catch (NoSuchAlgorithmException exception) {
            String _error = exception.getMessage();
            if (_error == null) {
                _error = "md5 generation error";
            }
            Log.e("Md5Hash", _error);
        }

        return _digest;
    }

    /**
     * Salted bcrypt hash of a password, as the login checks it and as the manager sends it.
     */
    public static String bcrypt(String s) {
        return BCrypt.withDefaults().hashToString(BCRYPT_COST, s.toCharArray());
    }

    public static String rsaEncrypt(Context context, String s) {
        try {
            Cipher defaultCipherRsa = Cipher.getInstance("RSA");
            KeyFactory defaultKeyFactory = KeyFactory.getInstance("RSA");

            // The key is stored Base64-encoded in the string resources and decoded into an X.509
            // key spec.
            String publicKeyEncoded = context.getString(R.string.public_key);
            byte[] publicKeyDecoded = Base64.decode(publicKeyEncoded, Base64.NO_WRAP);
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyDecoded);
            PublicKey publicKey = defaultKeyFactory.generatePublic(pubKeySpec);
            defaultCipherRsa.init(Cipher.ENCRYPT_MODE, publicKey);

            // RSA only encrypts input shorter than the key modulus, so a long string throws here
            // and the method returns null.
            byte[] encryptMessage = defaultCipherRsa.doFinal(s.getBytes());
            // DEFAULT flags insert line breaks into longer Base64 output.
            return Base64.encodeToString(encryptMessage, Base64.DEFAULT);
        } catch (Exception e) {
            //No log here
        }

        // Reached on any failure, whether a malformed key, a missing algorithm or oversized input.
        return null;
    }

    public static int stringToHashedInt(String s) {
        if (s == null) {
            // Null input maps to 0 without calling hashCode.
            return 0;
        }

        // simply uses java's build in string-hash mechanism
        return HASH_PRIME * s.hashCode();
    }

    public static String removeUrlProtocol(String _url) {
        return _url.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "");
    }

    public static String addProtocolIfNotExists(String _url, boolean safeMode) {
        if (_url.contains("://")) {
            return _url;
        }

        return ((safeMode) ? "https://" : "http://") + _url;
    }

    public static String removeUrlQueryString(String _url) {
        // The search for the first '/' starts after "://" so the scheme's slashes are not taken as
        // the start of the path.
        int requestStart = 0;
        int urlSeperatorIdx = _url.indexOf("://");

        if (urlSeperatorIdx != -1) {
            requestStart = urlSeperatorIdx + 3;
        }

        int start = _url.indexOf('/', requestStart);

        if (start != -1) {
            _url = _url.substring(0, start);
        }

        // This only matters for a query directly after the host: "example.de?x=1" becomes
        // "example.de".
        start = _url.indexOf('?');

        if (start != -1) {
            _url = _url.substring(0, start);
        }

        return _url;
    }

    /**
     * Plain string comparison after dropping one trailing slash from each side, so "example.de/"
     * equals "example.de", but a different scheme or letter case still mismatches.
     */
    public static boolean urlsMatch(String _url, String _url2) {
        // removes the 'end slash' if there's any
        if (_url.endsWith("/")) {
            _url = _url.substring(0, _url.length() - 1);
        }

        if (_url2.endsWith("/")) {
            _url2 = _url2.substring(0, _url2.length() - 1);
        }

        return _url.equals(_url2);
    }

    /**
     * Tries three tests in order: host equal to the pattern without "*.", a subdomain match when
     * _parentsList is true, and otherwise a host-anchored substring match through urlContains with
     * the raw pattern. For pattern "example.de", "example.de/" matches exactly, "m.example.de"
     * matches only with _parentsList, and "example.de/page" falls through to urlContains.
     */
    public static boolean urlsMatchWithWildcards(String _testUrl, String _wildcardsUrl, boolean _parentsList) {

        // The pattern is brought to "*.host" form, so the exact comparison and the subdomain regex
        // both see a leading wildcard.
        String parentsListUrl = normalizeParentsListUrl(_wildcardsUrl);

        if (_testUrl.endsWith("/")) {
            _testUrl = _testUrl.substring(0, _testUrl.length() - 1);
        }

        if (parentsListUrl.endsWith("/")) {
            parentsListUrl = parentsListUrl.substring(0, parentsListUrl.length() - 1);
        }

        // we expect test url is not a wildcard url
        boolean isSubDomain = Utility.isSubDomainOf(_testUrl, parentsListUrl);
        // When the test URL is a subdomain but _parentsList is false, the !isSubDomain guard keeps
        // urlContains from matching it anyway.
        return (_testUrl.equals(parentsListUrl.replace("*.", "")) ||
                (_parentsList && isSubDomain) ||
                (!isSubDomain && Utility.urlContains(_testUrl, _wildcardsUrl)));

    }

    /**
     * Every '*' is removed from the pattern, and only a '*' at its first or last character counts
     * as a wildcard flag; the remaining text must occur starting inside the host. Example:
     * "*tube*" leaves "tube"; "mytube.com" becomes "mytube.com/" with host end 10, the match at 2
     * passes both wildcard flags, so the result is true.
     */
    public static boolean urlContains(String _testUrl, String _wildcardsUrl) {
        // we expect test url is not a wildcard url
        String wildcardsUrl = _wildcardsUrl.replace("*", "");
        boolean leadingWildcard = _wildcardsUrl.startsWith("*");
        boolean trailingWildcard = _wildcardsUrl.endsWith("*");

        if (!_testUrl.endsWith("/")) {
            // The added slash guarantees a delimiter, so hostEnd always lies before the last index
            // and charAt(end) below stays in range.
            _testUrl += "/";
        }

        if (wildcardsUrl.isEmpty()) {
            // A pattern made only of '*' characters matches every URL.
            return true;
        }

        // the match has to start in the host part of the test url
        int hostEnd = _testUrl.length();
        for (char delimiter : new char[]{'/', '?', '#'}) {
            int delimiterIdx = _testUrl.indexOf(delimiter);
            if (delimiterIdx != -1 && delimiterIdx < hostEnd) {
                hostEnd = delimiterIdx;
            }
        }
        // Userinfo before an '@' in the host part is skipped; with no '@', lastIndexOf gives -1
        // and the host starts at 0.
        int hostStart = _testUrl.lastIndexOf('@', hostEnd - 1) + 1;

        int idx = _testUrl.indexOf(wildcardsUrl, hostStart);
        while (idx != -1 && idx <= hostEnd) {
            int end = idx + wildcardsUrl.length();
            // Without a leading '*', the match must begin exactly at the host start.
            boolean startMatches = idx == hostStart || leadingWildcard;
            // Without a trailing '*', the match must reach the host end or stop right before a
            // port colon: "example.de" matches "example.de:8080/" but not "example.dev/".
            boolean endMatches = end >= hostEnd || trailingWildcard || _testUrl.charAt(end) == ':';

            if (startMatches && endMatches) {
                return true;
            }

            // Searches again from the next position, so a later occurrence inside the host can
            // still meet both anchors.
            idx = _testUrl.indexOf(wildcardsUrl, idx + 1);
        }

        return false;
    }

    private static String normalizeParentsListUrl(String _url) {

        // removes protocol + prefix
        _url = Utility.removeUrlProtocol(_url);

        // if the '*' is at the end
        if (_url.endsWith("*")) {

            int lastIndex = _url.lastIndexOf("*");

            // can be 0 or more characters.. so cut the last '.' when exists
            _url  = _url.substring(0, Math.max(lastIndex - 1, 0));
        }

        if (!_url.startsWith("*.")) {
           _url = "*." + _url;
        }

        return _url;
    }

    /*
        a leading '*.' in the domain matches one or more subdomain labels.
     */
    private static boolean isSubDomainOf(String _subject, String _domain) {

        // Each "*." splits the domain, the literal pieces are quoted, and a one-or-more label
        // group is placed between them. "*.example.de" gives ["", "example.de"], so "m.example.de"
        // matches, while "example.de" itself and anything with a path do not, because matches()
        // needs the whole subject.
        try {
            String subdomainsRegEx = "([A-Za-z0-9\\-]+\\.)+";
            // The -1 limit keeps empty pieces, so a leading "*." still yields an empty first piece
            // and the label group goes in front of the domain.
            String[] domainParts = _domain.split("\\*\\.", -1);
            StringBuilder restrictedDomainsRegEx = new StringBuilder();
            for (int i = 0; i < domainParts.length; i++) {
                if (i > 0) {
                    restrictedDomainsRegEx.append(subdomainsRegEx);
                }
                restrictedDomainsRegEx.append(Pattern.quote(domainParts[i]));
            }
            return  _subject.matches(restrictedDomainsRegEx.toString());
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    public static boolean urlInSuperList(String _url) {
        if (superlist.isEmpty()) {
            // Read only while the cached list is empty; the TypedArray is recycled once its
            // strings are copied.
            TypedArray list = JusprogApplication.getContext().getResources().obtainTypedArray(R.array.superlist);

            for (int i = 0; i < list.length(); i++) {
                superlist.add(list.getString(i));
            }

            list.recycle();
        }

        for (String url : superlist) {
            // Passing true lets subdomains of a super-list entry match as well.
            if (urlsMatchWithWildcards(_url, url, true)) {
                return true;
            }
        }

        return false;
    }

    private static List<String> getAllBigPortalURLs() {
        List<String> urls = new ArrayList<>();

        for (BigPortalEntry entry : Utility.getBigPortals()) {
            // Flattens every portal's domain list; the domains are the raw resource strings split
            // at commas.
            urls.addAll(entry.getDomains());
        }

        return urls;
    }

    public static boolean checkURLExist(String newURL, List<FilteredUrl> urllist, int ownIndex) {
        newURL = Utility.normalizeParentsListUrl(newURL);

        for (int idx = 0; idx < urllist.size(); idx++) {

            // ownIndex skips the entry being edited so it is not counted as its own duplicate; -1
            // checks every entry.
            if (idx == ownIndex)
                continue;

            String url = urllist.get(idx).getUrl();
            if (Utility.normalizeParentsListUrl(url).equals(newURL)) {
                return true;
            }
        }

        for (String urlInBigPortal : Utility.getAllBigPortalURLs()) {
            // Big-portal domains are compared as stored, so one counts only when it already has
            // the same "*."-prefixed form.
            if (urlInBigPortal.equals(newURL)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkURLExist(String newURL, List<FilteredUrl> urllist) {
        // -1 never equals a list index, so every entry is checked.
        return checkURLExist(newURL, urllist, -1);
    }

    private static List<BigPortalEntry> getBigPortals() {
        if (bigportals.isEmpty()) {
            Resources res = JusprogApplication.getContext().getResources();

            TypedArray list = res.obtainTypedArray(R.array.big_portals);
            for (int i = 0; i < list.length(); i++) {
                // Each big_portals item references another string array: [0] name, [1] default
                // age, [2] "1" for safe mode, [3] comma-separated domains, [4] the description
                // read by getBigPortalInfo, [5] the safe-mode redirect or empty.
                String[] entry = res.getStringArray(list.getResourceId(i, 0));
                // Integer.valueOf throws NumberFormatException for a non-numeric age, and an array
                // with fewer than six items fails with an index error at [5].
                int age = Integer.valueOf(entry[1]);
                List<String> domains = Arrays.asList(entry[3].split(","));
                boolean isSafeMode = entry[2].equals("1");

                BigPortalEntry bpe = new BigPortalEntry(entry[0], age, domains, isSafeMode);

                if (!entry[5].isEmpty()) {
                    bpe.setSafeModeRedirect(entry[5]);
                }

                bigportals.add(bpe);
            }
            list.recycle();
        }

        return bigportals;
    }

    public static BigPortalEntry findBigPortalByName(String _name) {
        // Searches only the cached list, so it returns null until getBigPortals() has loaded it at
        // least once.
        for (BigPortalEntry entry : bigportals) {
            if (entry.getName().equals(_name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns the shared cached entries after setting each one's activated flag for the given age,
     * so a list from an earlier call shows the new flags too. With a default age of 16 and _age 12
     * the portal is deactivated; with _age 16 or the FREE level it is activated.
     */
    public static List<BigPortalEntry> getBigPortals(int _age) {
        List<BigPortalEntry> bigPortals = getBigPortals();

        // set activate flag ..
        for (BigPortalEntry entry : bigPortals) {

            /*
				if the age of the user is not -1 and the default age of the
				big portal is higher than the age of the user .. disable the big portal.
			 */
            if (entry.getDefaultAge() > _age && _age != UserProfile.AgeLevel.FREE) {
                entry.setActivated(false);
            } else {
                entry.setActivated(true);
            }
        }

        return bigPortals;
    }

    public static String[] getBigPortalEntry(String _name) {
        Context ctx = JusprogApplication.getContext();
        // getIdentifier returns 0 when no array resource has this name, which maps to null.
        int id = ctx.getResources().getIdentifier(_name, "array", ctx.getPackageName());

        if (id != 0) {
            return ctx.getResources().getStringArray(id);
        }

        return null;
    }

    public static String getBigPortalInfo(String _name) {
        String[] entry = getBigPortalEntry(_name);

        if (entry != null) {
            return entry[4]; // description..
        }

        // Unknown names yield an empty description instead of null.
        return "";
    }

    /**
     * Derives a code that changes daily: base number times (yyMMdd as an integer divided by PI),
     * times CONST, minus half the four-digit year, truncated toward zero. A result above 99999 is
     * divided by 10 until it has at most five digits; negative results pass unchanged.
     */
    public static int calcPwdResetFormulaCode() {
        Calendar now = Calendar.getInstance(); // Gets the current date and time
        // Both formats use the default time zone, so the code follows the device's local date.
        SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat dfyyyy = new SimpleDateFormat("yyyy");
        String datum = df.format(now.getTime());
        String jahr = dfyyyy.format(now.getTime());
        int datumInt = Integer.parseInt(datum);
        int jahrInt = Integer.parseInt(jahr);

        double ergebnis = ((double)getPasswordResetBaseNumber() * ((double)datumInt / Utility.PI)) * Utility.CONST - ((double)jahrInt / 2.0);

        int code = (int) (ergebnis);

        // Integer division drops the last digit, e.g. 466123 becomes 46612.
        while (code > 99999) {
            code /= 10;
        }

        return code;
    }

    /**
     * Generated on the first call and stored; -1 marks a missing value, since stored numbers range
     * from 1000 to 9999.
     */
    public static int getPasswordResetBaseNumber() {
        SharedPreferences settings = JusprogApplication.getContext().getSharedPreferences("jusproSettings", Context.MODE_PRIVATE);
        int numb = settings.getInt("pwdresetBasenumber", -1);
        if (numb == -1) {
            SecureRandom r = new SecureRandom();
            // 1000 <=  x <= 9999
            numb = 1000 + r.nextInt(9000);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("pwdresetBasenumber", numb);
            // apply() writes to disk asynchronously, but the in-memory preferences already return
            // the value to later reads.
            editor.apply();
        }

        return numb;
    }

    public static void setPreferredLocale(String _locale) {
        Context context = JusprogApplication.getContext();
        SharedPreferences settings = context.getSharedPreferences("jusproSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("preflocale", _locale);
        // commit() writes synchronously, so the locale is on disk when this returns.
        editor.commit();
    }

    public static String getPreferredLocale() {
        Context context = JusprogApplication.getContext();
        SharedPreferences sharePrefs = context.getSharedPreferences("jusproSettings", Context.MODE_PRIVATE);
        return sharePrefs.getString("preflocale", "");
    }

    public static void switchLang(String _lang){

        // Only stores the preference; nothing here changes the running configuration.
        Utility.setPreferredLocale(_lang);
    }

    public static String getLocale() {
        String language = Utility.getPreferredLocale();
        // An unset preference falls back to the device's language code, e.g. "de".
        if ("".equals(language)) {
            language = Locale.getDefault().getLanguage();
        }

        return language;
    }
}
