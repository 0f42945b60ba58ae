/*
 * Static helpers for copying, backing up, rotating and rewriting files and folder trees, and for
 * reading settings where a JVM system property takes precedence over an environment variable of
 * the same name. Helpers that build paths on MQ_HOME find the GDSN plugin folders beneath it and
 * choose the newest version by reading its version properties file. replaceTableSpaceName chains
 * three helpers: it copies a tree to a backup location, then rewrites each original file from its
 * backup copy with a regex substitution. MQ_COMMON_DIR and SQLSERVER_HOME are cached in static
 * fields after their first non-null lookup. Many methods catch their own exceptions and report
 * them through the logger, stack traces or a caller-supplied StringBuilder instead of throwing;
 * fileBackupByIncrementNum, readAllBytes and downloadFiles can throw.
 */
package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.DOMParser;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ConfigUtil
{
	/**
	 * Separator placed between a folder and a child name when copyDirectory builds destination
	 * paths; the other path builders here write "/" directly.
	 */
	public static String SEP = "/";

	private static String MQ_HOME = null;

	private static String MQ_COMMON_DIR = null;

	private static String SQLSERVER_HOME = null;

	//preparing the logger
	static AFFLogger logger = AFFLoggerFactory.getLogger(ConfigUtil.class);

	/**
	 * Computed once at class load from the upper-cased os.name prefix, so the value is one of
	 * "WIN", "z/OS" or "OTHER". For example, "Windows Server" becomes "WINDOWS SERVER", which
	 * starts with "WIN", giving "WIN".
	 */
	public static String	OS_TYPE			= (System.getProperty("os.name").toUpperCase().startsWith("WIN"))? "WIN" : (System.getProperty("os.name").toUpperCase().startsWith("Z/OS") ? "z/OS" : "OTHER");

	/**
	 * Copies the content of the sourceFolder to destinationFolder
	 * @param sourceFolder
	 * @param destinationfolder
	 */
	public static void copyDirectory(File sourceFolder, File destinationfolder, StringBuilder logger) 
	{
		// Any exception is appended to the log and ends only the current recursive call, so
		// sibling entries handled by the caller's loop still get copied.
		try
		{
			if (sourceFolder.isDirectory()) 
			{
				logger.append("\n\nParsing ...").append(sourceFolder.getAbsolutePath()).append("\n"); 
				// mkdir creates a single level, which is enough because the parent folder was
				// created by the enclosing recursive call before this one runs.
				if (!destinationfolder.exists()) 
				{
					destinationfolder.mkdir();
				}
				File[] subFolders = sourceFolder.listFiles();
				for (int i = 0; i < subFolders.length; i++) 
				{
					File sub = subFolders[i];
					// Recurses with the child's own name under the destination, so the tree shape
					// is mirrored, for example src/a/b.sql maps to dest/a/b.sql.
					copyDirectory(sub, new File(destinationfolder + SEP + sub.getName()), logger);
				}
			} 
			else if (sourceFolder.isFile()) 
			{
				// Files that already exist at the destination are left untouched and not
				// overwritten, so running the copy again only adds files that are missing.
				if (!destinationfolder.exists()) 
				{
					logger.append("\n\t Adding :- ").append(destinationfolder.getName()).append(" ( path :- ").append(destinationfolder.getAbsolutePath()).append(")");
					//copy the contents of the source file to destination file
					int COPY_CHUNK_SIZE =128*64;
					FileInputStream source = new FileInputStream(sourceFolder);
					FileOutputStream destination = new FileOutputStream(destinationfolder);
					BufferedInputStream buffInStream = new BufferedInputStream(source,COPY_CHUNK_SIZE);
					BufferedOutputStream buffOutStream = new BufferedOutputStream(destination,COPY_CHUNK_SIZE);
					try
					{
						int bytesRead=0;
						byte[] byteBuff = new byte[COPY_CHUNK_SIZE];
						while ((bytesRead = buffInStream.read(byteBuff)) > 0)
						{
							buffOutStream.write(byteBuff, 0, bytesRead);
						}
						buffOutStream.flush();
					}
					finally
					{
						// The buffered wrappers are closed first so any remaining buffered bytes
						// reach the file before the underlying streams are closed.
						buffInStream.close();
						buffOutStream.close();
						source.close();
						destination.close();
					}
				} 
			}
		} 
		catch (Exception exc)
		{
			exc.printStackTrace();
			logger.append("\n exception occured..").append(exc.getMessage());
		}
	}
	/**
	 * Walks a tree and renames every file in place to its own path followed by the current epoch
	 * milliseconds, so run.sh becomes run.sh plus a digit string. Folders keep their names, and
	 * failed renames are only reported in output.
	 */
	public static void createBackUpFile(File destFile, StringBuilder output)
	{
		if (destFile.isDirectory())
		{
			output.append("\n\nParshing folder ...").append(destFile.getAbsolutePath()).append("\n");
			if (!destFile.exists())
			{
				return;
			}
			File[] subFolders = destFile.listFiles();
			for (int i = 0; i < subFolders.length; i++) 
			{
				File sub = subFolders[i];
				createBackUpFile(sub,output);
			}
		}
		else if (destFile.isFile() && destFile.exists())
		{
			//the rename check is also included
			File renameTo = new File(destFile.getAbsolutePath() + new Date().getTime());
			output.append("\n\t Creating backup of :- ").append(destFile.getName()).append(" to :-").append(renameTo.getAbsolutePath());	
			if (!destFile.renameTo(renameTo))
			{
				output.append("\n\t can not create backup of :- ").append(destFile.getName());
			}
		}
	}

	/**
	 * Each line is prefixed with a newline, so the result starts with "\n" and has no trailing
	 * newline. On failure the error text is appended to whatever was read so far, and that text is
	 * returned instead of an exception.
	 */
	public static String getFileContent(String inputFile)
	{
		StringBuilder content = new StringBuilder();
		try
		{
			BufferedReader inputStream = new BufferedReader(new FileReader(inputFile));
			String aLine = null;
			while ((aLine = inputStream.readLine()) != null) 
			{
				content.append("\n").append(aLine);
			}
		}
		catch(Exception exc)
		{
			content.append("\n Exception occured while getting the file content :-").append(exc.getMessage());
			exc.printStackTrace();
		}
		return content.toString();
	}

	/* This method returns the value of the environment Variable MQ_HOME
	 * @return MQ_HOME value
	 */
	public static String getMqHome()
	{
		// The local variable hides the static field of the same name, so this lookup is repeated
		// on every call and nothing is cached.
		String MQ_HOME = System.getProperty("MQ_HOME");
		if (null == MQ_HOME)
		{
			MQ_HOME = System.getenv("MQ_HOME");
		}
		return MQ_HOME;
	}

	/* This method returns the value of the environment Variable NODE_ID, if not set
	 * then it would setup it as Member1
	 * @return NODE_ID
	 */
	public static String getNodeID()
	{
		// Resolution order is the system property, then the environment variable, then the fixed
		// default "Member1", so this method never returns null.
		String NODE_ID = System.getProperty("NODE_ID");
		if (null == NODE_ID)
		{
			NODE_ID = System.getenv("NODE_ID");
		}
		if (null == NODE_ID)
		{
			NODE_ID = "Member1";
		}
		return NODE_ID;
	}

	/* This method returns the value of the environment Variable MQ_COMMON_DIR
	 * @return MQ_COMMON_DIR value
	 */
	public static String getMqCommonDir()
	{
		// The result is cached only when a lookup succeeds. A null result leaves the field null,
		// so the next call tries both sources again.
		if (null == MQ_COMMON_DIR)
		{
			MQ_COMMON_DIR = System.getProperty("MQ_COMMON_DIR");
			if (null == MQ_COMMON_DIR)
			{
				MQ_COMMON_DIR = System.getenv("MQ_COMMON_DIR");
			}
		}
		return MQ_COMMON_DIR;
	}

	/**
	 * Method returns the value of the given enviroment property
	 * @param property
	 * @return value of environment property.
	 */
	public static String getEnvValue(String property)
	{
		String value = System.getProperty(property);
		if (null == value)
		{
			value = System.getenv(property);
		}
		return value;
	}

	/**
	 * Returns true as soon as any direct subfolder of MQ_HOME/plugins/GDSN contains
	 * venus_gdsn_version.properties. A missing plugin folder or an exception gives false.
	 */
	public static boolean isGDSNInstalled()
	{
		try
		{
			File gdsnHome = new File(ConfigUtil.getMqHome()+"/plugins/GDSN");
			if (gdsnHome.isDirectory())
			{
				File[] gdsnVersionsHome = gdsnHome.listFiles();
				for (int incr = 0; incr < gdsnVersionsHome.length; incr++)
				{
					if (gdsnVersionsHome[incr].isDirectory())
					{
						File venusProperties = new File(gdsnVersionsHome[incr].getAbsolutePath()+"/venus_gdsn_version.properties");
						if (venusProperties.isFile() && venusProperties.exists())
						{
							return true;
						}
					}
				}
			}
			return false;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads config/ConfigValues.xml under MQ_HOME and returns true only when the first Group
	 * element whose typeName is SoftwareEditionType has a typeValue equal to GDSN, ignoring case.
	 * A missing file or any parse or lookup error gives false.
	 */
	public static boolean isGDSNEnabled()
	{
		try
		{
			File configValuesFile = new File(ConfigUtil.getMqHome()+"/config/ConfigValues.xml");
			SimpleNamespaceContext	context		=	new SimpleNamespaceContext();
			// The "config" prefix bound here is the one used in the XPath expression below, so the
			// two must be kept in step or the query matches nothing.
			context.addNamespace("config", "http://www.tibco.com/mdm/config/confbeans/1.1");
			DOMParser	parser	=	new	DOMParser();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(new	InputSource(new	FileInputStream(configValuesFile)));
			Document	doc	=	parser.getDocument();
			XPath	expression	=	new	DOMXPath("//config:Group[@typeName='SoftwareEditionType']");
			expression.setNamespaceContext(context);
			// Only the first match is used, and nodes are returned in document order, so a later
			// Group with the same typeName is ignored.
			List	l	=	expression.selectNodes(doc);
			Element	pNode	=	(Element)l.get(0);
			if (null == pNode)
			{
				return false;
			}
			String attributeValue	=	pNode.getAttribute("typeValue");
			if (!("GDSN".equalsIgnoreCase(attributeValue)))
			{
				return false;
			}
			return true;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the path of the newest GDSN version folder relative to MQ_HOME, as "/plugins/<plugin
	 * folder>/<version folder>". It returns null when the plugins folder is missing or no version
	 * folder holds a version properties file.
	 */
	public static String getGDSNHome()
	{
		String methodSignature = "getGDSNHome()";
		String returnVal = null;
		String plugin_dir = getMqHome()+"/plugins";
		String gdsnDirName = null;
		try
		{
			File pluginDir = new File(plugin_dir);
			if (!pluginDir.exists())
			{
				if (logger.isDebugEnabled())
				{
	            	logger.debug(null, methodSignature,null, " MDM plugins are not installed. ");
				}
				return null;
			}
			File[] pluginsList = pluginDir.listFiles();
			// The plugin folder name is matched without regard to case, and the name found on disk
			// is kept so the returned path uses its exact spelling.
			for(File pluginsFile : pluginsList)
			{
				if ("GDSN".equalsIgnoreCase(pluginsFile.getName()))
				{
					gdsnDirName	=	pluginsFile.getName();
				}
			}
			File pluginHome = new File(plugin_dir+"/"+gdsnDirName);
			if (pluginHome.isDirectory())
			{
				File[] gdsnVersionFolders = pluginHome.listFiles();
				String dirName			=	 	null;
				int majorVersion	=	0;
				int minorVersion	=	0;
				int	subMinorVersion	=	0;
				for (File versionFolder: gdsnVersionFolders)
				{
					dirName = versionFolder.getName();
					File versionPropFile	=	new	File(versionFolder.getAbsolutePath()+"/venus_gdsn_version.properties");
					if(versionPropFile.exists() && versionPropFile.isFile())
					{
						Map<String,String>	versionDetails	=	getVersionDetailsFromProp(versionPropFile);
						// The first folder with a properties file becomes the starting candidate.
						// A missing key counts as 0, so a file without PATCH_NUMBER compares as
						// patch 0.
						if (null == returnVal)
						{
							returnVal = dirName;
							majorVersion	=	Integer.parseInt((null == versionDetails.get("MAJOR_VERSION"))? "0":versionDetails.get("MAJOR_VERSION"));
							minorVersion	=	Integer.parseInt((null == versionDetails.get("MINOR_VERSION"))? "0":versionDetails.get("MINOR_VERSION"));
							subMinorVersion	=	Integer.parseInt((null == versionDetails.get("PATCH_NUMBER"))? "0":versionDetails.get("PATCH_NUMBER"));
						}
						else
						{
							int cMajorVersion	=	Integer.parseInt((null == versionDetails.get("MAJOR_VERSION"))? "0":versionDetails.get("MAJOR_VERSION"));
							int cMinorVersion	=	Integer.parseInt((null == versionDetails.get("MINOR_VERSION"))? "0":versionDetails.get("MINOR_VERSION"));
							int cSubMinorVersion	=	Integer.parseInt((null == versionDetails.get("PATCH_NUMBER"))? "0":versionDetails.get("PATCH_NUMBER"));
							// Major, then minor, then patch are compared in order, and only a
							// strictly greater version replaces the candidate. For example, 1.3.1
							// beats 1.2.9 at the minor step, while an exact tie keeps the folder
							// listed first.
							if (majorVersion < cMajorVersion)
							{
								returnVal = dirName;
								majorVersion = cMajorVersion;
								minorVersion = cMinorVersion;
								subMinorVersion	=	cSubMinorVersion;
							}
							else if((majorVersion == cMajorVersion) && (minorVersion < cMinorVersion))
							{
								returnVal = dirName;
								majorVersion = cMajorVersion;
								minorVersion = cMinorVersion;
								subMinorVersion	=	cSubMinorVersion;
							}
							else if((majorVersion == cMajorVersion) && (minorVersion == cMinorVersion) && (subMinorVersion < cSubMinorVersion))
							{
								returnVal = dirName;
								majorVersion = cMajorVersion;
								minorVersion = cMinorVersion;
								subMinorVersion	=	cSubMinorVersion;
							}
						}
					}
				}
			}
		}
		catch (Exception exc)
		{
			if (logger.isErrorEnabled())
			{
				logger.error(null, methodSignature,null, " exception has occured :- "+exc.getMessage(), exc);
			}
			exc.printStackTrace();
		}
		if (null != returnVal)
		{
			return "/plugins/"+gdsnDirName+"/"+returnVal;
		}
		return returnVal;
	}

	/**
	 * Scans the file line by line instead of using java.util.Properties. Any line containing a key
	 * name stores the text between its first and second "=", so MAJOR_VERSION=8 stores "8". A
	 * later matching line overwrites an earlier one. An error returns the entries collected so
	 * far.
	 */
	public static Map<String,String> getVersionDetailsFromProp(File versionPropFile)
	{
		String methodSignature = "getVersionDetailsFromProp";
		Map<String,String> versionDetails	=	new	HashMap<String, String>();
		try
		{
			BufferedReader inStream	=	new BufferedReader(new InputStreamReader(new FileInputStream(versionPropFile)));
			String currentLine	=	null;
			while((currentLine = inStream.readLine()) != null)
			{
				if (currentLine.contains("MAJOR_VERSION"))
				{
					versionDetails.put("MAJOR_VERSION", currentLine.split("=")[1]);
				}
				if (currentLine.contains("MINOR_VERSION"))
				{
					versionDetails.put("MINOR_VERSION", currentLine.split("=")[1]);
				}
				if (currentLine.contains("PATCH_NUMBER"))
				{
					versionDetails.put("PATCH_NUMBER", currentLine.split("=")[1]);
				}
			}
		}
		catch (Exception exc)
		{
			if (logger.isErrorEnabled())
			{
				logger.error(null, methodSignature,null, " exception has occured :- "+exc.getMessage(), exc);
			}
			exc.printStackTrace();
		}
		return versionDetails;
	}

	public static String getNlsLangForOracle()
	{
		// Falls back from the system property to the environment variable and then to a fixed
		// default, so the caller always gets a value.
		String nlsLang = System.getProperty("NLS_LANG");
		if (null == nlsLang)
		{
			nlsLang = System.getenv("NLS_LANG");
		}
		if (null == nlsLang)
		{
			nlsLang = "AMERICAN_AMERICA.UTF8";
		}
		return nlsLang;
	}

	// this function will transmit the file to browser for download
	public static void downloadFiles(HttpServletResponse res, ServletOutputStream out, boolean bIE55, String fileName) throws IOException
	{
		String methodSignature = "downloadFiles(HttpServletResponse, ServletOutputStream,boolean,String)";        
		if (logger.isDebugEnabled())
		{
			logger.debug(null, methodSignature, null, "downloading the file {}",fileName);
		}
		File file = new File(fileName);
		if (file.exists() && file.isFile())
		{     
			// The two branches differ only in the content type: the flag chooses
			// application/download instead of application/octet-stream, while Content-Disposition
			// is the same in both.
			if (bIE55)
			{ 
				res.setContentType("application/download; name=\"" + file.getName() + "\"");
				res.setHeader("Content-Disposition", "anything; filename=\"" + file.getName() + "\";");
			} else
			{
				res.setContentType("application/octet-stream; name=\"" + file.getName() + "\"");
				res.setHeader("Content-Disposition", "anything; filename=\"" + file.getName() + "\";");
			}
			BufferedInputStream bis = null;

			if (logger.isDebugEnabled())
			{
				logger.debug(null, methodSignature,null, "stored the response");
			}
			try
			{
				bis = new BufferedInputStream(new FileInputStream(file));
				int bytesRead=0;
				byte[] byteBuff = new byte[1024];
				while ((bytesRead = bis.read(byteBuff)) > 0)
				{
					out.write(byteBuff, 0, bytesRead);
				} 
				out.flush();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
			finally
			{
				if (bis != null)
				{
					bis.close();
				}
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(null, methodSignature,null, " in the download files Exit");
		}
	}

	public static String getSqlserverHome()
	{
		String methodSignature = "getSqlserverHome()";
		// Looked up once and cached in the static field. The debug line is logged only on a call
		// that performs the lookup, so it stays silent once a non-null value is cached.
		if (null == SQLSERVER_HOME)
		{
			SQLSERVER_HOME = System.getProperties().getProperty("SQLSERVER_HOME");
			if (null == SQLSERVER_HOME)
			{
				SQLSERVER_HOME = System.getenv("SQLSERVER_HOME");
			}
			if (logger.isDebugEnabled())
			{
				logger.debug(null, methodSignature,null, "SQLSERVER_HOME environmental variable is {}",SQLSERVER_HOME);
			}
		}
		return SQLSERVER_HOME;
	}

	//Writes the collected output to the given log file, replacing its content
	public static void	prepareLogFile(StringBuilder output, String fileName)
	{
		String methodSignature = "prepareLogFile(StringBuilder,String)";
		try
		{
			// The false flag truncates the file, so the whole buffer replaces any earlier content
			// instead of being appended.
			FileWriter	writer	=	new FileWriter(new File(fileName),	false);
			writer.write(output.toString());
			writer.flush();
			writer.close();
			if (logger.isDebugEnabled())
			{
				logger.debug(null, methodSignature,null, "[Info] the log file created is  {}",fileName);
			}
		}
		catch(IOException exc)
		{
			if (logger.isErrorEnabled())
			{
				logger.error(null, methodSignature,null, "Error: Could not write in to the logs(" + fileName + ") ",exc);
			}
		}
		catch(Exception exc)
		{
			if (logger.isErrorEnabled())
			{
				logger.error(null, methodSignature,null, "Error: Could not write in to the logs (" + fileName + ")",exc);
			}
		}
	}

	//this method identifies the error messages into the file
	public static long errorCount(String inputFile, String outputFile, boolean append,String errorMessage,String  errorMessage2,
			String  errorMessage3)
	{
		String methodSignature = "errorCount";
		int count=0;
		if(inputFile.equalsIgnoreCase(outputFile))
			return count;
		try
		{
			File output = new File(outputFile);
			if(!output.exists())
			{
				// Creates the output file ahead of time. The FileWriter below would also create
				// it, so this only matters for the existence check.
				output.createNewFile();
			}
			BufferedReader inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
			BufferedWriter outputStream = new BufferedWriter(new FileWriter(outputFile,append));
			String aLine = null;
			while((aLine=inputStream.readLine())!=null)
			{
				if(aLine.contains(errorMessage)||aLine.contains(""+errorMessage2)||aLine.contains(""+errorMessage3))
				{
					count++;
				}
				outputStream.write(aLine);
				outputStream.newLine();
			}
			outputStream.flush();
			inputStream.close();
			outputStream.close();
		}
		catch(Exception exc)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(null, methodSignature,null, "error testing");
			}
			exc.printStackTrace();
		}
		return count;
	}

	public static boolean deleteFile(String fileName)
	{
		try
		{
			File file = new File(fileName);
			// Returns false both when the file is not deleted and when an exception occurs, so
			// callers cannot tell these cases apart.
			return file.delete();
		}
		catch(Exception exc)
		{

		}
		return false;
	}

	//this method replaces the table space names as per the need
	public static void replaceTableSpaceName(String sourceFolder, String backupPath, String searchString, String replaceString, StringBuilder logs)
	{
		String methodSignature = "replaceTableSpaceName";
		if (logger.isDebugEnabled())
		{
			logger.debug(null, methodSignature,null, "Changing the tablespace names in folder :- {}: backup :{}",(sourceFolder),(backupPath));
		}
		if (null == logs)
		{
			logs = new StringBuilder();
		}
		// The copy must finish before the rewrite step, because each original file becomes the
		// output written from its backup copy. Files already in the backup are not refreshed, so a
		// stale backup is what gets rewritten.
		ConfigUtil.copyDirectory(new File(sourceFolder), new File(backupPath),logs);
		parseFileForTableSpaceReplace(sourceFolder, backupPath, searchString, replaceString,logs);
	}

	/**
	 * Recurses over the backup tree rather than the source tree, so only files present in the
	 * backup are rewritten, at the matching relative path under sourceFolder.
	 */
	private static void parseFileForTableSpaceReplace(String sourceFolder, String backupPath, String searchString, String replaceString, StringBuilder logs)
	{
		File ddlDirectory = new File(backupPath);
		if (ddlDirectory.isDirectory())
		{
			File[] fileNames = ddlDirectory.listFiles();
			for(int index=0; index<fileNames.length; index++)
			{
				if (fileNames[index].isFile())
				{
					replaceTextInScripts(backupPath+"/"+fileNames[index].getName(), sourceFolder+"/"+fileNames[index].getName(), searchString, replaceString);
				}
				else if(fileNames[index].isDirectory())
				{
					parseFileForTableSpaceReplace(sourceFolder+"/"+fileNames[index].getName(), backupPath+"/"+fileNames[index].getName(), searchString, replaceString,logs);
				}
			}
		}
	}

	/**
	 * searchString is a regular expression and replaceString follows Matcher replacement syntax,
	 * so "$1" inserts a group. The output file is truncated on open, so inputFile and outputFile
	 * must differ. The pattern is compiled once per file and the matcher is reset for each line,
	 * so a match never spans two lines.
	 */
	private static void replaceTextInScripts(String inputFile, String outputFile, String searchString, String replaceString)
	{
		String methodSignature = "replaceTextInScripts";
		if (logger.isDebugEnabled())
		{
			logger.debug(null, methodSignature,null, "testing the files");
		}
		String result=null;
		try
		{
			BufferedReader inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
			BufferedWriter outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
			Pattern dataPattern = Pattern.compile(searchString);
			Matcher dataMatcher = dataPattern.matcher("");
			String aLine = null;
			while(null!=(aLine=inputStream.readLine()))
			{
				dataMatcher.reset(aLine);
				result=dataMatcher.replaceAll(replaceString);
				outputStream.write(result);
				outputStream.newLine();
			}
			inputStream.close();
			outputStream.close();
			if (logger.isDebugEnabled())
			{
				logger.debug(null, methodSignature,null, "Replaced the file.."+inputFile);
			}

		}
		catch(Exception exc)
		{
			if (logger.isErrorEnabled())
			{
				logger.error(null, methodSignature,null, "error testing",exc);
			}
			exc.printStackTrace();
		}
	}

	/**
	 * Splits the duration into hours, minutes, seconds and milliseconds without zero padding. For
	 * example, 3725042 gives 3725 whole seconds, so the result is "1:2:5.42". Hours are not
	 * wrapped at 24.
	 */
	public static String getTimeStringForMilliSeconds(long milliSeconds)
	{
		long milli = 0;
		long millInsec = milliSeconds / 1000;
		int secChange = 0;
		int minChange = 0;
		int hourChange = 0;
		try
		{
			milli = milliSeconds % 1000;
			secChange = (int)(millInsec % 60);
			minChange = (int)((millInsec % 3600) / 60);
			hourChange = (int)(millInsec / 3600);
		}
		catch(Exception exc)
		{
			return milliSeconds+" in ms";
		}
		return hourChange+":"+minChange+":"+secChange+"."+milli;
	}
	public static void copyFiles(String inputFile,String outputFile, boolean append)
	{
		String methodSignature = "copyFiles";
		try
		{
			int COPY_CHUNK_SIZE =128*64;
			FileInputStream source = new FileInputStream(inputFile);
			// When append is true, the bytes are added to the end of outputFile; otherwise the
			// file is replaced.
			FileOutputStream destination = new FileOutputStream(outputFile,append);
			BufferedInputStream buffInStream = new BufferedInputStream(source,COPY_CHUNK_SIZE);
			BufferedOutputStream buffOutStream = new BufferedOutputStream(destination,COPY_CHUNK_SIZE);
			try
			{
				int bytesRead=0;
				byte[] byteBuff = new byte[COPY_CHUNK_SIZE];
				while ((bytesRead = buffInStream.read(byteBuff)) > 0)
				{
					buffOutStream.write(byteBuff, 0, bytesRead);
				}
				buffOutStream.flush();
			}
			finally
			{
				buffInStream.close();
				buffOutStream.close();
				source.close();
				destination.close();
			}
		}
		catch(Exception exc)
		{
			if (logger.isErrorEnabled())
			{
				logger.error(null, methodSignature,null, "error copyFiles",exc);
			}
			exc.printStackTrace();
		}
	}
	/**
	 * Rotates numbered copies of a file and then copies the file itself into name.1. The first
	 * loop finds the lowest missing suffix, and the second loop shifts each copy up by one,
	 * working from the top down so that no rename overwrites a copy not yet moved. For example,
	 * with f, f.1 and f.2 present: the search stops at counter 3, f.2 is renamed to f.3, f.1 to
	 * f.2, and then f is copied into a new f.1.
	 */
	public static boolean fileBackupByIncrementNum(String fileName) throws Exception
	{
		try
		{
			boolean done = false;
			File originalFileName = new File(fileName);
			int counter = 1;
			while (!done)
			{
				File file = new File(fileName);
				if (file.isFile() && !file.exists())
				{
					done = true;
				}
				else
				{
					String fileName2 = fileName + "." + counter;
					File newFile = new File(fileName2);
					if (newFile.isFile() && newFile.exists())
					{
						counter++;
					}
					else
					{
						done = true;
					}
				}
			}//while loop
			while (counter > 1)
			{
				counter--;
				File file = new File(fileName+"."+counter);
				// A failed rename stops the rotation and throws, so copies already shifted stay in
				// their new places.
				if (!file.renameTo(new File(fileName+"."+(counter+1))))
				{
					throw new Exception("Exception:--Can Not Rename the file "+fileName+"."+(counter+1));
				}
			}
			if (1 == counter)
			{
				fileName = originalFileName.getAbsolutePath();
				// createNewFile returns false if f.1 still exists, in which case no copy is made
				// and the method still returns true.
				if (new File(fileName+".1").createNewFile())
				{
					copyFiles(fileName, fileName+".1", false);
				}
			}
			return true;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throw exc;
		}
	}

	/**
	 * Reads the whole file into an array sized from file.length(). The loop stops when the array
	 * is full or the stream ends early. A short read throws IOException, and a file larger than
	 * Integer.MAX_VALUE bytes throws OutOfMemoryError before any allocation.
	 */
	public static byte[] readAllBytes(String fileName) throws Exception
	{
		InputStream is = null;
		try
		{
			File file = new File(fileName);
			is = new FileInputStream(file);
			long length = file.length();
			if (length > Integer.MAX_VALUE)
			{
				// File is too large
				throw new OutOfMemoryError("Required array size too large");
			}
			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than requested, so the offset moves forward by each
			// partial count until all the bytes are in.
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) 
			{
				offset += numRead;
			}
			if (offset < bytes.length)
			{
				throw new IOException("Could not completely read file " + file.getName());
			}
			return bytes;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			throw exc;
		}
		finally
		{
			// The stream is closed on every path, including after an exception is rethrown.
			if(null != is)
			{
				is.close();
			}
		}
	}
}
