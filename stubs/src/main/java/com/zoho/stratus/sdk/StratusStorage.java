// Stand-in for the object-store SDK (no registry serves it): objects are files <root>/<bucket>/<key>, their expiry times files under <root>/.expiry.
package com.zoho.stratus.sdk;

import com.zoho.stratus.sdk.core.http.SdkHttpRequest;
import com.zoho.stratus.sdk.core.http.SdkRequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.rest.SdkAttribute;
import com.zoho.stratus.sdk.rest.model.DeleteObjectRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.ListObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ObjectListing;
import com.zoho.stratus.sdk.rest.model.ObjectRequest;
import com.zoho.stratus.sdk.rest.model.ObjectSummary;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectResponse;
import com.zoho.stratus.sdk.rest.model.StratusObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class StratusStorage {

    private final File root;
    private final Signer signer;
    private final boolean oauth2;
    private boolean closed;

    StratusStorage(File root, Signer signer, boolean oauth2) {
        this.root = root;
        this.signer = signer;
        this.oauth2 = oauth2;
    }

    /**
     * Signs the request in signature mode; in OAuth2 mode the request must carry a credential.
     */
    private Path open(ObjectRequest request, String key) {
        if (closed) {
            throw new IllegalStateException("Storage closed");
        }
        if (signer != null) {
            signer.sign(new SdkHttpRequest(), new HashMap<>());
        }
        if (oauth2 && !(request.getOverrideConfiguration() instanceof SdkRequestOverrideConfiguration
                && ((SdkRequestOverrideConfiguration) request.getOverrideConfiguration()).getAttribute(SdkAttribute.CREDENTIAL) != null)) {
            throw new IllegalStateException("No credential");
        }
        return root.toPath().resolve(request.getBucketName()).resolve(key).normalize();
    }

    private Path expiry(Path object) {
        return root.toPath().resolve(".expiry").resolve(root.toPath().relativize(object));
    }

    /**
     * Whether the object is there and not past its expiry; an expired one is removed.
     */
    private boolean live(Path object) throws IOException {
        Path expiry = expiry(object);
        if (Files.isRegularFile(object) && Files.exists(expiry) && Long.parseLong(Files.readString(expiry)) < System.currentTimeMillis()) {
            Files.delete(object);
            Files.delete(expiry);
        }
        return Files.isRegularFile(object);
    }

    public StratusObject getObject(GetObjectRequest request) throws IOException {
        Path object = open(request, request.getKey());
        if (!live(object)) {
            throw new FileNotFoundException("No object " + request.getKey() + " in " + request.getBucketName());
        }
        return new StratusObject(object);
    }

    public PutObjectResponse putObject(PutObjectRequest request) throws IOException {
        Path object = open(request, request.getKey());
        if (!request.isReplaceExisting() && live(object)) {
            throw new IOException("Object exists: " + request.getKey());
        }
        Files.createDirectories(object.getParent());
        Files.copy(request.getContent(), object, StandardCopyOption.REPLACE_EXISTING);
        Path expiry = expiry(object);
        Files.createDirectories(expiry.getParent());
        Files.writeString(expiry, Long.toString(System.currentTimeMillis() + request.getExpiresAfter()));
        return new PutObjectResponse();
    }

    public void deleteObject(DeleteObjectRequest request) throws IOException {
        Path object = open(request, request.getKey());
        Files.deleteIfExists(object);
        Files.deleteIfExists(expiry(object));
    }

    public void deleteObjects(DeleteObjectsRequest request) throws IOException {
        open(request, "");
        for (ObjectSummary summary : list(request)) {
            Path object = root.toPath().resolve(request.getBucketName()).resolve(summary.getKey());
            Files.deleteIfExists(object);
            Files.deleteIfExists(expiry(object));
        }
    }

    public Optional<StratusObject> headObject(HeadObjectRequest request) throws IOException {
        Path object = open(request, request.getKey());
        return live(object) ? Optional.of(new StratusObject(object)) : Optional.empty();
    }

    public ObjectListing listObjects(ListObjectsRequest request) throws IOException {
        open(request, "");
        return new ObjectListing(list(request));
    }

    private List<ObjectSummary> list(ObjectRequest request) throws IOException {
        List<ObjectSummary> contents = new ArrayList<>();
        Path bucket = root.toPath().resolve(request.getBucketName());
        if (Files.isDirectory(bucket)) {
            try (Stream<Path> paths = Files.walk(bucket)) {
                for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                    String key = bucket.relativize(path).toString().replace(File.separatorChar, '/');
                    if (key.startsWith(request.getPrefix()) && live(path)) {
                        contents.add(new ObjectSummary(key, Files.size(path)));
                    }
                }
            }
        }
        return contents;
    }

    public void close() {
        closed = true;
    }
}
