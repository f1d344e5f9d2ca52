/*
 * Merges several JAR manifests into one. The first manifest read becomes the base. Each later one
 * adds only its Import-Package, Export-Package, DynamicImport-Package and Bundle-Activator values,
 * merged as comma lists, plus its named per-entry sections. mergeFiles sets the call order:
 * addManifest for each file, then optimize, clearing attributes, setting the app name and version,
 * finish, and writeManifest. All of these steps share mergedManifest, and newFile marks whether a
 * base manifest has been taken yet.
 */
package com.cyrilin.jar.merge;

import com.tplus.transform.util.ListUtil;
import com.tplus.transform.util.StringUtils;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 *
 * Utility class to merge mf files.
 *
 * In OSGi merging would require optimization step.
 *
 *
 */
public class MergeManifest {
	public static final String IMPORT_PACKAGE = "Import-Package";
	public static final String EXPORT_PACKAGE = "Export-Package";
	public static final String DYNAMIC_IMPORT = "DynamicImport-Package";
	private static final String ACTIVATOR = "Bundle-Activator";

	/**
	 * Set by mergeFiles, which also passes the same value straight to optimize as a parameter.
	 */
	boolean optimizeImport;
	/**
	 * @return Returns the optimizeImport.
	 */
	public boolean isOptimizeImport() {
		return optimizeImport;
	}

	/**
	 * @param optimizeImport
	 * The optimizeImport to set.
	 */
	public void setOptimizeImport(boolean optimizeImport) {
		this.optimizeImport = optimizeImport;
	}

	boolean optimizeExport;

	/**
	 * @return Returns the optimizeExport.
	 */
	public boolean isOptimizeExport() {
		return optimizeExport;
	}

	public void setMainAttribute(String name, String value) {
		Attributes mainAttributes = mergedManifest.getMainAttributes();
		// A null value removes every main attribute whose name matches, ignoring case. Any other
		// value adds the attribute or replaces its existing value.
		if (value == null) {
			// keys are Attributes.Name, so match them by name
			mainAttributes.keySet().removeIf(key -> key.toString().equalsIgnoreCase(name));
		}
		else
			mainAttributes.putValue(name, value);
	}

	public String getMainAttribute(String name) {
		Attributes mainAttributes = mergedManifest.getMainAttributes();
		return mainAttributes.getValue(name);
	}

	/**
	 * @param optimizeExport
	 * The optimizeExport to set.
	 */
	public void setOptimizeExport(boolean optimizeExport) {
		this.optimizeExport = optimizeExport;
	}

	/**
	 * Stays true until the first addManifest call. Until then mergedManifest is an empty Manifest.
	 */
	boolean newFile = true;
	Manifest mergedManifest = new Manifest();

	public Manifest getMergedManifest() {
		return mergedManifest;
	}

	/**
	 * @param manifestFile
	 * @throws IOException
	 */
	public void addManifest(String manifestFile) throws IOException {
		InputStream is = openStream(manifestFile);
		try {
			addManifest(is);
		} finally {
			is.close();
		}
	}

	/**
	 * @param is
	 * @throws IOException
	 */
	public void addManifest(InputStream is) throws IOException {
		// If parsing throws, nothing has been changed yet, so the next manifest read still becomes
		// the base.
		Manifest manifest = new Manifest(is);
		if (newFile) {
			//first manifest is the base
			newFile = false;
			// The copy constructor gives mergedManifest its own attributes, so later merging does
			// not edit the parsed manifest.
			mergedManifest = new Manifest(manifest);
		} else {
			//merging
			Attributes mainAttributes = manifest.getMainAttributes();
			String importPackage = mainAttributes.getValue(IMPORT_PACKAGE);
			String exportPackage = mainAttributes.getValue(EXPORT_PACKAGE);
			String dynamicImport = mainAttributes.getValue(DYNAMIC_IMPORT);
			String activator = mainAttributes.getValue(ACTIVATOR);

			Attributes mergedmainAttributes = mergedManifest.getMainAttributes();
			String mergedimportPackage = mergedmainAttributes.getValue(IMPORT_PACKAGE);
			String mergedexportPackage = mergedmainAttributes.getValue(EXPORT_PACKAGE);
			String mergeddynamicImport = mergedmainAttributes.getValue(DYNAMIC_IMPORT);
			String mergedactivator = mergedmainAttributes.getValue(ACTIVATOR);

			// mergeCSV returns null only when neither side has the header, so a header absent from
			// both manifests stays absent.
			String imp = mergeCSV(importPackage, mergedimportPackage);
			if (imp != null)
				mergedmainAttributes.putValue(IMPORT_PACKAGE, imp);
			String exp = mergeCSV(exportPackage, mergedexportPackage);
			if (exp != null)
				mergedmainAttributes.putValue(EXPORT_PACKAGE, exp);
			String dyn = mergeCSV(dynamicImport, mergeddynamicImport);
			if (dyn != null)
				mergedmainAttributes.putValue(DYNAMIC_IMPORT, dyn);
			String act = mergeCSV(activator, mergedactivator);

			if (act != null)
				mergedmainAttributes.putValue(ACTIVATOR, act);
			// A section name found in both manifests ends up with the later manifest's attributes,
			// which replace the earlier ones entirely.
			Map entries = manifest.getEntries();
			Map mergedentries = mergedManifest.getEntries();
			mergedentries.putAll(entries);
		}
	}

