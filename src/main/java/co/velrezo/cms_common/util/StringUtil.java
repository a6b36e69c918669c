package co.velrezo.cms_common.util;

/**
 * Cleans address parts before they are handed to a navigation application.
 */
public class StringUtil {

    /**
     * Keeps letters, digits, spaces and the separators an address needs (, - / ') and turns
     * anything else into a space, then collapses repeated spaces. Null gives "".
     * For example "12 High St. (rear)" gives "12 High St rear".
     */
    public static String removeUnwantedCharactersFromAddress(String address) {
        if (address == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(address.length());
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ',' || c == '-' || c == '/' || c == '\'') {
                builder.append(c);
            } else {
                builder.append(' ');
            }
        }
        return builder.toString().trim().replaceAll(" {2,}", " ");
    }

    public static boolean startsWithNumber(String text) {
        return text != null && text.length() > 0 && Character.isDigit(text.charAt(0));
    }

    /**
     * Puts a comma after the leading house number so a search reads it apart from the street,
     * e.g. "12 High Street" gives "12, High Street" and "12a High Street" gives "12a, High Street".
     * Text that does not start with a number, has nothing after the number, or already has the
     * comma is returned unchanged.
     */
    public static String addCommaAfterNumberIfStartsWithNumber(String text) {
        if (!startsWithNumber(text)) {
            return text;
        }
        int end = text.indexOf(' ');
        if (end < 0 || text.charAt(end - 1) == ',') {
            return text;
        }
        return text.substring(0, end) + "," + text.substring(end);
    }
}
