/*
 * Stand-in for com.sumup.merchant.api.SumUpPayment of the SumUp merchant SDK (served only from
 * the vendor's own repository). The checkout request the app builds: amount, currency, title,
 * receipt contacts, additional info and the app's own transaction id.
 */
package com.sumup.merchant.api;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class SumUpPayment {

    /**
     * Only GBP is defined in this stub, unlike the SumUp SDK, whose Currency enum also lists other
     * currencies such as EUR, so code that names any other currency will not compile against this
     * stub.
     */
    public enum Currency {
        GBP
    }

    private final BigDecimal total;
    private final Currency currency;
    private final String title;
    private final String receiptEmail;
    private final String receiptSMS;
    private final Map<String, String> additionalInfo;
    private final String foreignTransactionId;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        title = builder.title;
        receiptEmail = builder.receiptEmail;
        receiptSMS = builder.receiptSMS;
        additionalInfo = new LinkedHashMap<>(builder.additionalInfo);
        foreignTransactionId = builder.foreignTransactionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    BigDecimal getTotal() {
        return total;
    }

    Currency getCurrency() {
        return currency;
    }

    String getForeignTransactionId() {
        return foreignTransactionId;
    }

    /**
     * The whole request in one line, for the log.
     */
    @Override
    public String toString() {
        return "SumUpPayment{total=" + total + " " + currency + ", title=" + title
                + ", receiptEmail=" + receiptEmail + ", receiptSMS=" + receiptSMS
                + ", additionalInfo=" + additionalInfo + ", foreignTransactionId=" + foreignTransactionId + "}";
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title;
        private String receiptEmail;
        private String receiptSMS;
        private final Map<String, String> additionalInfo = new LinkedHashMap<>();
        private String foreignTransactionId;

        private Builder() {
        }

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder receiptEmail(String receiptEmail) {
            this.receiptEmail = receiptEmail;
            return this;
        }

        public Builder receiptSMS(String receiptSMS) {
            this.receiptSMS = receiptSMS;
            return this;
        }

        public Builder addAdditionalInfo(String key, String value) {
            additionalInfo.put(key, value);
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
