// Stand-in for the object-store SDK (no registry serves it): the answer to an upload.
package com.zoho.stratus.sdk.rest.model;

public class PutObjectResponse {
}
