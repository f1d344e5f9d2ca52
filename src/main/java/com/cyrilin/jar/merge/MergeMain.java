package com.cyrilin.jar.merge;

import com.tplus.transform.lang.SystemUtil;
import com.tplus.transform.util.IOUtil;
import com.tplus.transform.util.LoggingUtil;
import com.tplus.transform.util.SequencedHashSet;
import com.tplus.transform.util.io.FileUtil;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;
import com.cyrilin.jar.JarExecutableCommand;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * A simple wrapper to drive the JarExecutableCommand.
 *
 * It verifies jar existence and passes the jars and other files along to JarExecutableCommand based on type.
 */
public class MergeMain {

	protected static Log log;
	private static final String TPLUS_JAR_XML = "META-INF/tplus-jar.xml";
	private static final String EJB_JAR_XML = "META-INF/ejb-jar.xml";
	private static final String WEBLOGIC_EJB_JAR_XML = "META-INF/weblogic-ejb-jar.xml";
	private static final String ORION_EJB_JAR_XML = "META-INF/orion-ejb-jar.xml";
	private static final String JBOSS_XML = "META-INF/jboss.xml";
	private static final String IBM_EJB_JAR_BND_XMI = "META-INF/ibm-ejb-jar-bnd.xmi";
	private static final String MANIFEST_FILE = "META-INF/MANIFEST.MF";
	private String appName;
	private String appVersion;

	static void showOptions() {
		System.out.println("Syntax :");
		System.out.println("  mergejars -o outputjarfile inputjar1 inputjar2 .... ");
		System.out.println();
		System.out.println("Examples :");
		System.out.println("  mergejars -o out.jar a1.jar a2.jar");
	}

	/**
	 *
	 * Main that runs the wrapper.
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException, ParserConfigurationException, SAXException, TransformerException {
		LoggingUtil.enableLogging("log4j.xml");
		if (args.length == 0) {
			showOptions();
			System.exit(0);
		}

		MergeMain mergeMain = new MergeMain();
		mergeMain.run(args);
	}

	PrintWriter outputWriter = SystemUtil.out;
	PrintWriter errorWriter = SystemUtil.err;
	private String initialDirectory;

	/**
	 * Returns the PrintWriter that the jar commands write output to. By default, a
	 * <code>PrintWriter</code> that wraps the System.out is used.
	 *
	 * @return The PrintWriter to write to.
	 */
	public PrintWriter getOutputWriter() {
		return outputWriter;
	}

	/**
	 * Sets the PrintWriter that the jar commands write output to. If this property is not
	 * set, then by default, a <code>PrintWriter</code> that wraps the System.out is used.
	 *
	 * @param outputWriter The PrintWriter to write to.
	 */
	public void setOutputWriter(PrintWriter outputWriter) {
		this.outputWriter = outputWriter;
	}

	/**
	 * Returns the PrintWriter that the jar commands write errors to. By default, a
	 * <code>PrintWriter</code> that wraps the System.err is used.
	 *
	 * @return The PrintWriter to write to.
	 */
	public PrintWriter getErrorWriter() {
		return errorWriter;
	}

	/**
	 * Sets the PrintWriter that the jar commands write errors to. If this property is not
	 * set, then by default, a <code>PrintWriter</code> that wraps the System.err is used.
	 *
	 * @param errorWriter The PrintWriter to write to.
	 */
	public void setErrorWriter(PrintWriter errorWriter) {
		this.errorWriter = errorWriter;
	}

	String outputJar;

