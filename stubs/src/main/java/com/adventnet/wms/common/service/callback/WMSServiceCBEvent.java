// Stand-in for the outside WMS common library's service callback event (no registry serves it): its text is the JSON of its fields.
package com.adventnet.wms.common.service.callback;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONString;

public class WMSServiceCBEvent implements Serializable, JSONString {

    private String apiName, prd, category, listener, opr, scnRkey, data, appServerIp, nfid, alsNfid, responseCode, responseData, retryCount, sourceIP, sourceCluster;
    private boolean responseEnabled;
    private long expiryTime = -1, dispatchTime;
    private int errorCode;

    /**
     * An event of a product for the listener of a category; it never expires until told.
     */
    public WMSServiceCBEvent(String prd, String category, String listener) {
        this.prd = prd;
        this.category = category;
        this.listener = listener;
    }

    /**
     * The event that toString wrote.
     */
    public WMSServiceCBEvent(String text) {
        JSONObject json = new JSONObject(text);
        apiName = json.optString("apiName", null);
        prd = json.optString("prd", null);
        category = json.optString("category", null);
        listener = json.optString("listener", null);
        opr = json.optString("opr", null);
        scnRkey = json.optString("scnRkey", null);
        data = json.optString("data", null);
        appServerIp = json.optString("appServerIp", null);
        nfid = json.optString("nfid", null);
        alsNfid = json.optString("alsNfid", null);
        responseCode = json.optString("responseCode", null);
        responseData = json.optString("responseData", null);
        retryCount = json.optString("retryCount", null);
        sourceIP = json.optString("sourceIP", null);
        sourceCluster = json.optString("sourceCluster", null);
        responseEnabled = json.optBoolean("responseEnabled");
        expiryTime = json.optLong("expiryTime", -1);
        dispatchTime = json.optLong("dispatchTime");
        errorCode = json.optInt("errorCode");
    }

    @Override
    public String toJSONString() {
        return new JSONObject().put("apiName", apiName).put("prd", prd).put("category", category).put("listener", listener).put("opr", opr).put("scnRkey", scnRkey)
                .put("data", data).put("appServerIp", appServerIp).put("nfid", nfid).put("alsNfid", alsNfid).put("responseCode", responseCode).put("responseData", responseData)
                .put("retryCount", retryCount).put("sourceIP", sourceIP).put("sourceCluster", sourceCluster).put("responseEnabled", responseEnabled)
                .put("expiryTime", expiryTime).put("dispatchTime", dispatchTime).put("errorCode", errorCode).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    public String getAPIName() {
        return apiName;
    }

    public String getPrd() {
        return prd;
    }

    public String getCategory() {
        return category;
    }

    public String getListener() {
        return listener;
    }

    /**
     * category.listener
     */
    public String getEngine() {
        return category + "." + listener;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getSCNRkey() {
        return scnRkey;
    }

    public void setSCNRkey(String scnRkey) {
        this.scnRkey = scnRkey;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAppServerIp() {
        return appServerIp;
    }

    public void setAppServerIp(String appServerIp) {
        this.appServerIp = appServerIp;
    }

    public String getNfid() {
        return nfid;
    }

    public void setNfid(String nfid) {
        this.nfid = nfid;
    }

    public String getALSNfid() {
        return alsNfid;
    }

    public void setALSNfid(String alsNfid) {
        this.alsNfid = alsNfid;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(String retryCount) {
        this.retryCount = retryCount;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    public void setSourceCluster(String sourceCluster) {
        this.sourceCluster = sourceCluster;
    }

    public void enableResponse() {
        responseEnabled = true;
    }

    public boolean isResponseEnabled() {
        return responseEnabled;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public long getDispatchTime() {
        return dispatchTime;
    }

    public void setDispatchTime(long dispatchTime) {
        this.dispatchTime = dispatchTime;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
