/*
 * Holds the billing proxy domain, API version, a front URL and a closable flag, and builds the
 * regist and verify endpoint URLs from the domain and version. Builder.build fills in a missing
 * domain, first from manifest meta-data and then from a zone-dependent default, before creating
 * the instance. The class implements Serializable with a fixed serialVersionUID.
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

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
     * Each setter overwrites its field, and build reads their current state.
     */
    public static class Builder {
        /**
         * An empty domain is what makes build resolve one; setting any non-empty value skips that
         * lookup.
         */
        private String proxyDomain = "";
        private String frontUrl = "http://frontend.example";
        private int proxyVersion = 1;
        private boolean isClosable = false;

        public Builder setFrontUrl(final String frontUrl) {
            this.frontUrl = frontUrl;
            return this;
        }

        public Builder setProxyDomain(final String proxyDomain) {
            this.proxyDomain = proxyDomain;
            return this;
        }

        public Builder setProxyVersion(final int proxyVersion) {
            this.proxyVersion = proxyVersion;
            return this;
        }

        /**
         * Writes the same field as setProxyVersion, so whichever of the two is called last wins.
         */
        public Builder setVersion(final int version) {
            proxyVersion = version;
            return this;
        }

        public Builder setClosable(final boolean isClosable) {
            this.isClosable = isClosable;
            return this;
        }

        /**
         * build writes the resolved domain back into the builder's own field. A second build from
         * the same builder therefore reuses that domain without repeating the meta-data lookup.
         */
        public PayEnvironment build(final Context context) {

            // without an explicit domain, use the manifest meta-data, else the zone default
            if(Utility.isEmpty(proxyDomain)) {
                String metaDomain = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.proxy.host");
                if(!Utility.isEmpty(metaDomain)) {
                    proxyDomain = metaDomain;
                } else {
                    // Utility.isDevZone selects between the development and production hosts only
                    // when neither an explicit nor a meta-data domain exists.
                    proxyDomain = Utility.isDevZone() ? "https://dev-billing.example" : "https://billing.example";
                }
            }

            return new PayEnvironment(proxyDomain, proxyVersion, frontUrl, isClosable);
        }
    }
}
