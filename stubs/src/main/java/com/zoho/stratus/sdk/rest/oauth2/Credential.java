// Stand-in for the object-store SDK (no registry serves it): the OAuth2 client credential a request carries.
package com.zoho.stratus.sdk.rest.oauth2;

public class Credential {

    private final String clientId, clientSecret, refreshToken;

    private Credential(Builder builder) {
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.refreshToken = builder.refreshToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String clientId, clientSecret, refreshToken;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public Credential build() {
            return new Credential(this);
        }
    }
}