	/**
	 *
	 * Runs the merge.
	 *
	 * @param args options followed by the input files
	 * @return true if success.
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public synchronized boolean run(String[] args) throws IOException, ParserConfigurationException, SAXException, TransformerException {
		// Options are kept in fields, so a later run on the same instance without -o reuses the
		// earlier output path; synchronized keeps concurrent runs from mixing them.
		args = consumeOptions(args);
		if (outputJar == null) {
			outputJar = new File("out.jar").getAbsolutePath();
		}
		// The working directory holds every extracted jar and the merge area, and is deleted in
		// the finally block whether or not the merge succeeds.
		File tempWorkingDir = IOUtil.createTempDir("VolanteMergeJar");
		String tempDirName = tempWorkingDir.getAbsolutePath();
		try {
			List jars = new ArrayList(Arrays.asList(args));
			//Extract all the jar files.
			List extractedDirs = new ArrayList();
			List otherFiles = new ArrayList();
			// Inputs that do not exist are logged and skipped: the others are still merged, and the
			// method returns false.
			boolean allFound = true;
			for (int i = 0; i < jars.size(); i++) {
				String jar = (String) jars.get(i);
				if (!new File(jar).exists()) {
					log.error("File " + jar + " does not exist");
					allFound = false;
					continue;
				}
				String lowerName = jar.toLowerCase();
				// Only names ending in ".jar" (any case) are extracted; everything else, zips
				// included, is added to the output as a single file.
				if (!lowerName.endsWith(".jar") || lowerName.endsWith(".zip")) {
					otherFiles.add(jar);
					log.debug("Adding other file " + jar);
					continue;
				}
				// Each jar gets its own directory under the working directory so that identical
				// entry names in different jars do not overwrite each other before the merge.
				File jarOutDir = IOUtil.createTempDir(IOUtil.getBaseName(jar), tempDirName);
				String extractDir = jarOutDir.getCanonicalPath();
				extractJar(jar, extractDir);
				extractedDirs.add(extractDir);
			}
			return mergeFilesIn(extractedDirs, otherFiles, outputJar, tempDirName) && allFound;
		} finally {
			IOUtil.delDir(tempWorkingDir);
		}
	}

	/**
	 * Extracts the given jar into the given directory.
	 *
	 * @param jarFileName
	 * @param jarDir
	 */
	public void extractJar(String jarFileName, String jarDir) {
		JarExecutableCommand jarExecutableCommand = new JarExecutableCommand();
		jarExecutableCommand.setOutputWriter(outputWriter);
		jarExecutableCommand.setErrorWriter(errorWriter);
		jarExecutableCommand.setInitialDir(jarDir);
		jarExecutableCommand.addArg("-xf");
		jarExecutableCommand.addArg(jarFileName);
		jarExecutableCommand.setShowInformativeMessage(false);
		jarExecutableCommand.execute();
	}

	/**
	 * Builds the output jar from the extracted directories and the other files, merging the
	 * special META-INF files found in more than one jar.
	 *
	 * @param extractedDirs
	 * @param otherFiles
	 * @param outputJar
	 * @param tempWorkingDir
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws TransformerException
	 * @return true if the output jar was written.
	 */
	private boolean mergeFilesIn(List extractedDirs, List otherFiles, String outputJar, String tempWorkingDir) throws IOException, ParserConfigurationException, SAXException, TransformerException {
		List specialFiles = new ArrayList();
		// One command accumulates every input group and runs once at the end. The manifest is not
		// passed here; a merged META-INF/MANIFEST.MF travels as an ordinary file from the merge
		// directory.
		JarExecutableCommand jarExecutableCommand = createJarExecutable(outputJar, null, true);
		Set fileEntrySet = new HashSet();
		for (int i = 0; i < extractedDirs.size(); i++) {
			String extractDir = (String) extractedDirs.get(i);
			// Known META-INF files are diverted into specialFiles, so they are never added
			// straight from a jar and only come back merged.
			Collection relFileNames = getFilesNamesFromJar(extractDir, specialFiles);
			// The first jar listing a relative name wins; the same name from later jars is
			// dropped, so each entry is added only once.
			relFileNames.removeAll(fileEntrySet);
			addFiles(jarExecutableCommand, extractDir, relFileNames);
			fileEntrySet.addAll(relFileNames);
		}
		for (int i = 0; i < otherFiles.size(); i++) {
			String otherFile = (String) otherFiles.get(i);
			jarExecutableCommand.addArg("-d");
			// The file is added relative to its parent directory, so only its bare name goes into
			// the output.
			String inputDir = new File(otherFile).getAbsoluteFile().getParent();
			String relName = new File(otherFile).getName();
			jarExecutableCommand.addArg(inputDir);
			jarExecutableCommand.addArg(relName);
		}
		if (specialFiles.size() > 0) {
			File mergeRootDir = new File(tempWorkingDir, "mergedir");
			FileUtil.mkdir(mergeRootDir);
			String mergeRootDirName = mergeRootDir.getAbsolutePath();
			List mergedSpecialFiles = new ArrayList();
			Map specialFileMap = new HashMap();
			// Groups the known files by relative path, keeping jar order inside each group, so
			// each merge sees its sources in input order.
			for (int i = 0; i < specialFiles.size(); i++) {
				KnownFile knownFile = (KnownFile) specialFiles.get(i);
				String relPath = knownFile.getRelativePath();
				List knownFiles = (List) specialFileMap.get(relPath);
				if (knownFiles == null) {
					knownFiles = new ArrayList();
					specialFileMap.put(relPath, knownFiles);
				}
				knownFiles.add(knownFile);
			}
			for (Iterator iterator = specialFileMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String relName = (String) entry.getKey();
				List knownFiles = (List) entry.getValue();
				File specialFile = new File(mergeRootDirName, relName);
				FileUtil.mkdirs(specialFile.getParentFile());
				String outputFile = specialFile.getCanonicalPath();
				// A file found in only one jar is copied unchanged; only names found in two or
				// more jars go through the XML or manifest merge.
				if (knownFiles.size() == 1) {
					KnownFile knownFile = (KnownFile) knownFiles.get(0);
					IOUtil.copyFile(knownFile.getAbsolutePath(), specialFile.getAbsolutePath());
					mergedSpecialFiles.add(outputFile);
				} else {
					List files = prepareFileList(knownFiles);
					mergeSpecialFiles(relName, outputFile, files);
					mergedSpecialFiles.add(outputFile);
				}

			}
			if (mergedSpecialFiles.size() > 0) {
				// Null known-file list: everything in the merge directory, special names included,
				// is listed as a plain file.
				Collection list = getFilesNamesFromJar(mergeRootDirName, null);
				addFiles(jarExecutableCommand, mergeRootDirName, list);
			}
		}
		jarExecutableCommand.setShowInformativeMessage(false);
		return jarExecutableCommand.execute() == 0;
	}

