/*
 * Compiles a small Patch class with the system Java compiler and packs it, with a greeting.txt
 * resource, into resources/debugpatch/WMSDebugPatch.jar under the home. It then drives the
 * debugpatch command through load, getclasses, getmethods, listall and execute. The first
 * getclasses call must run before the jar is written, because it expects no jar to be found.
 */
package com.adventnet.wms.servercommon.components.classloader;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * The "debugpatch" admin runtime loading a patch jar from the home and running its methods.
 */
class DebugPatchRuntimeTest {

    static final String PATCH = "com.zoho.server.debugpatch.Patch";

    @Test
    void loadsAPatchJarAndRunsItsMethods() throws Exception {
        File home = TestHome.start();
        File sources = Files.createTempDirectory("patch").toFile();
        File source = new File(sources, "Patch.java");
        Files.writeString(source.toPath(), "package com.zoho.server.debugpatch; public class Patch {"
                + " public String hello() { return \"hello\"; }"
                + " public void noop() { }"
                + " public String greeting() throws Exception { return new String(getClass().getResourceAsStream(\"greeting.txt\").readAllBytes()); }"
                + " public String join(String[] words) { return String.join(\"+\", words); } }");
        // getSystemJavaCompiler needs a JDK; run returns 0 when compilation succeeds, and it
        // writes Patch.class under its package directories inside sources.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", sources.getPath(), source.getPath()));
        // Reduces the printed map to its value: the greedy .*= cuts everything up to the last
        // equals sign, so {k=[Jar/Classes Not Found]} becomes [Jar/Classes Not Found]}, and then
        // the brace is removed.
        assertEquals("[Jar/Classes Not Found]", WMSServer.command("debugpatch opr=getclasses").toString().replaceAll(".*=", "").replace("}", ""));
        File jar = new File(home, "resources/debugpatch/WMSDebugPatch.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("com/zoho/server/debugpatch/Patch.class"));
            out.write(Files.readAllBytes(new File(sources, "com/zoho/server/debugpatch/Patch.class").toPath()));
            // The resource sits in the class's own package directory, so
            // getResourceAsStream("greeting.txt") inside Patch resolves it relative to the class.
            out.putNextEntry(new JarEntry("com/zoho/server/debugpatch/greeting.txt"));
            out.write("hi from the jar".getBytes());
        }

        assertEquals(Map.of("status", "success"), WMSServer.command("debugpatch opr=load servername=local buildlabel=b1 changeset=c1"));
        assertEquals(Map.of("classes", List.of(PATCH)), WMSServer.command("debugpatch opr=getclasses"));
        List methods = (List) ((Map) WMSServer.command("debugpatch opr=getmethods file=" + PATCH)).get("methods");
        // Each signature prints as the return type, the name and the parameter types, with a space
        // before the [].
        assertTrue(methods.containsAll(List.of("String hello()", "void noop()", "String join(String [])")), methods.toString());
        assertEquals(Map.of("methods", List.of("Invalid Classname")), WMSServer.command("debugpatch opr=getmethods file=x"));
        assertTrue(((Map) WMSServer.command("debugpatch opr=listall")).containsKey(PATCH));
        assertEquals(Map.of("status", "hello"), WMSServer.command("debugpatch opr=execute file=" + PATCH + " method=hello"));
        assertEquals(Map.of("status", "hi from the jar"), WMSServer.command("debugpatch opr=execute file=" + PATCH + " method=greeting"));
        // A method's returned string becomes the status; a void method reports Executed
        // Successfully instead.
        assertEquals(Map.of("status", "Executed Successfully"), WMSServer.command("debugpatch opr=execute file=" + PATCH + " method=noop"));
        // The param JSON array reaches join as a String[], which join turns into a+b.
        assertEquals(Map.of("status", "a+b"), WMSServer.command("debugpatch opr=execute file=" + PATCH + " method=join param=[\"a\",\"b\"]"));
        // An unknown method is answered under the Exception/Error key, while an unknown class is
        // answered under status.
        assertEquals(Map.of("Exception/Error", "Invalid Methodname"), WMSServer.command("debugpatch opr=execute file=" + PATCH + " method=nope"));
        assertEquals(Map.of("status", "Invalid Classname"), WMSServer.command("debugpatch opr=execute file=x method=hello"));
    }
}
