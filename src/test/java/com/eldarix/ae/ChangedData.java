package com.eldarix.ae;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The backend replacement's data (stubs/server/data) as its operator might set it another way: a copy in target/
 * whose app.json gameconfig has some values changed, for the tests of what the app does then (login required, no
 * Facebook app id...). The shared data itself stays as the other jobs need it.
 */
final class ChangedData {

    private ChangedData() {
    }

    /**
     * A copy of stubs/server/data with the gameconfig values changed: pairs of a dotted path under gameconfig
     * (e.g. "auth_config.start_without_registration") and its new text.
     */
    static File of(String... pathsAndValues) throws IOException {
        Files.createDirectories(new File("target").toPath());
        Path to = Files.createTempDirectory(new File("target").toPath(), "changed-data");
        copy(new File("stubs/server/data"), to.toFile());
        File appJson = to.resolve("app.json").toFile();
        JsonObject app = new JsonParser().parse(new String(Files.readAllBytes(appJson.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (int i = 0; i + 1 < pathsAndValues.length; i += 2) {
            String[] keys = pathsAndValues[i].split("\\.");
            JsonObject node = app.getAsJsonObject("gameconfig");
            for (int k = 0; k < keys.length - 1; k++) {
                node = node.getAsJsonObject(keys[k]);
            }
            node.addProperty(keys[keys.length - 1], pathsAndValues[i + 1]);
        }
        Files.write(appJson.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(app)
                .getBytes(StandardCharsets.UTF_8));
        return to.toFile();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            Files.createDirectories(to.toPath());
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
