package ralvivex.android.httprequest;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import ralvivex.android.utils.Utility;
import ralvivex.android.validation.ValidationResult;

/**
 * Reads the age-de.xml at the root of a URL's host: the default-age of its age-declaration.
 */
public class AgeXMLHelper {

    public static final String TAG = "AgeXMLHelper";
    private static final String CACHE_TYPE_AGE_XML = "age-de.xml";

    /**
     * ALLOW when the site's default age is at or below the user's age level, BLOCK above it,
     * UNKNOWN without a readable file.
     */
    public static ValidationResult validateViaAgeXML(String _url, int _userAge) {
        ValidationResult result = new ValidationResult(ValidationResult.ValidationDecision.UNKNOWN);
        String xml = JusprogApiHelper.getCached(
                Utility.addProtocolIfNotExists(Utility.removeUrlQueryString(_url), false) + "/age-de.xml", CACHE_TYPE_AGE_XML);

        if (xml == null) {
            return result;
        }

        try {
            Element declaration = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            NodeList defaultAge = declaration.getElementsByTagName("default-age");

            if (declaration.getTagName().equals("age-declaration") && defaultAge.getLength() > 0) {
                int age = Integer.parseInt(defaultAge.item(0).getTextContent().trim());
                result.setValidationDecision(age <= _userAge ? ValidationResult.ValidationDecision.ALLOW
                        : ValidationResult.ValidationDecision.BLOCK);
            }
        } catch (Exception e) {
            Log.d(TAG, "unreadable age-de.xml of " + _url + ": " + e);
        }

        return result;
    }
}