	/**
	 * Sets the initialDirectory.
	 *
	 * @param initialDirectory
	 * The initialDirectory to set
	 */
	public void setInitialDirectory(String initialDirectory) {
		this.initialDirectory = initialDirectory;
	}

	//represents a file name that needs special processing.
	static class KnownFile {
		String relativePath;
		String rootPath;

		public KnownFile(String rootPath, String relativePath) {
			this.relativePath = relativePath;
			this.rootPath = rootPath;
		}

		public String getRelativePath() {
			return relativePath;
		}

		public String getAbsolutePath() {
			return new File(rootPath, relativePath).getAbsolutePath();
		}
	}

	/**
	 * Creates a jar command that creates or updates the given jar, with the given manifest if any.
	 *
	 * @param jarFileName
	 * @param manifestFile
	 * @param create
	 * @return the jar command
	 */
	JarExecutableCommand createJarExecutable(String jarFileName, String manifestFile, boolean create) {
		JarExecutableCommand jarExecutableCommand = new JarExecutableCommand();
		jarExecutableCommand.setOutputWriter(outputWriter);
		jarExecutableCommand.setErrorWriter(errorWriter);
		if (manifestFile != null) {
			jarExecutableCommand.addArg(create ? "-cmf" : "-umf");
			jarExecutableCommand.addArg(manifestFile);
		} else {
			// The 'M' variants are used when no manifest file is given; 'c' creates the jar and
			// 'u' updates an existing one.
			jarExecutableCommand.addArg(create ? "-cMf" : "-uMf");
		}
		jarExecutableCommand.addArg(jarFileName);
		jarExecutableCommand.setShowInformativeMessage(false);
		return jarExecutableCommand;
	}

	/**
	 * Collects the relative names of all files under inputDir. Known special files are put
	 * into knownFiles instead, when it is given.
	 *
	 * @param inputDir
	 * @param knownFiles
	 */
	private Collection getFilesNamesFromJar(String inputDir, List knownFiles) {

		List allFiles = IOUtil.getAllFiles(inputDir, true);
		Set allRelFiles = new SequencedHashSet();
		for (int i = 0; i < allFiles.size(); i++) {
			String toAdd = (String) allFiles.get(i);
			String fileRelName = IOUtil.getRelativePath(inputDir, toAdd);
			// With a null list nothing is treated as special and every file is returned as a plain
			// name; the returned set keeps the listing order.
			if (knownFiles != null && isKnownFile(fileRelName)) {
				KnownFile knownFile = new KnownFile(inputDir, fileRelName);
				knownFiles.add(knownFile);
			} else
				allRelFiles.add(fileRelName);
		}
		return allRelFiles;
	}

	private void addFiles(JarExecutableCommand jarExecutableCommand, String inputDir, Collection allRelFiles) {
		// An empty collection adds no "-d" group at all, so a jar whose only files were special
		// ones adds nothing here.
		if (allRelFiles.size() > 0) {
			jarExecutableCommand.addArg("-d");
			jarExecutableCommand.addArg(inputDir);
			for (Iterator iterator = allRelFiles.iterator(); iterator.hasNext();) {
				String relName = (String) iterator.next();
				jarExecutableCommand.addArg(relName);
			}
		}
	}

