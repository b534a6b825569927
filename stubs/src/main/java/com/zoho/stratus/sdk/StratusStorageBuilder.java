// Stand-in for the object-store SDK (no registry serves it): builds a store over <server.home>/<store.dir of conf/stratus.properties>/<region>.
package com.zoho.stratus.sdk;

import com.zoho.stratus.sdk.core.signer.Signer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class StratusStorageBuilder {

    private Region region;
    private Signer signer;
    private boolean oauth2;

    public static StratusStorageBuilder builder() {
        return new StratusStorageBuilder();
    }

    public StratusStorageBuilder forRegion(Region region) {
        this.region = region;
        return this;
    }

    public StratusStorageBuilder withRequestSigner(Signer signer) {
        this.signer = signer;
        return this;
    }

    public StratusStorageBuilder useOAuth2() {
        this.oauth2 = true;
        return this;
    }

    public StratusStorage build() {
        if (region == null) {
            throw new IllegalArgumentException("No region");
        }
        String home = System.getProperty("server.home");
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "conf" + File.separator + "stratus.properties"))) {
            conf.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("No store settings under " + home, e);
        }
        return new StratusStorage(new File(new File(home, conf.getProperty("store.dir", "data/stratus")), region.name()), signer, oauth2);
    }
}
