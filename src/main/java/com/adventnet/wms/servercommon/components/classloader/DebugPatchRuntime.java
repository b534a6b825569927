/*
 * Routes a runtime info request to DynamicClassInventory according to the opr parameter. execute
 * invokes a named method on a loaded patch class; listall, getclasses and getmethods describe what
 * is loaded. load reloads the patch jar and records the build label and changeset. A missing or
 * unknown opr returns an empty table.
 */
package com.adventnet.wms.servercommon.components.classloader;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

public class DebugPatchRuntime extends WmsRuntime {

	private static Logger logger = Logger.getLogger(DebugPatchRuntime.class.getName());

	@Override
	public Hashtable getInfo(Hashtable prams) {
		Hashtable result = new Hashtable();
		String opr = (String) prams.get("opr");
		if (opr != null) {
			if ("execute".equals(opr)) {
				if (prams.containsKey("param")) {
					// param holds a serialized list of strings; it is turned into an array so the
					// target method is looked up with a single String[] parameter.
					List<String> arguments = (List<String>) HttpDataWraper.getObject((String) prams.get("param"));
					String[] params = arguments.toArray(new String[0]);
					return DynamicClassInventory.invoke((String) prams.get("file"), (String) prams.get("method"), params);
				} else {
					return DynamicClassInventory.invoke((String) prams.get("file"), (String) prams.get("method"));
				}
			} else if ("listall".equals(opr)) {
				return DynamicClassInventory.listAll();
			} else if ("getclasses".equals(opr)) {
				result.put("classes", DynamicClassInventory.getAllClassNames());
			} else if ("getmethods".equals(opr)) {
				result.put("methods", DynamicClassInventory.getAllMethodNames((String) prams.get("file")));
			} else if ("load".equals(opr)) {
				String serverName = (String) prams.get("servername");
				String buildlabel = (String) prams.get("buildlabel");
				String changeset = (String) prams.get("changeset");

				// The build info is recorded only after a successful reload.
				if (serverName != null && DynamicClassInventory.readAllbytes(serverName)) {
					DynamicClassInventory.setBlogInfo(buildlabel, changeset);
					result.put("status", "success");
				} else {
					result.put("status", "failed");
				}
			}
		}
		return result;
	}
}
