package com.inet.report.mail;

/**
 * How to authenticate towards the mail server
 */
public enum AuthMethod {
    /**
     * The ids are the values read from the configuration through fromId; changing them changes how
     * stored settings map.
     */
    NONE(0), SMTP(1), POP3(2), POP3_AND_SMTP(3);

    private int id;

    private AuthMethod(int id) {
        this.id = id;
    }

    /**
     * Create an enum based on the give id
     *
     * @param id as int
     * @return an enum
     */
    public static AuthMethod fromId(int id) {
        // Linear search over all constants; an id with no match throws IllegalArgumentException.
        for (AuthMethod val : values()) {
            if (val.id == id) {
                return val;
            }
        }
        throw new IllegalArgumentException(id + " is not a valid ID for a MailAuthenticationmethod!");
    }
}