	/**
	 * Replaces several merged activators with the multi bundle activator.
	 */
	void fixBundleActivator() {
		//activator
		Attributes mergedmainAttributes = mergedManifest.getMainAttributes();
		String mergedactivator = mergedmainAttributes.getValue(ACTIVATOR);
		// Runs only when the merged activator value contains a comma, meaning mergeCSV joined two
		// or more different activators. The activator header then names the multi activator, and
		// the original list is kept under the MultiBundleActivator attribute.
		if (mergedactivator != null && mergedactivator.indexOf(",") != -1) {
			mergedmainAttributes.putValue(ACTIVATOR, "com.tplus.transform.runtime.osgi.MultiBundleActivator");
			mergedmainAttributes.putValue("MultiBundleActivator", mergedactivator);
		}
	}

	public void finish() {
		fixBundleActivator();
	}

	public void writeManifest(String outputFile) throws IOException {
		FileOutputStream out = new FileOutputStream(outputFile);
		mergedManifest.write(out);
		out.close();
	}

	public void clearAttribute(String name) {
		// The attribute ends up removed whether or not it was present before.
		setMainAttribute(name, "");
		setMainAttribute(name, null);

	}

	/**
	 * Removes exported packages from the import list when optimizeImport is set.
	 */
	private void optimize(boolean optimizeImport, boolean optimizeExport) {
		Attributes mergedmainAttributes = mergedManifest.getMainAttributes();
		String mergedimportPackage = mergedmainAttributes.getValue(IMPORT_PACKAGE);
		String mergedexportPackage = mergedmainAttributes.getValue(EXPORT_PACKAGE);
		String mergeddynamicImport = mergedmainAttributes.getValue(DYNAMIC_IMPORT);
		// Each LinkedHashSet drops exact duplicate entries and keeps first-seen order. A null
		// header parses to an empty list.
		Set mergedImportList = new LinkedHashSet(fromCSVHandleQuote(mergedimportPackage));
		Set mergedExportList = new LinkedHashSet(fromCSVHandleQuote(mergedexportPackage));
		// Removal needs an exact string match. For example, an import "a;version=1" survives an
		// export of "a".
		if (optimizeImport)
			mergedImportList.removeAll(mergedExportList);
		//TODO optimize the export list as well.
		mergedimportPackage = ListUtil.toCSV(new ArrayList(mergedImportList));
		mergedexportPackage = ListUtil.toCSV(new ArrayList(mergedExportList));
		mergedmainAttributes.putValue(IMPORT_PACKAGE, mergedimportPackage);
		mergedmainAttributes.putValue(EXPORT_PACKAGE, mergedexportPackage);
	}

	/**
	 * @param manifestPath
	 * @return
	 * @throws FileNotFoundException
	 */
	private static InputStream openStream(String manifestPath) throws FileNotFoundException {
		return new FileInputStream(manifestPath);
	}

	/**
	 * @param files
	 * @param outputFile
	 * @param optimizeImport
	 * @param optimizeExport
	 * @param appName
	 * @param appVersion
	 * @throws IOException
	 */
	public static void mergeFiles(List files, String outputFile, boolean optimizeImport, boolean optimizeExport, String appName, String appVersion) throws IOException {
		// optimize runs before clearing and naming so it sees only the merged package headers.
		// finish runs last so the activator fix applies to the final merged value. A null appName
		// or appVersion leaves those attributes as merged.
		MergeManifest mergeManifest = new MergeManifest();
		mergeManifest.setOptimizeExport(optimizeExport);
		mergeManifest.setOptimizeImport(optimizeImport);

		for (int i = 0; i < files.size(); i++) {
			String manifestPath = (String) files.get(i);
			mergeManifest.addManifest(manifestPath);
		}
		mergeManifest.optimize(optimizeImport, optimizeExport);
		mergeManifest.clearAttribute("Class-Path");
		mergeManifest.clearAttribute("Cartridge");
		mergeManifest.clearAttribute("Cartridge-Revision");
		if (appName != null) {
			mergeManifest.setMainAttribute("Bundle-Name", appName);
			mergeManifest.setMainAttribute("Bundle-SymbolicName", "com.volantetech." + appName);
			mergeManifest.setMainAttribute("Implementation-Title", "com.volantetech." + appName);

		}
		if (appVersion != null) {
			mergeManifest.setMainAttribute("Bundle-Version", appVersion);
			mergeManifest.setMainAttribute("Implementation-Version", appVersion);
		}

		mergeManifest.finish();
		mergeManifest.writeManifest(outputFile);
	}

