/*
 * Answers runtime commands through getInfo. The "opr" parameter switches the enabled flag of
 * GlobalSessionRecorderV2 on or off. Every outcome, including bad input, is reported as a single
 * "Status" entry in the returned table.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.gsr;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

public class GSRRuntime extends WmsRuntime {

    @Override
    public Hashtable<String, String> getInfo(Hashtable params) {
        Hashtable<String, String> response = new Hashtable<>();
        if (params.containsKey("opr")) {

            // A Hashtable cannot hold null values, so opr is never null here and the switch cannot
            // fail on null.
            String opr = (String) params.get("opr");
            switch (opr) {

                case "enablev2":
                    GlobalSessionRecorderV2.setEnabled(true);
                    response.put("Status", "Enabled GSR");
                    break;
                case "disablev2":
                    GlobalSessionRecorderV2.setEnabled(false);
                    response.put("Status", "Disabled GSR");
                    break;

                // Matching is case-sensitive; any other value leaves the recorder's flag
                // unchanged.
                default:
                    response.put("Status", "Invalid opr");
            }
        }else{
            response.put("Status", "Unsupported command options. Check man for usage.");

        }
        return response;
    }

}
