// SOAP getUserInfo of the Salesforce stand-in: the data file's user, from its User record and the settings of the user
// and the org in the data file.
package standin;

import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * Builds the getUserInfo response from the org and user elements and the user's User record.
 */
final class UserOperations {
    private UserOperations() {
    }

    // The elements in the WSDL's order; an org of one currency gives the user none of their own.
    static String getUserInfo(Element org, Element user, Map<String, SObjectTable> tables) {
        Map<String, String> record = ContentOperations.find(tables.get("user"), user.getAttribute("id"));
        String currency = org.getAttribute("currency");
        StringBuilder xml = new StringBuilder("<getUserInfoResponse><result>");
        element(xml, "accessibilityMode", user.getAttribute("accessibilityMode"));
        element(xml, "currencySymbol", Currency.getInstance(currency).getSymbol(Locale.forLanguageTag(user.getAttribute("locale").replace('_', '-'))));
        element(xml, "orgAttachmentFileSizeLimit", org.getAttribute("attachmentFileSizeLimit"));
        element(xml, "orgDefaultCurrencyIsoCode", currency);
        // Fixed false, whereas Salesforce reports the org's own settings.
        element(xml, "orgDisallowHtmlAttachments", "false");
        element(xml, "orgHasPersonAccounts", "false");
        element(xml, "organizationId", org.getAttribute("id"));
        element(xml, "organizationMultiCurrency", org.getAttribute("multiCurrency"));
        element(xml, "organizationName", org.getAttribute("name"));
        element(xml, "profileId", user.getAttribute("profileId"));
        // Always nil, unlike Salesforce, which gives the user's role when there is one.
        element(xml, "roleId", null);
        element(xml, "sessionSecondsValid", org.getAttribute("sessionSeconds"));
        element(xml, "userDefaultCurrencyIsoCode", null);
        element(xml, "userEmail", record.get("Email"));
        element(xml, "userFullName", record.get("Name"));
        element(xml, "userId", user.getAttribute("id"));
        element(xml, "userLanguage", user.getAttribute("language"));
        element(xml, "userLocale", user.getAttribute("locale"));
        element(xml, "userName", record.get("Username"));
        element(xml, "userTimeZone", user.getAttribute("timeZone"));
        element(xml, "userType", user.getAttribute("userType"));
        element(xml, "userUiSkin", user.getAttribute("uiSkin"));
        return xml.append("</result></getUserInfoResponse>").toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append(value == null ? "<" + name + " xsi:nil=\"true\"/>" : "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">");
    }
}
