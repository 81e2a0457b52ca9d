/*
 * Static entry point that forwards cache adds, lookups and removals to the shared
 * HttpCacheDBHelper, fetched on each call with the application context. Lookups match on both
 * token and content type, but removal matches on token alone. ttl is in hours, and a ttl of zero
 * or less falls back to the helper's default.
 */
package ralvivex.android.data.service;

import ralvivex.android.JusprogApplication;
import ralvivex.android.data.model.HttpCacheEntry;
import ralvivex.android.db.HttpCacheDBHelper;

public class HttpCacheService {
    public static void add(String token, String contentType, String content, int ttl) {
        HttpCacheDBHelper.getInstance(JusprogApplication.getContext()).insertCache(new HttpCacheEntry(token, contentType,  content),ttl);
    }
    public static void add(String token, String contentType, String content,String redirect, int ttl) {
        HttpCacheDBHelper.getInstance(JusprogApplication.getContext()).insertCache(new HttpCacheEntry(token, contentType, content,redirect), ttl);
    }

     /**
      * Returns null when no row matches or when the matching row has expired.
      */
     public static HttpCacheEntry get(String token, String contentType) {
        return HttpCacheDBHelper.getInstance(JusprogApplication.getContext()).getCache(token, contentType);
    }

    public static void emptyCache() {
        HttpCacheDBHelper.getInstance(JusprogApplication.getContext()).deleteAllCache();
    }

    public static void removeCacheEntry(String token) {
        HttpCacheDBHelper.getInstance(JusprogApplication.getContext()).deleteCache(token);
    }
}
