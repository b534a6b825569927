/*
 * Looks up a component's build label in DC by its position in a fixed list.
 */
package com.adventnet.wms.servercommon.blog;

import com.adventnet.wms.servercommon.dc.DC;

/**
 * Build labels of the components the server is made of, by position: ServerCommon, Common,
 * AWSFramework. Each is the build label "<component>BuildLabel" that DC holds, or "UNKNOWN".
 */
public class ComponentsBlogRuntime {

    private static final String[] COMPONENTS = {"ServerCommon", "Common", "AWSFramework"};

    public static Object getBlog(int index) {
        // Index 1 asks DC for "CommonBuildLabel"; an index outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        String label = DC.getBLogValue(COMPONENTS[index] + "BuildLabel");
        return label == null ? "UNKNOWN" : label;
    }
}
