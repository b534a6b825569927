/*
 * Contract for a fallback handler of callback events: preProcess gives a boolean verdict on an
 * event, and handleResponse takes the event's outcome.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

/**
 * The handler of the events that no CallBackListener of their category and listener takes.
 */
public interface DefaultCallBackListener {

    boolean preProcess(WMSServiceCBEvent event);

    void handleResponse(WMSServiceCBEvent event);
}
