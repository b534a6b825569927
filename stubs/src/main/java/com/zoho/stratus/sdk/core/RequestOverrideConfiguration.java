// Stand-in for the object-store SDK (no registry serves it): what a request carries beside its own fields.
package com.zoho.stratus.sdk.core;

public class RequestOverrideConfiguration {
}
