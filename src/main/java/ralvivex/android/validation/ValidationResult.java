/*
 * Carries one URL decision together with its reason, an optional redirect and a safe-mode flag,
 * which AgeValidator builds and adjusts step by step. Each constructor picks a different default:
 * the decision-only form sets an empty redirect and DEFAULT, the redirect form sets AGE, and the
 * reason form leaves the redirect null.
 */
package ralvivex.android.validation;

public class ValidationResult {
    private ValidationDecision validationDecision;
    /**
     * Left null by the reason constructor, so a caller cannot count on a non-null redirect.
     */
    private String redirect;
    private ValidationReason validationReason;
    /**
     * False unless setSafeModeEnabled is called.
     */
    private boolean safeModeEnabled;

    public ValidationResult(ValidationDecision validationDecision) {
        this.validationDecision = validationDecision;
        this.redirect = "";
        validationReason = ValidationReason.DEFAULT;
    }

    public ValidationResult(ValidationDecision validationDecision, String redirect) {
        this.validationDecision = validationDecision;
        this.redirect = redirect;
        this.validationReason = ValidationReason.AGE;
    }

    public ValidationResult(ValidationDecision validationDecision, ValidationReason reason) {
        this.validationDecision = validationDecision;
        this.validationReason = reason;
    }

    public ValidationDecision getValidationDecision() {
        return validationDecision;
    }

    public void setValidationDecision(ValidationDecision validationDecision) {
        this.validationDecision = validationDecision;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public ValidationReason getValidationReason() {
        return validationReason;
    }

    public void setValidationReason(ValidationReason validationReason) {
        this.validationReason = validationReason;
    }

    public boolean isSafeModeEnabled() {
        return safeModeEnabled;
    }

    public void setSafeModeEnabled(boolean safeModeEnabled) {
        this.safeModeEnabled = safeModeEnabled;
    }

    /**
     * Each reason carries a fixed string key, e.g. LIST gives "block_reason_list".
     */
    public static enum ValidationReason {
        LIST("block_reason_list"),
        API("block_reason_api"),
        API_OVERRULE("block_reason_api_overrule"),
        AGE("block_reason_age"),
        OTF("block_reason_otf"),
        LOGIN("block_reason_login"),
        DEFAULT("block_reason_default"),
        COMPRESS("block_reason_compress");

        private String reason;

        ValidationReason(String _reason) {
            reason = _reason;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * AgeValidator stops on ALWAYS_BLOCK before the profile lists, and treats it like UNKNOWN
     * wherever it only looks for ALLOW or BLOCK.
     */
    public enum ValidationDecision {
        ALLOW,
        BLOCK,
        ALWAYS_BLOCK,
        UNKNOWN
    }
}
