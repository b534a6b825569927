/*
 * Records each message it handles, together with the handling thread's name, in a static list that
 * tests poll to learn whether a message ran, in what order and on which thread.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A handler that records "message@thread" for each message; "sleep:N..." messages take N ms.
 */
public class RecordingTask implements WmsTask {

    /**
     * Shared by all executors and tests and never cleared, so each test uses message texts of its
     * own.
     */
    static final List<String> HANDLED = new CopyOnWriteArrayList<>();

    @Override
    public void handle(Object msg) {
        if (msg.toString().startsWith("sleep:")) {
            try {
                // For example, sleep:20 order3 gives 20; an interrupt ends the sleep early and the
                // message is still recorded.
                Thread.sleep(Long.parseLong(msg.toString().replaceAll("sleep:(\\d+).*", "$1")));
            } catch (InterruptedException e) {
            }
        }
        HANDLED.add(msg + "@" + Thread.currentThread().getName());
    }

    public static String handledBy(String msg) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, then returns null; matching msg plus @ keeps
        // order1 from matching order10.
        for (int i = 0; i < 100; i++) {
            for (String handled : HANDLED) {
                if (handled.startsWith(msg + "@")) {
                    return handled.substring(msg.length() + 1);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
