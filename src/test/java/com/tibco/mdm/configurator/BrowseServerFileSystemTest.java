/*
 * Posts to the /FileOpen servlet with a function and a folder, then checks the XML records it
 * returns for the drives, the sub folders and a parent's sub folders, and the error text for a
 * plain file. The temporary directory holds a folder with a nested folder, a folder whose name
 * contains an ampersand, and a file, all made once before the tests.
 */
package com.tibco.mdm.configurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fom.bootstrap.TestApp;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowseServerFileSystemTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void folders() throws Exception {
		Files.createDirectories(dir.resolve("alpha/inner"));
		Files.createDirectories(dir.resolve("R&D"));
		Files.writeString(dir.resolve("file.txt"), "not a folder");
	}

	static String post(String function, String folder) throws Exception {
		// Each call uses a fresh client that has not logged in, and these functions are expected
		// to answer all the same.
		return TestApp.post(HttpClient.newHttpClient(), TestApp.RELATIONAL, "/FileOpen", "function", function, "folder",
				folder).body();
	}

	@Test
	void listsTheDrives() throws Exception {
		String reply = post("listDrives", "");
		// Drive records are expected with single quotes around jsxid, while folder records use
		// double quotes.
		assertTrue(reply.contains("<record jsxid='" + File.listRoots()[0].getPath() + "'"), reply);
	}

	@Test
	void listsTheSubFolders() throws Exception {
		String reply = post("getSubFolder", dir.toString());
		assertTrue(reply.contains("<record jsxid=\"" + dir.resolve("alpha") + "\" jsximg=\"images/folder.gif\" name=\"alpha\""), reply);
		// The & in R&D must come back escaped as &amp; inside the name attribute.
		assertTrue(reply.contains("name=\"R&amp;D\""), reply);
	}

	@Test
	void listsTheParentsSubFolders() throws Exception {
		String reply = post("getParentFolder", dir.resolve("alpha").toString());
		// Given alpha, the reply lists the sub folders of its parent, alpha among them, and not
		// alpha's own child inner.
		assertTrue(reply.contains("name=\"alpha\"") && !reply.contains("name=\"inner\""), reply);
	}

	@Test
	void answersAnErrorForAPathThatIsNotAFolder() throws Exception {
		assertEquals("The specified path can not access or not a directory  : Error",
				post("getSubFolder", dir.resolve("file.txt").toString()));
	}
}
