package ralvivex.android.httprequest;

import android.util.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ralvivex.android.data.model.HttpCacheEntry;
import ralvivex.android.data.service.HttpCacheService;
import ralvivex.android.utils.Utility;
import ralvivex.android.validation.ValidationResult;

/**
 * Asks the URL filter API about a URL's host. The API answers in plain text: "lists?host=HOST"
 * with "bpjm", "age99" or "none", and "age?host=HOST&otf=1|0" with the host's age class or "none".
 * Its base URL is the system property ralvivex.filterapi.url.
 */
public class JusprogApiHelper {

    public static final String TAG = "JusprogApiHelper";
    private static final String FILTER_API_URL_PROPERTY = "ralvivex.filterapi.url";
    private static final String DEFAULT_FILTER_API_URL = "https://api.filter.example/";
    private static final String CACHE_TYPE_LISTS = "filterapi/lists";
    private static final String CACHE_TYPE_AGE = "filterapi/age";

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * ALWAYS_BLOCK when the host is on the BPjM or the age-99 list, otherwise UNKNOWN.
     */
    public static ValidationResult validateViaBPjMAndAge99List(String _url, int _userAge) {
        HttpUrl url = filterApiUrl("lists").addQueryParameter("host", Utility.removeUrlQueryString(_url)).build();
        String answer = getCached(url.toString(), CACHE_TYPE_LISTS);

        if ("bpjm".equals(answer) || "age99".equals(answer)) {
            return new ValidationResult(ValidationResult.ValidationDecision.ALWAYS_BLOCK);
        }

        return new ValidationResult(ValidationResult.ValidationDecision.UNKNOWN);
    }

    /**
     * ALLOW when the host's age class is at or below the user's age level, BLOCK above it,
     * UNKNOWN when the API has no class for it.
     */
    public static ValidationResult validateViaJusProAPI(String _url, int _userAge, boolean _otfEnabled) {
        HttpUrl url = filterApiUrl("age").addQueryParameter("host", Utility.removeUrlQueryString(_url))
                .addQueryParameter("otf", _otfEnabled ? "1" : "0").build();
        String answer = getCached(url.toString(), CACHE_TYPE_AGE);

        ValidationResult result = new ValidationResult(ValidationResult.ValidationDecision.UNKNOWN);
        if (answer != null) {
            try {
                int ageClass = Integer.parseInt(answer.trim());
                result.setValidationDecision(ageClass <= _userAge ? ValidationResult.ValidationDecision.ALLOW
                        : ValidationResult.ValidationDecision.BLOCK);
            } catch (NumberFormatException e) {
                Log.d(TAG, "no age class: " + answer);
            }
        }

        return result;
    }

    private static HttpUrl.Builder filterApiUrl(String _path) {
        return HttpUrl.get(System.getProperty(FILTER_API_URL_PROPERTY, DEFAULT_FILTER_API_URL)).newBuilder()
                .addPathSegment(_path);
    }

    /**
     * The answer kept in the HTTP cache under this URL and content type, else the server's, which
     * is kept when it succeeded. Null when the server can't be reached or answers with an error.
     */
    static String getCached(String _url, String _contentType) {
        HttpCacheEntry entry = HttpCacheService.get(_url, _contentType);
        if (entry != null) {
            return entry.getContent();
        }

        try (Response response = client.newCall(new Request.Builder().url(_url).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            String content = response.body().string();
            HttpCacheService.add(_url, _contentType, content, 0);
            return content;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, _url + ": " + e);
            return null;
        }
    }
}
