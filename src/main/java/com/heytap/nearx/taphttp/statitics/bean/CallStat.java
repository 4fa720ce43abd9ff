/*
 * These classes hold the mutable statistics of one call, split into common fields, HTTP phase
 * records and QUIC phase records. HttpStatHelper fills them from its callbacks and reads them back
 * when it reports the call. The three parts are created with the CallStat and never replaced, so
 * callers write into them through the getters. The error StringBuilders and the protocol list are
 * appended to in place rather than set. Every string starts empty and every number at zero, so a
 * field that no event touched reports as blank or 0.
 */
package com.heytap.nearx.taphttp.statitics.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of one call: common fields, HTTP phase times and QUIC phase times.
 */
public class CallStat {
    private final CommonStat commonStat = new CommonStat();
    private final HttpStat httpStat = new HttpStat();
    private final QuicStat quicStat = new QuicStat();
    /**
     * This is sent as the bodyException entry of the call event and stays false until it is set.
     */
    private boolean bodyException;

    public CommonStat getCommonStat() { return commonStat; }

    public HttpStat getHttpStat() { return httpStat; }

    public QuicStat getQuicStat() { return quicStat; }

    public boolean isBodyException() { return bodyException; }

    public void setBodyException(boolean bodyException) { this.bodyException = bodyException; }

    @Override
    public String toString() {
        return "CallStat{common=" + commonStat + ", http=" + httpStat + ", quic=" + quicStat + "}";
    }

    /**
     * These fields apply to both protocols. The reported totalTime is endTime minus startTime,
     * both taken from SystemClock.uptimeMillis; for example, 1500 and 1820 give 320.
     */
    public static class CommonStat {
        private String host = "";
        private String path = "";
        private String networkType = "";
        /**
         * recordConnection appends this value to protocols on each acquired or failed connection,
         * so two failures and one success add three entries.
         */
        private String protocol = "";
        private String targetIp = "";
        private String dnsType = "";
        private final List<String> protocols = new ArrayList<>();
        /**
         * This is the HTTP status from the response headers and stays 0 if no headers arrived.
         */
        private int code;
        /**
         * The reported success is this value combined by AND with HttpStat's bodySuccess, so a
         * failed body marks the call failed.
         */
        private boolean success;
        private long startTime;
        private long endTime;

