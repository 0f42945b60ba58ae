/*
 * Declares folder browsing as JSON: the drive list, a folder's subfolders, and its parent.
 */
package com.tibco.mdm.configurator.modules.services;

import org.json.JSONObject;

public interface BrowseServerFileService {

	JSONObject listDrives();

	JSONObject getSubFolder(String folder);

	JSONObject getParentFolder(String folder);

}
