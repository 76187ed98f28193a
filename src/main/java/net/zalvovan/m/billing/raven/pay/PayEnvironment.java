package net.zalvovan.m.billing.raven.pay;

import android.content.Context;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

/**
 * Proxy and front-end settings for a pay flow; Serializable so it can be passed along whole, with
 * serialVersionUID kept fixed for that.
 */
public class PayEnvironment implements Serializable {
    static final long serialVersionUID = 800119L;

    private String proxyDomain;
    private String frontUrl;
    private int proxyVersion;
    private boolean isClosable;

    public String getFrontUrl() {
        return frontUrl;
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public String getProxyRegistUrl() {
        return proxyDomain + "/v" + proxyVersion + "/regist";
    }

    public String getProxyVerifyUrl() {
        return proxyDomain + "/v" + proxyVersion + "/verify";
    }

    public boolean isClosable() {
        return isClosable;
    }

    public PayEnvironment(final String proxyDomain, final int proxyVersion, final String frontUrl, final boolean isClosable) {
        this.proxyDomain = proxyDomain;
        this.frontUrl = frontUrl;
        this.proxyVersion = proxyVersion;
        this.isClosable = isClosable;
    }

    /**
     * The DEFAULT_ fields hold the values being built, so each setter overwrites them and build
     * reads their current state.
     */
    public static class Builder {
        private String DEFAULT_PROXY_DOMAIN = "";
        private String DEFAULT_FRONT_URL = "http://frontend.example";
        private int DEFAULT_PROXY_VERSION = 1;
        private boolean DEFAULT_IS_CLOSABLE = false;

        public Builder setFrontUrl(final String frontUrl) {
            DEFAULT_FRONT_URL = frontUrl;
            return this;
        }

        public Builder setProxyDomain(final String proxyDomain) {
            DEFAULT_PROXY_DOMAIN = proxyDomain;
            return this;
        }

        public Builder setProxyVersion(final int proxyVersion) {
            DEFAULT_PROXY_VERSION = proxyVersion;
            return this;
        }

        /**
         * Sets the same field as setProxyVersion.
         */
        public Builder setVersion(final int version) {
            DEFAULT_PROXY_VERSION = version;
            return this;
        }

        public Builder setClosable(final boolean isClosable) {
            DEFAULT_IS_CLOSABLE = isClosable;
            return this;
        }

        /**
         * The domain resolved here is written back into the builder, so later build calls on the
         * same builder reuse it instead of checking meta-data again.
         */
        public PayEnvironment build(final Context context) {

            // without an explicit domain, use the manifest meta-data, else the zone default
            if(Utility.isEmpty(DEFAULT_PROXY_DOMAIN)) {
                String temp = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.proxy.host");
                if(!Utility.isEmpty(temp)) {
                    DEFAULT_PROXY_DOMAIN = temp;
                } else {
                    DEFAULT_PROXY_DOMAIN = Utility.isDevZone() ? "https://dev-billing.example" : "https://billing.example";
                }
            }

            return new PayEnvironment(DEFAULT_PROXY_DOMAIN, DEFAULT_PROXY_VERSION, DEFAULT_FRONT_URL, DEFAULT_IS_CLOSABLE);
        }
    }
}
