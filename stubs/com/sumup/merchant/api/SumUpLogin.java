/*
 * Stand-in for com.sumup.merchant.api.SumUpLogin of the SumUp merchant SDK (served only from the
 * vendor's own repository). The login request: the affiliate key of the app.
 */
package com.sumup.merchant.api;

public class SumUpLogin {

    private final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    String getAffiliateKey() {
        return affiliateKey;
    }

    public static class Builder {
        private final String affiliateKey;

        private Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
