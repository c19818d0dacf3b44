/*
 * Holds one user's profile fields and a map of custom attributes, filled either directly or from a
 * JSON object. validate checks the fields in a fixed order against length limits and the email and
 * phone patterns, logs the first failure and returns false, and as a last step prunes the
 * attribute map in place. The JSON constructor never validates, so callers run validate afterwards
 * to catch values it let through.
 */
package selrevia.internal;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails<T> {
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
    /**
     * A required '+' followed by 7 to 20 digits in total (6 to 19 plus the last one): "+1234567"
     * matches, "+123456" does not.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^\\+([0-9]){6,19}[0-9]$");
    /**
     * Same digit count but the '+' may be left out, so "1234567" matches here and fails the
     * pattern above.
     */
    private static final Pattern OPTIONAL_PLUS_PHONE_PATTERN = Pattern.compile("^\\+?([0-9]){6,19}[0-9]$");

    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String country;
    public String state;
    public String city;
    /**
     * The JSON constructor stores a Gender constant through an unchecked cast, so with a T other
     * than Gender a ClassCastException surfaces only where the value is read as T.
     */
    public T gender;
    public Date birthday;
    public String company;
    public String hashedPhone;
    public String hashedEmail;
    public Boolean smsOptIn;
    public Boolean emailOptIn;
    public Boolean pushOptIn;
    public Boolean webPushOptIn;
    public String userId;

    public Map<String, Object> userAttributes = new HashMap<>();

    /**
     * Both Boolean arguments are unboxed, so passing null throws NullPointerException.
     */
    public boolean validate(Boolean optionalPlus, Boolean isSetup) {
        if (!isSetup) {
            // Outside setup a userId of 1 to 100 characters is required; during setup it may be
            // missing.
            if (userId == null || userId.isEmpty() || userId.length() > 100) {
                SelreVia.getInstance().logger.error("UserDetails userId is not valid!");
                return false;
            }
        }

        if (firstName != null && firstName.length() > 1000) {
            SelreVia.getInstance().logger.error("UserDetails firstName is not valid!");
            return false;
        }

        if (lastName != null && lastName.length() > 1000) {
            SelreVia.getInstance().logger.error("UserDetails lastName is not valid!");
            return false;
        }

        // An empty email is accepted, whereas an empty phone fails below because the pattern
        // requires digits.
        if (email != null && !email.isEmpty()) {
            if (email.length() > 255 || !EMAIL_PATTERN.matcher(email).matches()) {
                SelreVia.getInstance().logger.error("UserDetails email is not valid!");
                return false;
            }
        }

        Pattern phonePattern = optionalPlus ? OPTIONAL_PLUS_PHONE_PATTERN : PHONE_PATTERN;

        // The patterns cap a phone at 21 characters, so in practice the pattern, not the 255
        // limit, decides.
        if(phone != null && (phone.length() > 255 || !phonePattern.matcher(phone).matches())) {
            SelreVia.getInstance().logger.error("UserDetails phone is not valid!");
            return false;
        }

        if (country != null && country.length() > 255) {
            SelreVia.getInstance().logger.error("UserDetails country is not valid!");
            return false;
        }

        if (state != null && state.length() > 255) {
            SelreVia.getInstance().logger.error("UserDetails state is not valid!");
            return false;
        }

        if (city != null && city.length() > 255) {
            SelreVia.getInstance().logger.error("UserDetails city is not valid!");
            return false;
        }

        // Reached only when every field passed; invalid attributes are dropped from the map and
        // validate still returns true.
        if (this.userAttributes != null) {
            DataUtils.removeInvalidEntries(this.userAttributes);
        }

        return true;
    }

    @Override
    public String toString() {
        return "UserDetails{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", country='" + country + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", gender=" + gender +
                ", birthday=" + birthday +
                ", company='" + company + '\'' +
                ", hashedPhone='" + hashedPhone + '\'' +
                ", hashedEmail='" + hashedEmail + '\'' +
                ", smsOptIn=" + smsOptIn +
                ", emailOptIn=" + emailOptIn +
                ", pushOptIn=" + pushOptIn +
                ", webPushOptIn=" + webPushOptIn +
                ", userId='" + userId + '\'' +
                ", userAttributes=" + userAttributes +
                '}';
    }

    /**
     * Leaves every field null and the attribute map empty.
     */
    public UserDetails() {

    }

    /**
     * Only keys present in the JSON are set; the others keep their defaults. A JSONException, or a
     * gender that names no constant, stops parsing and is swallowed, so fields read before it stay
     * set. The object is still built.
     */
    public UserDetails(JSONObject jsonObject) {
        try {
            if (jsonObject.has("firstName")) {
                firstName = jsonObject.getString("firstName");
            }
            if (jsonObject.has("lastName")) {
                lastName = jsonObject.getString("lastName");
            }
            if (jsonObject.has("email")) {
                email = jsonObject.getString("email");
            }
            if (jsonObject.has("phone")) {
                phone = jsonObject.getString("phone");
            }
            if (jsonObject.has("country")) {
                country = jsonObject.getString("country");
            }
            if (jsonObject.has("state")) {
                state = jsonObject.getString("state");
            }
            if (jsonObject.has("city")) {
                city = jsonObject.getString("city");
            }
            if (jsonObject.has("gender")) {
                // The value is upper-cased to a constant name, e.g. "male" becomes MALE. An
                // unknown name throws IllegalArgumentException, which stops parsing as a
                // JSONException does.
                gender = (T) Gender.valueOf(jsonObject.getString("gender").toUpperCase());
            }
            if (jsonObject.has("birthday")) {
                birthday = DataUtils.parseDate(jsonObject.getString("birthday"));
            }
            if (jsonObject.has("company")) {
                company = jsonObject.getString("company");
            }
            if (jsonObject.has("hashedPhone")) {
                hashedPhone = jsonObject.getString("hashedPhone");
            }
            if (jsonObject.has("hashedEmail")) {
                hashedEmail = jsonObject.getString("hashedEmail");
            }
            if (jsonObject.has("smsOptIn")) {
                smsOptIn = jsonObject.getBoolean("smsOptIn");
            }
            if (jsonObject.has("emailOptIn")) {
                emailOptIn = jsonObject.getBoolean("emailOptIn");
            }
            if (jsonObject.has("pushOptIn")) {
                pushOptIn = jsonObject.getBoolean("pushOptIn");
            }
            if (jsonObject.has("webPushOptIn")) {
                webPushOptIn = jsonObject.getBoolean("webPushOptIn");
            }
            // userId is read near the end, so an error earlier, such as an unknown gender, leaves
            // it null and a later validate with isSetup false fails.
            if (jsonObject.has("userId")) {
                userId = jsonObject.getString("userId");
            }
            if (jsonObject.has("attributes")) {
                // A value that is not a JSON object throws JSONException; otherwise the converted
                // map replaces the existing one rather than merging into it.
                JSONObject custom = jsonObject.getJSONObject("attributes");
                userAttributes = DataUtils.toMap(custom);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // The error is only printed, so the caller gets a partly filled object with no signal
            // that parsing stopped.
            e.printStackTrace();
        }
    }
}
