package com.inet.report.config.address;

import com.inet.config.Configuration;
import com.inet.config.ConfigEvent;
import com.inet.config.ConfigEventListener;
import com.inet.config.ConfigHub;
import com.inet.lib.collections.StringList;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Filter IP addresses. The filter list (array of strings) could contain ip addresses and/or substrings of ip addresses.
 * Spaces are ignored.<br>
 * The string "" means any value, that means all ip addresses are accepted.<br>
 * The string "192.168." means that all ip addresses containing "192.168." are accepted.<br>
 * The string "192.168.1.242,1.1,127." means that the addresses "192.168.1.242", "1.1", "127.0.0.1" will be accepted.<br>
 * The string "a,b,-c" means that all addresses will be accepted that do not contain 'c' but do contain 'a' or 'b'.<br>
 * The blacklist has higher priority.<br>
 * Also IP ranges could be used in form "<from adress>-<to adress>",
 * e.g. "127.0.0.1-127.0.0.115".
 */
public class AddressFilter {

    /**
     * Only this exact array means "no filter": matches compares by identity, so an empty array
     * built by parseFilter does not take this shortcut.
     */
    private final static String[] EMPTY_PATTERNS = new String[0];
    private String[] allowedPatterns = EMPTY_PATTERNS;

    /**
     * Stay null until a non-empty spec is parsed. matches reads them only when allowedPatterns is
     * not the sentinel, and every parse that replaces the sentinel also sets them.
     */
    private String[] blockedPatterns = null;
    private String[][] rangePatterns = null;

    /**
     * The last spec that was parsed. Config events compare against it so that an unchanged value
     * is not parsed again.
     */
    private String filterSpec = "";

    private static AddressFilter instance = null;

