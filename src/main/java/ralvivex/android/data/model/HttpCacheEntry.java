/*
 * A plain mutable bean without logic: constructors and setters fill the fields and getters return
 * them as stored, so nothing here checks expiry or whether token and type are set.
 */
package ralvivex.android.data.model;

import java.util.Date;

/**
 * One row of the http_cache table: an answer kept under its token (the URL asked for) and the
 * type of answer, until invalidate_at.
 */
public class HttpCacheEntry {
    /**
     * Boxed so it can be null; neither data constructor sets it, so it stays null until setId is
     * called.
     */
    private Long id;
    private String token;
    private String type;
    private String content;
    private String redirect;
    /**
     * Left null by both data constructors, so an entry built with them has no expiry until
     * setInvalidate_at is called.
     */
    private Date invalidate_at;

    public HttpCacheEntry() {
    }

    public HttpCacheEntry(String token, String type, String content) {
        // Delegates with a null redirect.
        this(token, type, content, null);
    }

    public HttpCacheEntry(String token, String type, String content, String redirect) {
        this.token = token;
        this.type = type;
        this.content = content;
        this.redirect = redirect;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public Date getInvalidate_at() {
        return invalidate_at;
    }

    public void setInvalidate_at(Date invalidate_at) {
        this.invalidate_at = invalidate_at;
    }
}
