package com.tibco.mdm.configurator;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.HtmlUtils;

/**
 * Servlet for listing server file system
 */

public class BrowseServerFileSystem extends HttpServlet {

  static AFFLogger logger = AFFLoggerFactory.getLogger(BrowseServerFileSystem.class );
 
  private String CONTENT_TYPE = "text/html; charset=UTF-8";
  private final String LIST_DRIVES = "listDrives";
  private final String GET_SUB_FOLDER = "getSubFolder";
  private final String GET_PARENT_FOLDER = "getParentFolder";
  private final String FOLDER = "folder";

  /**
   * Processes requests for both get and post methods for browsing the
   * server file system
   *
   * @param request
   *          HTTP request message.
   * @param response
   *          HTTP response message.
   * @throws ServletException
   *           if the servlet encounters an error.
   * @throws IOException
   *           if the servlet cannot open the writer.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
	  String methodSignature = "doPost(HttpServletRequest, HttpServletResponse)";
	  if (logger.isDebugEnabled()) {
		  logger.debug(null, methodSignature, null, " Browse server file system Post called");
	  }
    response.setContentType(CONTENT_TYPE);
    ServletOutputStream out = response.getOutputStream();

    String function = request.getParameter("function");
    if (logger.isInfoEnabled()) {
		logger.info(null, methodSignature, null,  "The function called is :- {}", function);
	}

    try {

		// The function name is matched case-insensitively. An unknown function leaves the body
		// empty.
		if (LIST_DRIVES.equalsIgnoreCase(function)) {
			out.print(getRootDrive());
		} else if (GET_SUB_FOLDER.equalsIgnoreCase(function)) {
		String foldername = request.getParameter(FOLDER);
		if (logger.isInfoEnabled()) {
		  logger.info(null, methodSignature, null,  "The function called is :- folder{}", foldername);
		}
		out.print(getSubFolder(foldername));
		} else if (GET_PARENT_FOLDER.equalsIgnoreCase(function)) {
			String foldername = request.getParameter(FOLDER);
			if (logger.isInfoEnabled()) {
			  logger.info(null, methodSignature, null,  "The function called is :- folder{}", foldername);
			}
			out.print(getParentFolder(foldername));
        }
    } catch(Exception exc) {
		// The exception is only logged here, so the response keeps status 200. The helpers return
		// "<message> : Error" text rather than throwing.
		if (logger.isErrorEnabled()) {
		  logger.error("Execption", exc);
		}
      exc.printStackTrace();
    }
  }

  /**
   * Processes requests for both get and post methods
   *
   * @param request
   *          HTTP request message.
   * @param response
   *          HTTP response message.
   * @throws ServletException
   *           if the servlet encounters an error.
   * @throws IOException
   *           if the servlet cannot open the writer.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    doPost(request, response);
  }

  /**
   * Returns currently available drives
   *
   * @return String representation of available drives.
   */
  private String getRootDrive() {
    try {
      StringBuilder xml = new StringBuilder();
        
      // Output is a jsxroot data element with one record per folder, each carrying jsxid, name,
      // mtime and type attributes.
      xml.append("<data jsxid=\"jsxroot\">");
      // There is one record per file-system root, for example "/" on Unix or "C:\" on Windows.
      // lastModified gives 0 when it cannot be read.
      final File[] roots = File.listRoots();
        
      for (int i = 0; i < roots.length; i++) {
        final File sub = new File(roots[i].getPath());
        xml.append("<record jsxid='").append(sub).append("' jsximg='images/folder.gif' name='")
        .append(sub).append("'");
        xml.append(" size='' mtime='").append(sub.lastModified()).append("' type='File Folder'/>");
        xml.append("\n");
      }
      xml.append("</data>");
      return xml.toString();
            
    } catch (final Exception exc) {
      return exc.getMessage() + " : Error";
    }
  }

  /**
   * Returns the sub folders of the parent of given folder, or the drives if
   * given folder is a root.
   *
   * @param folder
   *          Folder name.
   * @return Parent folder listing as string.
   */
  private String getParentFolder(String folder) {
    try {
            
      final File selectedFolder = new File(folder);
      // File equality compares pathnames, so only a path spelled exactly like a root lists the
      // drives. A relative name with no separator has no parent, and the resulting exception is
      // returned as "null : Error".
      if (Arrays.asList(File.listRoots()).contains(selectedFolder)) {
        return getRootDrive();
      } else {
        return getSubFolder(selectedFolder.getParentFile().getAbsolutePath());
      }
    } catch (final Exception exc) {
      return exc.getMessage() + " : Error";
    }
  }

  /**
   * Returns sub folder available in given folder.
   *
   * @param folder
   *          Folder.
   * @return Sub folder as string.
   */
  private String getSubFolder(String folder) {
    String methodSignature = "getSubFolder(String)";
    
    final StringBuilder xml = new StringBuilder();
    if (logger.isInfoEnabled()) {
	  logger.info(null, methodSignature, null,  "getSubFolder :- {}", folder);
	}
    try {
                
      xml.append("<data jsxid=\"jsxroot\">");
                
      final File selectedFolder = new File(folder);
      // A missing path, or a path that is not a directory, gets an error string instead of XML.
      if (selectedFolder.isDirectory()) {
        // list() returns null when the directory cannot be read. The resulting exception becomes
        // an error string.
        final String[] subFolders = selectedFolder.list();
        for (int i = 0; i < subFolders.length; i++) {
          // Joining with "/" also works on Windows, because File accepts either separator there.
          final File sub = new File(selectedFolder.getAbsolutePath() + "/" + subFolders[i]);
          // Only subdirectories are listed; plain files are skipped.
          if (sub.isDirectory()) {
            // Values are HTML-escaped because they sit inside double-quoted attributes. The parent
            // attribute echoes the requested folder string as given.
            xml.append("<record jsxid=\"").append(HtmlUtils.htmlEscape(sub.toString(), "UTF-8"))
            .append("\" jsximg=\"images/folder.gif\" name=\"").append(HtmlUtils.htmlEscape(sub.getName(), "UTF-8"))
            .append("\"");
            xml.append(" size='' mtime=\"").append(sub.lastModified())
            .append("\" type=\"File Folder\" parent=\"").append(HtmlUtils.htmlEscape(folder, "UTF-8"))
            .append("\" />");
            xml.append("\n");
          }
        }
        xml.append("</data>");

        if (logger.isInfoEnabled()) {
		  logger.info(null, methodSignature, null,  "getSubFolder :- {}", xml.toString());
		}

      } else {
        return "The specified path can not access or not a directory  : Error";
      }
    } catch (final Exception exc) {
      if (logger.isErrorEnabled()) {
		logger.error(null, methodSignature, null, "Exception:", exc);
      }
      return exc.getMessage() + " : Error";
    }
    // An empty directory yields just the data element with no records.
    return xml.toString();

  }
}
