/*
 * Tests AgeValidator.validate against a local filter API stub and a local website stub, both
 * started fresh for each test and stopped after it. A child of level 12 is stored and logged in,
 * and check asserts the decision and reason for each host. The tests cover caching at two levels,
 * the order in which lists, parent rules and the site decide, age-based portal rules, and the
 * profile's setting for undecided hosts.
 */
package ralvivex.android.validation;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ralvivex.android.JusprogApplication;
import ralvivex.android.TestSupport;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.data.service.HttpCacheService;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.Utility;
import ralvivex.android.validation.ValidationResult.ValidationDecision;
import ralvivex.android.validation.ValidationResult.ValidationReason;
import stubs.FilterApiStub;
import stubs.WebsiteStub;

@RunWith(RobolectricTestRunner.class)
public class AgeValidatorTest {

    private FilterApiStub api;
    private WebsiteStub web;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        api = FilterApiStub.start();
        web = WebsiteStub.start();
    }

    @After
    public void tearDown() {
        api.stop();
        web.stop();
    }

    @Test
    public void validatesThroughTheStubsAndAsksEachAnswerOnce() {
        loginChild12();

        check("localhost:" + web.port(), ValidationDecision.ALLOW, ValidationReason.AGE);
        check("127.0.0.1:" + web.port(), ValidationDecision.BLOCK, ValidationReason.AGE);
        check("teen-rated.test", ValidationDecision.BLOCK, ValidationReason.API);

        // Counts the stub requests so far, so that the later checks can show which answers came
        // from caches.
        int apiRequests = api.requests();
        int webRequests = web.requests();
        // Flushing only the top-level cache still leaves the API and site answers cached, so
        // repeating the checks sends no new requests to either stub.
        AgeValidator.flushToplevelCache();
        check("localhost:" + web.port(), ValidationDecision.ALLOW, ValidationReason.AGE);
        check("teen-rated.test", ValidationDecision.BLOCK, ValidationReason.API);
        assertEquals(apiRequests, api.requests());
        assertEquals(webRequests, web.requests());

        // what "clear cache" empties
        HttpCacheService.emptyCache();
        AgeValidator.flushToplevelCache();
        // Once HttpCacheService is emptied as well, the site is fetched again: exactly one more
        // website request.
        check("localhost:" + web.port(), ValidationDecision.ALLOW, ValidationReason.AGE);
        assertEquals(webRequests + 1, web.requests());
    }

    @Test
    public void listsDecideBeforeParentsAndParentsBeforeTheSite() {
        // The child's own rules allow a BPjM-listed host, block one host, and block everything
        // with "*". The checks show which source decides first.
        loginChild12(new FilteredUrl("bpjm-listed.test", FilteredUrl.FilterType.ALLOWED),
                new FilteredUrl("parents-blocked.test", FilteredUrl.FilterType.BLOCKED),
                new FilteredUrl("*", FilteredUrl.FilterType.BLOCKED));

        // app.example is allowed for the DEFAULT reason despite the "*" rule, and
        // compress.googlezip.net is blocked for COMPRESS.
        check("app.example", ValidationDecision.ALLOW, ValidationReason.DEFAULT);
        check("compress.googlezip.net", ValidationDecision.BLOCK, ValidationReason.COMPRESS);
        // The list decision beats the parent's ALLOWED rule: ALWAYS_BLOCK with API_OVERRULE.
        check("bpjm-listed.test", ValidationDecision.ALWAYS_BLOCK, ValidationReason.API_OVERRULE);
        check("parents-blocked.test", ValidationDecision.BLOCK, ValidationReason.LIST);
        // An unrated host is caught by the "*" rule, so the decision is BLOCK with the LIST reason
        // instead of DEFAULT.
        check("unrated.test", ValidationDecision.BLOCK, ValidationReason.LIST);
    }

    @Test
    public void portalsFollowTheChildsAge() {
        loginChild12();

        check("twitter.com", ValidationDecision.BLOCK, ValidationReason.LIST);
        // For age level 12, YouTube is allowed only by redirecting it to restrict.youtube.com.
        assertEquals("restrict.youtube.com",
                check("www.youtube.com", ValidationDecision.ALLOW, ValidationReason.LIST).getRedirect());
    }

    @Test
    public void undecidedHostFollowsTheProfile() {
        UserProfile child = loginChild12();

        check("unrated.test", ValidationDecision.BLOCK, ValidationReason.DEFAULT);
        // child is the session's own profile, so this change reaches the validator; the flush
        // drops the cached BLOCK that would otherwise be returned again.
        child.setBlockIfNoDecision(false);
        AgeValidator.flushToplevelCache();
        check("unrated.test", ValidationDecision.ALLOW, ValidationReason.DEFAULT);
    }

    /** A child of level 12 stored as logged in, as the VPN's session finds it at first use. */
    private static UserProfile loginChild12(FilteredUrl... rules) {
        UserProfile child = new UserProfile();
        child.setType(ProfileType.Child);
        child.setName("kid");
        child.setAgeLevel(UserProfile.AgeLevel.FROM_TWELVE);
        child.setAgeXmlEnabled(true);
        child.setBlockIfNoDecision(true);
        child.setFilteredUrls(new ArrayList<>(Arrays.asList(rules)));
        child.setBigPortals(Utility.getBigPortals(child.getAgeLevel()));
        child.setLoggedIn(true);
        ProfilesDBHelper.getInstance(JusprogApplication.getContext()).insertProfile(child);
        // Returns the session's profile rather than the local object, so tests that change it
        // change what the validator reads.
        return UserSession.getInstance().getUserProfile();
    }

    private static ValidationResult check(String host, ValidationDecision decision, ValidationReason reason) {
        ValidationResult result = AgeValidator.validate(host);
        // The host is passed as the assertion message, so a failure names the host that was
        // checked.
        assertEquals(host, decision, result.getValidationDecision());
        assertEquals(host, reason, result.getValidationReason());
        return result;
    }
}
