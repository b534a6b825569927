/*
 * Implemented by each product for an engine. preProcess runs before an event goes out, each of the
 * other five takes one outcome, and onSuccess also receives the response data.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

/**
 * The product's callbacks of an engine: whether to send an event, then its outcome by response
 * code (200 success, 408 timeout, 501 no app server registered, 412 expired, any other failure).
 */
public interface CallBackListener {

    boolean preProcess(WMSServiceCBEvent event);

    void onSuccess(WMSServiceCBEvent event, String responseData);

    void onFailure(WMSServiceCBEvent event);

    void onTimeout(WMSServiceCBEvent event);

    void onCBNotRegistered(WMSServiceCBEvent event);

    void onEventExpired(WMSServiceCBEvent event);
}