	/**
	 * @param importPackage
	 * @param mergedimportPackage
	 */
	private static String mergeCSV(String importPackage, String mergedimportPackage) {
		// If one side is null, the other is returned unchanged. Otherwise the existing entries
		// keep their order and new entries not already present as exact strings are appended.
		// Example: merged "a;version=1,b" plus new "a,c" gives [a;version=1, b, a, c].
		// removeVersionDuplicates then drops "a" because it shares the prefix "a" with a longer
		// entry, leaving [a;version=1, b, c].
		if (importPackage == null)
			return mergedimportPackage;
		else if (mergedimportPackage == null)
			return importPackage;
		List imports = fromCSVHandleQuote(importPackage);
		List merged = fromCSVHandleQuote(mergedimportPackage);
		imports.removeAll(merged);
		merged.addAll(imports);
		removeVersionDuplicates(merged);
		return ListUtil.toCSV(merged);
	}

	//ignore commas within quotes.
	public static List fromCSVHandleQuote(String options) {
		List optionList = new ArrayList();
		if (options != null) {
			int start = 0;
			// Scans characters from left to right and cuts a token at each comma outside quotes.
			// For example, `a;version="[1,2)",b` yields two tokens, because the comma inside the
			// quotes is skipped. An empty token between two commas is kept as "", but a trailing
			// empty token is dropped.
			for (int i = 0; i < options.length(); i++) {
				char c = options.charAt(i);
				if (c == '"') {
					// Jumps i to the closing quote, and the loop increment moves past it. If the
					// quote is never closed, i becomes the string length and the rest of the
					// string forms one token.
					i = skipToEndQuote(options, i + 1);
				} else if (c == ',') {
					String token = options.substring(start, i);
					optionList.add(token.trim());
					start = i + 1;
				}
			}
			String token = options.substring(start, options.length());
			token = token.trim();
			if (token.length() > 0)
				optionList.add(token);
		}
		return optionList;
	}

	/**
	 * @param options
	 * @param start
	 * @return
	 */
	private static int skipToEndQuote(String options, int start) {
		for (int i = start; i < options.length(); i++) {
			char c = options.charAt(i);
			if (c == '"')
				return i;
		}
		// Returning the length tells the caller that no closing quote was found.
		return options.length();
	}

	/**
	 * @param merged
	 */
	private static void removeVersionDuplicates(List merged) {
		for (int i = 0; i < merged.size(); i++) {
			String name = (String) merged.get(i);
			//a line is removed when another line for the same package is longer, i.e. carries the version.
			if (shouldRemoveLine(name, merged, i)) {
				merged.remove(i);
				// Steps back so that the entry shifted into index i is checked too.
				i--;
			}
		}
	}

	/**
	 * @param name
	 * @param merged
	 * @param start
	 * @return
	 */
	private static boolean shouldRemoveLine(String name, List merged, int start) {
		String packName = StringUtils.leftStr(name, ";");
		for (int j = 0; j < merged.size(); j++) {
			String next = (String) merged.get(j);
			String nextPackName = StringUtils.leftStr(next, ";");
			// Two entries with the same prefix and the same length are both kept. Only a strictly
			// longer entry causes the shorter one to be removed.
			if (j != start && packName.equals(nextPackName) && //other lines containing this package has a larger version, so remove.
				next.length() > name.length()) {
				log.debug("Removing duplicate package:" + name);
				return true;
			}
		}
		return false;
	}

	public static void cmtmain(String[] args) throws IOException {
		List files = new ArrayList(Arrays.asList(args));
		// The last argument is the output path and all earlier arguments are input manifests. With
		// no arguments, remove(-1) throws IndexOutOfBoundsException.
		String out = (String) files.remove(files.size() - 1);
		mergeFiles(files, out, true, true, null, null);
	}

	protected static Log log = LogFactory.getLog(MergeManifest.class);

}