    private AddressFilter() {
        ConfigHub hub = ConfigHub.getInstance();
        hub.addListener(new ConfigEventListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onChange(ConfigEvent event) {
                if (event.isLocal() && event.getType() != 3) {
                    try {
                        // If the lookup throws IllegalStateException, the filter keeps its current
                        // patterns.
                        Configuration config = hub.findConfiguration(event.getScope(), event.getKey());
                        if (config != null) {
                            String value = config.get(ConfigProperty.remoteInterfaceIpFilter.getKey(), ConfigProperty.remoteInterfaceIpFilter.getDefault());
                            if (!value.equals(filterSpec)) {
                                reload();
                            }
                        }
                    } catch (IllegalStateException ex) {
                        // ignored
                    }
                }
            }
        });
        // Load after the listener is registered, so a change made after this point still reaches
        // the listener.
        reload();
    }

    /**
     * Filter for a one-off check. It registers no listener, so its patterns never change after
     * construction.
     */
    private AddressFilter(String filterSpec) {
        this.filterSpec = filterSpec;
        parseFilter(this.filterSpec);
    }

    /**
     * With no active configuration, or on IllegalStateException, the previous state stays. At
     * first that state is the accept-all sentinel.
     */
    private void reload() {
        Configuration config = ConfigHub.getInstance().getActiveConfiguration();
        if (config != null) {
            try {
                filterSpec = config.get(ConfigProperty.remoteInterfaceIpFilter.getKey(), ConfigProperty.remoteInterfaceIpFilter.getDefault());
                parseFilter(filterSpec);
            } catch (IllegalStateException ex) {
                // ignored
            }
        }
    }

    /**
     * Parse a string with several ip address filter strings
     */
    private void parseFilter(String value) {
        // An empty spec accepts everything. Blocked and range entries from an earlier parse are
        // left as they are, but matches does not read them while the sentinel is set.
        if (value.length() == 0) {
            allowedPatterns = EMPTY_PATTERNS;
        } else {
            // Whitespace is removed before splitting. A spec of blanks only ends up with empty
            // lists, and matches then accepts everything at its last line.
            value = value.replaceAll("\\s", "");

            //split and check ip filter strings and build array with allowed/blocked addresses
            StringList allowedList = new StringList();
            StringList blockedList = new StringList();
            Vector rangesList = new Vector();
            StringTokenizer st = new StringTokenizer(value, ",", true);
            while (st.hasMoreElements()) {
                String ipAddress = st.nextToken().trim();
                if (ipAddress.length() > 1) {
                    if (ipAddress.charAt(0) == '-') {
                        if (ipAddress.length() > 1) {
                            blockedList.addElement(ipAddress.substring(1, ipAddress.length()));
                        }
                    } else if (ipAddress.indexOf('-') != -1) {
                        String ipAddress1 = ipAddress.substring(0, ipAddress.indexOf('-'));
                        String ipAddress2 = ipAddress.substring(ipAddress.indexOf('-') + 1, ipAddress.length());
                        if (ipAddress2.indexOf('-') == -1) {
                            rangesList.add(new String[] { ipAddress1, ipAddress2 });
                        } else {
                            if (ReportHelper.isWarning()) {
                                ReportHelper.warn("The ip address filter '" + ipAddress + "' is not valid and will not be used for filtering.");
                            }
                        }
                    } else {
                        allowedList.addElement(ipAddress);
                    }
                }
            }

            allowedPatterns = allowedList.toArray();
            blockedPatterns = blockedList.toArray();

            rangePatterns = new String[rangesList.size()][2];
            for (int i = 0; i < rangePatterns.length; i++) {
                rangePatterns[i] = (String[])rangesList.elementAt(i);
            }
        }
    }

    /**
     * Return true if allowed
     */
    public boolean matches(String remoteAddress) {
        // Identity check against the sentinel; see EMPTY_PATTERNS.
        if (allowedPatterns == EMPTY_PATTERNS) {
            return true;
        }
        try {
            // Blocked entries are checked first, so a block wins over any allow or range entry. An
            // entry matches when compareAddresses returns 0 or when the entry is a substring of
            // the address.
            if (blockedPatterns != null && blockedPatterns.length > 0) {
                for (String entry : blockedPatterns) {
                    if (IoUtils.compareAddresses(entry, remoteAddress) == 0 || remoteAddress.toString().indexOf(entry) != -1) {
                        return false;
                    }
                }
            }
            if (allowedPatterns != null && allowedPatterns.length > 0) {
                for (String entry : allowedPatterns) {
                    if (IoUtils.compareAddresses(entry, remoteAddress) == 0 || remoteAddress.toString().indexOf(entry) != -1) {
                        return true;
                    }
                }
            }
            // Both bounds of a range match. Addresses between them match when compareAddresses
            // gives -1 against the start and 1 against the end.
            for (String[] entry : rangePatterns) {
                int result = IoUtils.compareAddresses(entry[0], remoteAddress);
                if (result == 0) {
                    return true;
                }
                int result2 = IoUtils.compareAddresses(entry[1], remoteAddress);
                if (result2 == 0) {
                    return true;
                }
                if (result == -1 && result2 == 1) {
                    return true;
                }
            }
        } catch (Throwable ex) {
            // Even if we cannot do the filter, we should not allow access
            ReportHelper.warn(ex);
            return false;
        }
        return allowedPatterns.length == 0 && rangePatterns.length == 0;
    }

    /**
     * Check whether an address or host is allowed by the filter. First take the IP address. If this is allowed, take the host
     * name. Only if both are allowed we allow usage.
     *
     * @param address The IP address, can be a host name
     * @param hostname The host name, can be the IP address
     * @return true if allowed
     */
    public boolean matchesAddressOrHost(String address, String hostname) {
        // The host name is checked only after the address passes. A null or blank host name leaves
        // the address result as the answer.
        boolean result = matches(address);
        if (result && hostname != null && hostname.trim().length() > 0) {
            result = matches(hostname);
        }
        return result;
    }

    /**
     * Get the current instance
     *
     * @return the current address filter instance
     */
    public static AddressFilter getInstance() {
        // Created on first use. Construction registers the config listener and loads the active
        // configuration.
        if (instance == null) {
            instance = new AddressFilter();
        }
        return instance;
    }

    /**
     * Test whether an IP address can be seen with the given filter settings.
     *
     * @param address The IP address to check, e.g. "127.0.0.1"
     * @param hostname The name of the machine, can be null
     * @param filter The filter settings, ether the empty string, e.g. allows all IP address or a comma separated string with
     *            IP addresses and a '-' prefixed for deny, e.g. "-127.0.0.2".
     * @return true if allowed
     */
    public static boolean isAllowed(String address, String hostname, String filter) {
        // Builds a new filter on every call; the shared instance is neither used nor changed.
        return new AddressFilter(filter).matchesAddressOrHost(address, hostname);
    }

}
