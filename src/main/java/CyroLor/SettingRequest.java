/*
 * Splits at the first '=' into a trimmed name and an untrimmed value; property methods test
 * isQuery and isNamed (case-insensitive) to pick a setting.
 */
package CyroLor;

/**
 * One access to a component's settings table: "Name" asks for a value, "Name=Value" sets it.
 */
class SettingRequest {
    private final String name;
    private final String value;

    SettingRequest(String text) {
        int eq = text.indexOf('=');
        name = (eq < 0 ? text : text.substring(0, eq)).trim();
        // The value keeps its spaces and any later '=': "A = b=c" gives name "A" and value " b=c";
        // "A=" is a write of "".
        value = eq < 0 ? null : text.substring(eq + 1);
    }

    String getName() {
        return name;
    }

    boolean isNamed(String setting) {
        return name.equalsIgnoreCase(setting);
    }

    boolean isQuery() {
        return value == null;
    }

    String getValue() {
        return value;
    }

    /**
     * Only for writes, since a query's value is null; any text but "true" in any case gives false.
     */
    boolean getBooleanValue() {
        return Boolean.parseBoolean(value.trim());
    }

    int getIntValue() throws ComponentException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ComponentException(ServerComponent.BAD_SETTING, "Not a number for " + name + ": " + value);
        }
    }
}
