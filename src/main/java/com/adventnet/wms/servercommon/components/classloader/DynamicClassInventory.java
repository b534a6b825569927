/*
 * Loads the classes of a fixed debug-patch jar under the server home into a fresh class loader,
 * keyed by fully qualified name. Callers can then list those classes, describe their methods and
 * invoke public methods by name. readAllbytes must succeed first; until then the maps are empty
 * and lookups report invalid or missing classes. Instances are built lazily with a no-argument
 * constructor and reused until the next reload replaces both maps. The maps are plain static
 * HashMaps shared by every caller without locking.
 */
package com.adventnet.wms.servercommon.components.classloader;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicClassInventory {

	/**
	 * Maps each class name to its loaded class; only readAllbytes fills it.
	 */
	private static HashMap<String, Class<?>> classLoaderMap = new HashMap<String, Class<?>>();
	/**
	 * Holds one instance per class name, reused by every invoke on that class.
	 */
	private static HashMap<String, Object> instanceMap = new HashMap<String, Object>();
	/**
	 * Loader of the current classes. It stays open so they can keep loading dependencies, and is
	 * closed on the next reload.
	 */
	private static URLClassLoader patchClassLoader = null;

	/**
	 * Build info appended to invoke error logs; stays UNKNOWN until a load sets it.
	 */
	private static String buildLabel = "UNKNOWN";
	private static String buildChangeSet = "UNKNOWN";

	private static String debugpatchJarPath = ServerUtil.serverHome + File.separator + "resources/debugpatch/WMSDebugPatch.jar";
	private static Logger logger = Logger.getLogger(DynamicClassInventory.class.getName());

	/**
	 * Returns the cached instance, or builds one with the no-argument constructor and caches it.
	 * Returns null for an unknown class, and the exception text instead of an instance when
	 * construction fails.
	 */
	private static Object getInstance(String className) {
		Object instance = null;
		try {
			if (instanceMap.containsKey(className)) {
				instance = instanceMap.get(className);
			} else if (classLoaderMap.containsKey(className)) {
				Class<?> newClass = classLoaderMap.get(className);
				instance = newClass.getDeclaredConstructor().newInstance();
				instanceMap.put(className, instance);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "MG --> DynamicClassInventory getInstance exception ", e);
			return e.toString();
		}
		return instance;
	}

	private static void addJarsFromFolder(File folder, ArrayList<URL> urlList) throws Exception {
		if (folder.isDirectory()) {
			// listFiles returns null on an I/O error, hence the check below.
			File[] jarFiles = folder.listFiles((dir, name) -> name.endsWith(".jar"));
			if(jarFiles != null){
				for (File jarFile : jarFiles) {
					urlList.add(jarFile.toURI().toURL());
				}
			}
		} else {
			logger.info("MG --> DynamicClassInventory " + folder + " is not a directory.");
		}
	}

	private static void addSpecificJar(File debugpatchJar, ArrayList<URL> urlList) throws Exception {
		if (debugpatchJar.exists()) {
			urlList.add(debugpatchJar.toURI().toURL());
		} else {
			logger.info("MG --> DynamicClassInventory JAR file " + debugpatchJar + " not found in " + debugpatchJar.getPath());
		}
	}

	/**
	 * Builds the classpath for the patch loader: every jar directly in the server's lib folder
	 * plus the debug patch jar. Any exception yields an empty array, leaving only the parent
	 * loader.
	 */
	private static URL[] getJarUrl() {
		String jarPath = ServerUtil.serverHome + File.separator + "lib";
		ArrayList<URL> urlList = new ArrayList<URL>();
		try {
			addJarsFromFolder(new File(jarPath), urlList);
			addSpecificJar(new File(debugpatchJarPath), urlList);
			logger.info("MG --> DynamicClassInventory urlList " + urlList);
			return urlList.toArray(new URL[0]);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "MG --> DynamicClassInventory getJarUrl during exception", e);
		}
		return new URL[0];
	}

	private static void clearClassAndInstanceMaps() {
		for (Class<?> classloader : classLoaderMap.values()) 
		{
			classloader = null;
		}
		for (Object obj : instanceMap.values()) 
		{
			obj = null;
		}
	}

	/**
	 * Reloads the patch classes. It drops the old maps and closes the previous loader, then opens
	 * the jar and builds a new loader over getJarUrl. Every .class entry under the debug patch
	 * package is then loaded, its name turned into a class name by stripping .class and replacing
	 * slashes with dots.
	 */
	protected static boolean readAllbytes(String serverName) {
		// Empty parent of the new loader over the system loader; it has no URLs of its own and is
		// closed in finally.
		URLClassLoader systemClassLoader = new URLClassLoader(new URL[] {}, ClassLoader.getSystemClassLoader());
		URLClassLoader runtimeClassLoader = null;
		JarFile jarFile = null;
		try {
			logger.info("MG --> DynamicClassInventory Started");
			clearClassAndInstanceMaps();

			// Fresh maps are set before loading, so a failure leaves them empty and the old
			// classes are no longer reachable.
			classLoaderMap = new HashMap<String, Class<?>>();
			instanceMap = new HashMap<String, Object>();
			if (patchClassLoader != null) {
				patchClassLoader.close();
				patchClassLoader = null;
			}
			jarFile = new JarFile(debugpatchJarPath);
			URL[] jarUrl = getJarUrl();
			runtimeClassLoader = new URLClassLoader(jarUrl, systemClassLoader);

			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.getName().endsWith(".class")) {
					// Only classes in the debug patch package are loaded; other class entries are
					// logged and skipped.
					if (entry.getName().startsWith("com/zoho/server/debugpatch/")) {
						logger.info("MG --> DynamicClassInventory loading class - " + entry.getName());
						String className = entry.getName().replace(".class", "");
						className = className.replaceAll("/", ".");
						if (!classLoaderMap.containsKey(className)) 
						{
							Class<?> newClass = runtimeClassLoader.loadClass(className);
							classLoaderMap.put(className, newClass);
						}
						logger.info("MG --> DynamicClassInventory loaded class - " + entry.getName());
					} else {
						logger.info("MG --> DynamicClassInventory class loader failed, Invalid package name - " + entry.getName());
					}
				}
			}
			// Ownership moves to patchClassLoader. Nulling the local keeps finally from closing
			// the loader the loaded classes depend on.
			patchClassLoader = runtimeClassLoader;
			runtimeClassLoader = null;
			logger.info("DynamicClassInventory loaded successfully");
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "MG --> DynamicClassInventory readAllbytes exception", e);
			return false;
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "MG --> DynamicClassInventory readAllbytes jarFile exception", e);
				}
			}
			if (systemClassLoader != null) {
				try {
					systemClassLoader.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "MG --> DynamicClassInventory readAllbytes systemClassLoader exception", e);
				}
				systemClassLoader = null;
			}
			if (runtimeClassLoader != null) {
				try {
					runtimeClassLoader.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "MG --> DynamicClassInventory readAllbytes runtimeClassLoader exception", e);
				}
				runtimeClassLoader = null;
			}
		}
	}

	/**
	 * With nothing loaded, the list holds a single placeholder text instead of being empty;
	 * listAll checks for that text.
	 */
	protected static List<String> getAllClassNames() {
		List<String> classes = new ArrayList<String>(classLoaderMap.keySet());
		if (classLoaderMap.size() == 0) 
		{
			classes.add("Jar/Classes Not Found");
		}
		return classes;
	}

	/**
	 * Builds a readable signature for each declared method from the last dot-separated part of
	 * each type's string form. Example: a method run returning java.lang.String with parameters
	 * int and String[] becomes "String run(int,String [])".
	 */
	protected static List<String> getAllMethodNames(String className) {
		List<String> methodNames = new ArrayList<String>();
		try {
			if (classLoaderMap.containsKey(className)) {
				Method[] methods = classLoaderMap.get(className).getDeclaredMethods();
				if (methods.length == 0) 
				{
					methodNames.add("Empty");
				} 
				else 
				{
					for (Method method : methods) 
					{
						String[] methodType = method.getReturnType().toString().split("\\.");
						String param = methodType[methodType.length - 1] + " " + method.getName() + "(";
						int paramlength = method.getParameters().length;
						for (Parameter parameter : method.getParameters()) 
						{
							String[] paramType = parameter.getParameterizedType().toString().split("\\.");
							String simpleName = paramType[paramType.length - 1];
							// A String array prints as a JVM array name ending in String;, so it
							// is shown as String [].
							if (simpleName.equals("String;"))
							{
								param += "String [],";
							} 
							else
							{
								param += simpleName + ",";
							}
						}
						// Removes the trailing comma left by the parameter loop.
						if (paramlength > 0) 
						{
							param = param.substring(0, param.length() - 1);
						}
						param += ")";
						methodNames.add(param);
					}
				}
			} 
			else 
			{
				methodNames.add("Invalid Classname");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "MG --> DynamicClassInventory getAllMethodNames exception", e);
			methodNames.add(e.toString());
		}
		return methodNames;
	}

	/**
	 * Maps each class name to its method signatures; with nothing loaded, it puts the placeholder
	 * list under classes instead.
	 */
	protected static Hashtable<String, Object> listAll() {
		Hashtable ht = new Hashtable();
		List<String> classNameList = getAllClassNames();

		if (classNameList.contains("Jar/Classes Not Found")) 
		{
			ht.put("classes", classNameList);
		} 
		else 
		{
			for (String className : classNameList) 
			{
				ht.put(className, getAllMethodNames(className));
			}
		}
		return ht;
	}

	protected static void setBlogInfo(String buildlabel, String changeset) {
		buildLabel = buildlabel;
		buildChangeSet = changeset;
		logger.info("MG --> DynamicClassInventory updated bloginfo buildlabel: " + buildLabel + " changeset: " + buildChangeSet);
	}

	protected static Hashtable<String, Object> invoke(String className, String method) {
		return invoke(className, method, null);
	}

	/**
	 * Looks up a public method by name, with no parameters when param is null and otherwise with
	 * one String[] parameter, and calls it on the cached instance. status holds fixed text for
	 * void methods, the returned object, or the text null. Lookup and invocation failures go under
	 * Exception/Error instead.
	 */
	protected static Hashtable<String, Object> invoke(String className, String method, String[] param) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		try {
			if (classLoaderMap.containsKey(className)) {
				Method myMethod = null;
				Object instance = getInstance(className);
				Object res;
				if (param == null) 
				{
					myMethod = classLoaderMap.get(className).getMethod(method);
					res = myMethod.invoke(instance);
				} 
				else 
				{
					myMethod = classLoaderMap.get(className).getMethod(method, String[].class);
					// Wrapping the array in Object[] passes it as one argument rather than
					// spreading it as varargs.
					res = myMethod.invoke(instance, new Object[] { param });
				}

				// The void type prints as the bare word void, while classes print with a class
				// prefix.
				if ("void".equals(myMethod.getReturnType().toString())) 
				{
					result.put("status", "Executed Successfully");
				} 
				else if (res != null)
				{
					result.put("status", res);
				} 
				else 
				{
					result.put("status", "null");
				}
				logger.info("MG --> DynamicClassInventory response " + result.get("status"));
			} 
			else 
			{
				result.put("status", "Invalid Classname");
			}
		} 
		catch (NoSuchMethodException e) 
		{
			logger.log(Level.SEVERE, "MG --> DynamicClassInventory NoSuchMethodException buildChangeSet: " + buildChangeSet, e);
			result.put("Exception/Error", "Invalid Methodname");
		} 
		catch (InvocationTargetException e) 
		{
			logger.log(Level.SEVERE, "MG --> DynamicClassInventory InvocationTargetException buildChangeSet: " + buildChangeSet, e);
			// Stores the exception thrown by the patch method itself, not the reflection wrapper.
			result.put("Exception/Error", e.getCause());
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "MG --> DynamicClassInventory invoke exception buildChangeSet: " + buildChangeSet, e);
			result.put("Exception/Error", e.toString());
		}
		return result;
	}
}
