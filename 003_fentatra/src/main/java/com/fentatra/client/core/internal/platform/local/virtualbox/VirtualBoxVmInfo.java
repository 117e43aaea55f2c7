package com.fentatra.client.core.internal.platform.local.virtualbox;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Pojo containing the info of a VirtualBox VM.
 */
public class VirtualBoxVmInfo {
    /**
     * VirtualBox info tokenized in properties format.
     */
    private final Properties props = new Properties();
    private final String info;

    public VirtualBoxVmInfo(String info) {
        this.info = info;

        try {
            // Backslashes become forward slashes and doubled slashes are collapsed, e.g.
            // C:\VMs\a.vbox becomes C:/VMs/a.vbox. Carriage returns are dropped so Windows line
            // ends split cleanly.
            String infoCleaned = info.replace("\\", "/").replace("//", "/").replace("\r", "");

            // Parse info pairs
            for (String property : StringUtils.tokenizeToStringArray(infoCleaned, "\n")) {
                // Splits at the first = only, so values may contain =. A line without = makes
                // substring fail, and the whole parse throws FentatraBugException. A repeated key
                // keeps its last value.
                int cut = property.indexOf("=");
                props.put(property.substring(0, cut), property.substring(cut + 1));
            }
        } catch (Exception e) {
            throw new FentatraBugException("Unable to read VirtualBox VM info: " + info, e);
        }
    }

    /**
     * @return All services that have currently NAT port forwarding rules.
     */
    public Collection<String> forwardedServices() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (((String) entry.getKey()).startsWith("Forwarding(")) {
                // The first comma token is the rule name, with the opening quote of the value
                // still attached.
                result.add(toService(StringUtils.tokenizeToStringArray((String) entry.getValue(), ",")[0]));
            }
        }

        return result;
    }

    /**
     * @return The local forwarded port associated with the specified service, or null if not forwarded.
     */
    public Port getNatForwardedPort(String service) {
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (((String) entry.getKey()).startsWith("Forwarding(")) {
                String[] tokens = StringUtils.tokenizeToStringArray((String) entry.getValue(), ",");
                // On a name match, the fourth comma-separated token is returned as the local port.
                if (service.equals(toService(tokens[0]))) {
                    // Valid forwarded port
                    return Port.of(tokens[3]);
                }
            }
        }

        // No forwarded port found
        return null;
    }

    private String toService(String forwardingRule) {
        String service = forwardingRule;
        // Only a leading quote is removed, since the closing quote sits on the last token.
        if (service.startsWith("\"")) service = service.substring(1);
        return service;
    }

    /**
     * @return The configuration file for this VirtualBox VM.
     */
    public String getCfgFile() {
        return getValue("CfgFile");
    }

    /**
     * Returns the value of the specified property.
     *
     * @param key The property key to search for.
     * @return The value of the specified property.
     */
    private String getValue(String key) {
        String value = props.getProperty(key);
        // Missing keys throw instead of returning null, so getCfgFile and getDiskFile never return
        // null.
        if (value == null) {
            throw new FentatraException("Invalid VirtualBox VM info (missing " + key + "): " + info);
        }

        return stripQuotes(value);
    }

    /**
     * @return The disk file for this VirtualBox VM.
     */
    public String getDiskFile() {
        // Only the disk at port 0, device 0 of the first controller is read.
        String storageControllerName = getValue("storagecontrollername0");

        // The key is quoted in the raw info: "<controller>-0-0"
        return getValue("\"" + storageControllerName + "-0-0\"");
    }

    /**
     * Strips quotes at the beginning and end of the string.
     *
     * @param str The string to strip quotes out of.
     * @return The unquoted string.
     */
    private String stripQuotes(String str) {
        // Each end is checked separately, so a quote on only one side is also stripped.
        if (str.startsWith("\"")) {
            str = str.substring(1);
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }
}
