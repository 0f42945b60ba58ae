/*
 * Posts to /FileOpen.do as a logged-in admin to list the drives, the subfolders of a folder and of
 * a folder's parent, and checks the error reply for a plain file. The temp folder holds one
 * folder, alpha, and one file.
 */
package com.tibco.mdm.configurator.modules.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.fom.bootstrap.TestApp;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowseServerFileControllerTest {

	/**
	 * Static, so the one tree built in folders() serves every test.
	 */
	@TempDir
	static Path dir;
	static HttpClient client;

	@BeforeAll
	static void folders() throws Exception {
		Files.createDirectories(dir.resolve("alpha/inner"));
		Files.writeString(dir.resolve("file.txt"), "not a folder");
		client = TestApp.loggedIn(TestApp.RELATIONAL, "browseF", "ADMIN");
	}

	static JSONObject post(String action, String folder) throws Exception {
		return new JSONObject(TestApp.post(client, TestApp.RELATIONAL, "/FileOpen.do", "action", action, "folderName",
				folder).body());
	}

	/**
	 * Path of the first entry in the reply's message.paths array.
	 */
	static String firstPath(JSONObject reply) {
		return reply.getJSONObject("message").getJSONArray("paths").getJSONObject(0).getString("filePath");
	}

	@Test
	void listsTheDrives() throws Exception {
		assertEquals(File.listRoots()[0].getPath(), firstPath(post("listDrives", "")));
	}

	@Test
	void listsTheSubFolders() throws Exception {
		assertEquals(dir.resolve("alpha").toString(), firstPath(post("getSubFolder", dir.toString())));
	}

	@Test
	void listsTheParentsSubFolders() throws Exception {
		// Asking from alpha for its parent lists dir's subfolders, where alpha is the only folder
		// and file.txt is left out.
		assertEquals(dir.resolve("alpha").toString(), firstPath(post("getParentFolder", dir.resolve("alpha").toString())));
	}

	@Test
	void answersAnErrorForAPathThatIsNotAFolder() throws Exception {
		JSONObject reply = post("getSubFolder", dir.resolve("file.txt").toString());
		assertEquals(false, reply.getBoolean("success"));
		assertEquals("The path is not a folder.", reply.getString("message"));
	}
}
