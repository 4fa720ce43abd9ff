package com.heytap.nearx.okhttp.extension.api;

/**
 * IPv6 switching: whether the IP-strategy plugin is used, and the cloud config code of its host
 * strategies.
 */
public class IPv6Config {
    /**
     * Both fields are final, so the settings are fixed at construction.
     */
    private final boolean useIpv6Switcher;
    private final String ipv6ConfigCode;

    /**
     * Default: switcher off, with an empty config code.
     */
    public IPv6Config() {
        this(false, "");
    }

    public IPv6Config(boolean useIpv6Switcher, String ipv6ConfigCode) {
        this.useIpv6Switcher = useIpv6Switcher;
        this.ipv6ConfigCode = ipv6ConfigCode;
    }

    public boolean getUseIpv6Switcher() {
        return useIpv6Switcher;
    }

    public String getIpv6ConfigCode() {
        return ipv6ConfigCode;
    }

    @Override
    public String toString() {
        return "IPv6Config(useIpv6Switcher=" + useIpv6Switcher + ", ipv6ConfigCode=" + ipv6ConfigCode + ")";
    }
}