        public String getHost() { return host; }
        public void setHost(String host) { this.host = host; }
        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }
        public String getNetworkType() { return networkType; }
        public void setNetworkType(String networkType) { this.networkType = networkType; }
        public String getProtocol() { return protocol; }
        public void setProtocol(String protocol) { this.protocol = protocol; }
        public String getTargetIp() { return targetIp; }
        public void setTargetIp(String targetIp) { this.targetIp = targetIp; }
        public String getDnsType() { return dnsType; }
        public void setDnsType(String dnsType) { this.dnsType = dnsType; }
        /** Protocols tried by this call, one per round. */
        public List<String> getProtocols() { return protocols; }
        public int getCode() { return code; }
        public void setCode(int code) { this.code = code; }
        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }
        public long getStartTime() { return startTime; }
        public void setStartTime(long startTime) { this.startTime = startTime; }
        public long getEndTime() { return endTime; }
        public void setEndTime(long endTime) { this.endTime = endTime; }

        /**
         * networkType and the start and end times are left out here; the call event sends them as
         * separate entries.
         */
        @Override
        public String toString() {
            return "{host=" + host + ", path=" + path + ", code=" + code + ", success=" + success
                    + ", protocols=" + protocols + ", targetIp=" + targetIp + ", dnsType=" + dnsType + "}";
        }
    }

    /**
     * Each phase keeps a list of times rather than one value, while the body has a single time.
     */
    public static class HttpStat {
        private final List<Long> dnsTimes = new ArrayList<>();
        private final List<Long> connectTimes = new ArrayList<>();
        private final List<Long> tlsTimes = new ArrayList<>();
        private final List<Long> requestTimes = new ArrayList<>();
        private final List<Long> responseHeaderTimes = new ArrayList<>();
        private final List<String> extraTimes = new ArrayList<>();
        /**
         * appendError adds "class:message" entries separated by ";", for example
         * "java.io.IOException:reset;java.net.SocketTimeoutException:timeout".
         */
        private final StringBuilder errorMessage = new StringBuilder();
        private long bodyTime;
        /**
         * callHttpBody or callQuicBody sets this value just before the call is reported.
         */
        private boolean bodySuccess;

        public List<Long> getDnsTimes() { return dnsTimes; }
        public List<Long> getConnectTimes() { return connectTimes; }
        public List<Long> getTlsTimes() { return tlsTimes; }
        public List<Long> getRequestTimes() { return requestTimes; }
        public List<Long> getResponseHeaderTimes() { return responseHeaderTimes; }
        public List<String> getExtraTimes() { return extraTimes; }
        public StringBuilder getErrorMessage() { return errorMessage; }
        public long getBodyTime() { return bodyTime; }
        public void setBodyTime(long bodyTime) { this.bodyTime = bodyTime; }
        public boolean isBodySuccess() { return bodySuccess; }
        public void setBodySuccess(boolean bodySuccess) { this.bodySuccess = bodySuccess; }

        /**
         * This string is sent whole as the http entry of the call event, so changing its format
         * changes what the app's sink receives.
         */
        @Override
        public String toString() {
            return "{dns=" + dnsTimes + ", connect=" + connectTimes + ", tls=" + tlsTimes + ", request=" + requestTimes
                    + ", header=" + responseHeaderTimes + ", body=" + bodyTime + ", extra=" + extraTimes
                    + ", error=" + errorMessage + "}";
        }
    }

    /**
     * callQuicEnd sets quicSuccess and handleQuicMessage appends to the error text.
     */
    public static class QuicStat {
        private long quicStartTime;
        private long quicDnsTime;
        private long quicConnectTime;
        private long quicHeaderTime;
        private long quicBodyTime;
        private long quicRtt;
        private String quicDomain = "";
        /**
         * This uses the same ";"-separated "class:message" format as HttpStat's errorMessage.
         */
        private final StringBuilder quicErrorMessage = new StringBuilder();
        private boolean quicSuccess;

        public long getQuicStartTime() { return quicStartTime; }
        public void setQuicStartTime(long v) { quicStartTime = v; }
        public long getQuicDnsTime() { return quicDnsTime; }
        public void setQuicDnsTime(long v) { quicDnsTime = v; }
        public long getQuicConnectTime() { return quicConnectTime; }
        public void setQuicConnectTime(long v) { quicConnectTime = v; }
        public long getQuicHeaderTime() { return quicHeaderTime; }
        public void setQuicHeaderTime(long v) { quicHeaderTime = v; }
        public long getQuicBodyTime() { return quicBodyTime; }
        public void setQuicBodyTime(long v) { quicBodyTime = v; }
        public long getQuicRtt() { return quicRtt; }
        public void setQuicRtt(long v) { quicRtt = v; }
        public String getQuicDomain() { return quicDomain; }
        public void setQuicDomain(String v) { quicDomain = v; }
        public StringBuilder getQuicErrorMessage() { return quicErrorMessage; }
        public boolean isQuicSuccess() { return quicSuccess; }
        public void setQuicSuccess(boolean v) { quicSuccess = v; }

        /**
         * This string is sent whole as the quic entry of the call event.
         */
        @Override
        public String toString() {
            return "{start=" + quicStartTime + ", dns=" + quicDnsTime + ", connect=" + quicConnectTime
                    + ", header=" + quicHeaderTime + ", body=" + quicBodyTime + ", rtt=" + quicRtt
                    + ", domain=" + quicDomain + ", success=" + quicSuccess + ", error=" + quicErrorMessage + "}";
        }
    }
}