	/**
	 * @param fileRelName
	 */
	private boolean isKnownFile(String fileRelName) {
		// Separators are normalized so paths listed with backslashes still match the forward-slash
		// constants; the match is exact and case-sensitive.
		fileRelName = fileRelName.replace('\\', '/');
		if (fileRelName.startsWith("META-INF"))
			return knownPaths.contains(fileRelName);
		return false;
	}

	/**
	 * @param relName
	 * @param outputFile
	 * @param files
	 * @throws IOException
	 * @throws TransformerException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private String mergeSpecialFiles(String relName, String outputFile, List files) throws IOException, ParserConfigurationException, SAXException, TransformerException {
		// Each known name merges only the listed element paths across files. A name matching none
		// writes nothing and returns null; the caller ignores the result.
		relName = relName.replace('\\', '/');
		if (relName.equals(TPLUS_JAR_XML)) {
			MergeXML.mergeFiles(files, outputFile, new String[] { "tplus-jar/RuntimeElement" });
			return outputFile;

		}

		if (relName.equals(EJB_JAR_XML)) {
			MergeXML.mergeFiles(files, outputFile, new String[] { "ejb-jar/enterprise-beans/session", "ejb-jar/enterprise-beans/entity", "ejb-jar/enterprise-beans/message-driven", "ejb-jar/assembly-descriptor/container-transaction" });
			return outputFile;

		}

		if (relName.equals(WEBLOGIC_EJB_JAR_XML)) {
			MergeXML.mergeFiles(files, outputFile, new String[] { "weblogic-ejb-jar/weblogic-enterprise-bean" });
			return outputFile;

		}

		if (relName.equals(ORION_EJB_JAR_XML)) {
			MergeXML.mergeFiles(files, outputFile, new String[] { "orion-ejb-jar/enterprise-beans/session-deployment" });
			return outputFile;

		}

		if (relName.equals(JBOSS_XML)) {
			MergeXML.mergeFiles(files, outputFile, new String[] { "jboss/enterprise-beans/session", "jboss/enterprise-beans/entity", "jboss/enterprise-beans/message-driven" });
			return outputFile;

		}

		if (relName.equals(IBM_EJB_JAR_BND_XMI)) {
			MergeXML.mergeFiles(files, outputFile, new String[] { "ejbbnd:EJBJarBinding/ejbBindings" });
			return outputFile;

		}

		if (relName.equals(MANIFEST_FILE)) {
			MergeManifest.mergeFiles(files, outputFile, true, true, appName, appVersion);
			return outputFile;

		}

		return null;
	}

	/**
	 * @param files
	 * @return the absolute paths of the given known files
	 */
	private List prepareFileList(List files) {
		List toRet = new ArrayList();
		for (int i = 0; i < files.size(); i++) {
			KnownFile knownFile = (KnownFile) files.get(i);
			toRet.add(knownFile.getAbsolutePath());
		}
		return toRet;
	}

	/**
	 * @param args
	 */
	private String[] consumeOptions(String[] args) {
		List commands = new ArrayList();
		// Options are matched case-insensitively and may appear anywhere among the inputs. A
		// trailing option with no value throws ArrayIndexOutOfBoundsException. Other arguments
		// starting with "-" are kept as input names.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-")) {
				if (arg.equalsIgnoreCase("-o")) {
					i++;
					outputJar = args[i];
					continue;
				}
				if (arg.equalsIgnoreCase("-appname")) {
					i++;
					appName = args[i];
					continue;
				}
				if (arg.equalsIgnoreCase("-appversion")) {
					i++;
					appVersion = args[i];
					continue;
				}
			}
			commands.add(arg);
		}
		return (String[]) commands.toArray(new String[commands.size()]);
	}

	static Set knownPaths;
	static {
		log = LogFactory.getLog(MergeMain.class);
		// The paths use forward slashes; isKnownFile normalizes names before looking them up here.
		knownPaths = new HashSet(Arrays.asList(new String[] { TPLUS_JAR_XML, EJB_JAR_XML, WEBLOGIC_EJB_JAR_XML, ORION_EJB_JAR_XML, JBOSS_XML, IBM_EJB_JAR_BND_XMI, MANIFEST_FILE }));
	}
}
