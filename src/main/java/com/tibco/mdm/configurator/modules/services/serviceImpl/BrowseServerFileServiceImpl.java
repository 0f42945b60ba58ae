/*
 * Lists directories on the server's file system as JSON for folder browsing. Each result holds a
 * paths array whose entries carry filePath, fileName, lastModDate and the type "File Folder".
 * listDrives covers the file system roots, getSubFolder covers the directories directly inside one
 * folder, and getParentFolder moves up a level by delegating to one of the two.
 */
package com.tibco.mdm.configurator.modules.services.serviceImpl;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.mdm.configurator.modules.services.BrowseServerFileService;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseServerFileServiceImpl implements BrowseServerFileService {

	private static AFFLogger logger = AFFLoggerFactory.getLogger(BrowseServerFileServiceImpl.class);

	public JSONObject listDrives() {
		JSONObject retObj = new JSONObject();
		JSONArray retArr = new JSONArray();
		try {
			for (File root : File.listRoots()) {
				JSONObject innerObj = new JSONObject();
				// Roots whose lastModified is 0 are left out; File returns 0 when it cannot read
				// the time.
				if (root.lastModified() > 0) {
					innerObj.put("filePath", root.getPath());
					innerObj.put("fileName", root.getPath());
					innerObj.put("lastModDate", root.lastModified());
					innerObj.put("type", "File Folder");
					retArr.put(innerObj);
				}
			}
			retObj.put("paths", retArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retObj;
	}

	public JSONObject getParentFolder(String folder) {
		try {
			File selectedFolder = new File(folder);
			// File.equals compares path names, so the drive list comes back only when the folder
			// is given exactly as a root's path.
			if (Arrays.asList(File.listRoots()).contains(selectedFolder))
				return listDrives();
			else
				return getSubFolder(selectedFolder.getParentFile().getAbsolutePath());
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		// Reached only when an exception was caught, so callers get null instead of a listing.
		return null;
	}

	public JSONObject getSubFolder(String folder) {
		JSONObject retObj = new JSONObject();
		JSONArray retArr = new JSONArray();
		try {
			File selectedFolder = new File(folder);
			// A plain file or a missing path returns null rather than an empty listing.
			if (!selectedFolder.isDirectory())
				return null;
			File[] subFolders = selectedFolder.listFiles();
			for (File subFolder : subFolders) {
				if (subFolder.isDirectory()) {
					JSONObject innerObj = new JSONObject();
					innerObj.put("filePath", subFolder.getPath());
					innerObj.put("fileName", subFolder.getName());
					innerObj.put("lastModDate", subFolder.lastModified());
					innerObj.put("type", "File Folder");
					retArr.put(innerObj);
				}
			}
			retObj.put("paths", retArr);
		} catch (Exception exc) {
			logger.error(exc.toString());
		}
		return retObj;
	}
}
