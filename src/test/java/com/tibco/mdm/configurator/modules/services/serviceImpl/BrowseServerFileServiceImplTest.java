package com.tibco.mdm.configurator.modules.services.serviceImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowseServerFileServiceImplTest {

	private final BrowseServerFileServiceImpl service = new BrowseServerFileServiceImpl();

	private static Set<String> names(JSONObject reply) {
		JSONArray paths = reply.getJSONArray("paths");
		Set<String> names = new TreeSet<>();
		for (int i = 0; i < paths.length(); i++) {
			names.add(paths.getJSONObject(i).getString("fileName"));
		}
		return names;
	}

	@Test
	void listsOnlyTheSubFoldersAndGoesBackToTheParent(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("alpha/inner"));
		Files.createDirectories(dir.resolve("beta"));
		Files.writeString(dir.resolve("file.txt"), "not a folder");

		assertEquals(Set.of("alpha", "beta"), names(service.getSubFolder(dir.toString())));
		assertEquals(Set.of("alpha", "beta"), names(service.getParentFolder(dir.resolve("alpha").toString())));
		assertEquals(Set.of("inner"), names(service.getSubFolder(dir + File.separator + "alpha")));
	}

	@Test
	void answersNothingForAPathThatIsNotAFolder(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("file.txt"), "x");
		assertNull(service.getSubFolder(dir.resolve("file.txt").toString()));
		assertNull(service.getSubFolder(dir.resolve("missing").toString()));
	}
}
