/*
 * Builds, without throwing, the IllegalArgumentException or IllegalStateException used for bad
 * report arguments, so callers can write throw ArgumentExceptions.x(...). Each factory puts a
 * bracketed error code in front of a localized message that Messages looks up by key and fills
 * with the given values.
 */
package com.inet.report;

import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

public class ArgumentExceptions {
    
    public static IllegalArgumentException negativeArgument(String name, int value, ErrorCode code) {
        String ns = errorPrefix(code);
        return new IllegalArgumentException(ns + Messages.getMsg("negativeParam", name, String.valueOf(value)));
    }


    private static String errorPrefix(ErrorCode code) {
        // A null code gives the prefix "[-1] ", so every message still begins with a bracketed
        // number; otherwise a code of 42 gives "[42] ".
        return code == null ? "[-1] " : ("[" + code.getCode() + "] ");
    }


    public static IllegalArgumentException invalidPropertyArgument(String name, int value, ErrorCode code) {
        String ns = errorPrefix(code);
        return new IllegalArgumentException(ns + Messages.getMsg("InvalidPropertyArgument", name, String.valueOf(value)));
    }

    public static IllegalArgumentException invalidIntArgument(int value, String name, ErrorCode code) {
        // The int is turned into a String first, so its message matches invalidArgument's, e.g. 7
        // fills the "InvalidArgument" text as "7".
        return invalidArgument(String.valueOf(value), name, code);
    }
    
    public static IllegalArgumentException invalidArgument(Object value, String name, ErrorCode code) {
        String ns = errorPrefix(code);
        return new IllegalArgumentException(ns + Messages.getMsg("InvalidArgument", name, String.valueOf(value)));
    }
    
    public static IllegalArgumentException joinAlreadyExists(String child, String parent, ErrorCode code) {
        String ns = errorPrefix(code);
        return new IllegalArgumentException(ns + Messages.getMsg("JoinAlreadyExists", child, parent));
    }
    
    public static IllegalArgumentException argumentIsEmpty(String argument, ErrorCode code) {
        String ns = errorPrefix(code);
        return new IllegalArgumentException(ns + Messages.getMsg("ArgumentIsEmpty", argument));
    }

    public static IllegalArgumentException nameAlreadyExists(String newName, String oldName, ErrorCode code) {
        String ns = errorPrefix(code);
        return new IllegalArgumentException(ns + Messages.getMsg("NameAlreadyExists", newName, oldName));
    }

    public static IllegalArgumentException nameNotFound(String name, ErrorCode code) {
        String ns = errorPrefix(code);
        return new IllegalArgumentException(ns + Messages.getMsg("NameNotFound", name));
    }
    
    public static IllegalStateException unsupportedState(ErrorCode code, Object... params) {
        String ns = errorPrefix(code);
        // The message key here is the error code's own name rather than a fixed key, and params
        // fill that message's placeholders.
        return new IllegalStateException(ns + Messages.getMsg(code.name(), params));
    }
    
}
