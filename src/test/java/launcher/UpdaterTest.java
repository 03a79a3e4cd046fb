/*
 * Drives Updater end to end against a local TestRepository: each test writes a manifest and files
 * to the repository, runs an update into a temporary base folder, then inspects base/app and the
 * saved platform.version. The tests pin down where jars and files are installed, which manifests
 * and versions are refused, that a refused, failed or cancelled update leaves installed files and
 * the stored version untouched, and how repositories are chosen.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

    private static final String MAIN_JAR = "topbuilder-1.0-SNAPSHOT.jar";

    @TempDir
    Path temp;
    private TestRepository repository;
    private Path base;

    /**
     * Each test gets a fresh repository and base folder, with main.repository already pointing at
     * the repository.
     */
    @BeforeEach
    void startRepository() throws IOException {
        repository = new TestRepository(Files.createDirectory(temp.resolve("repo")));
        base = Files.createDirectory(temp.resolve("base"));
        configure("main.repository", repository.url());
    }

    @AfterEach
    void stopRepository() {
        repository.close();
    }

    private ConfigManager config() throws IOException {
        return new ConfigManager(base.resolve("config.properties"));
    }

    /**
     * Reads the current file before saving, so earlier keys such as main.repository survive.
     */
    private void configure(String key, String value) throws IOException {
        ConfigManager config = config();
        config.setProperty(key, value);
        config.saveConfig();
    }

    /**
     * A new Updater and a ConfigManager freshly read from disk on every call, so each run sees
     * only what earlier runs saved.
     */
    private boolean update(BooleanSupplier beforeFilesUpdate) throws Exception {
        return new Updater(base, line -> { }, progress -> { }, beforeFilesUpdate).checkAndUpdate(config());
    }

    private Path app(String name) {
        return base.resolve("app").resolve(name);
    }

    @Test
    void installsPlatformThenFindsItUpToDate() throws Exception {
        repository.manifest("1.2", "\"jars\": [" + repository.file(MAIN_JAR, "principal") + ", "
                + repository.file("lib.jar", "lib") + "], \"files\": ["
                + repository.file("config/a.txt", "a") + "]");

        // The main jar lands at the app root, other jars in app/libs, and files under app at their
        // relative path; a second run with the same version returns false.
        assertTrue(update(null));
        assertEquals("principal", Files.readString(app(MAIN_JAR)));
        assertEquals("lib", Files.readString(app("libs/lib.jar")));
        assertEquals("a", Files.readString(app("config/a.txt")));
        assertEquals("1.2", config().getProperty("platform.version"));
        assertFalse(update(null));
    }

    @Test
    void wrongHashKeepsOldFileAndVersion() throws Exception {
        repository.manifest("1.0", "\"jars\": [" + repository.file(MAIN_JAR, "v1") + "]");
        assertTrue(update(null));
        repository.manifest("2.0", "\"jars\": [" + repository.file(MAIN_JAR, "v2") + "]");
        // The manifest carries the hash of v2 but the server now serves other bytes, so the
        // download must fail.
        repository.file(MAIN_JAR, "corrompido");

        assertThrows(IOException.class, () -> update(null));
        assertEquals("v1", Files.readString(app(MAIN_JAR)));
        assertEquals("1.0", config().getProperty("platform.version"));
    }

    @Test
    void fallsBackToFirstAlternativeThatAnswers() throws Exception {
        repository.manifest("1.0", "\"jars\": [" + repository.file(MAIN_JAR, "principal") + "]");
        // The throwaway server is closed at once, so main.repository points at a port that no
        // longer answers and the updater must fall back to other.repository1.
        try (TestRepository down = new TestRepository(temp)) {
            configure("main.repository", down.url());
        }
        configure("other.repository1", repository.url());

        assertTrue(update(null));
        assertEquals("principal", Files.readString(app(MAIN_JAR)));
    }

    @Test
    void refusesDowngrade() throws Exception {
        configure("platform.version", "2.0");
        repository.manifest("1.0", "\"jars\": [" + repository.file(MAIN_JAR, "antigo") + "]");

        // Older 1.0 against stored 2.0: with no main jar installed the update fails, and once the
        // jar exists it is reported up to date without touching it.
        assertThrows(IOException.class, () -> update(null));
        assertFalse(Files.exists(app(MAIN_JAR)));

        Files.writeString(app(MAIN_JAR), "instalado");
        assertFalse(update(null));
        assertEquals("instalado", Files.readString(app(MAIN_JAR)));
        assertEquals("2.0", config().getProperty("platform.version"));
    }

    @Test
    void cancelledUpdateChangesNothing() throws Exception {
        repository.manifest("1.0", "\"jars\": [" + repository.file(MAIN_JAR, "principal") + "]");

        // A hook returning false cancels the update before any file is written or the version
        // stored.
        assertThrows(Updater.UpdateCancelledException.class, () -> update(() -> false));
        assertFalse(Files.exists(app(MAIN_JAR)));
        assertNull(config().getProperty("platform.version"));
    }

    @Test
    void removesListedAndUnlistedFiles() throws Exception {
        Files.createDirectories(app("libs"));
        Files.createDirectories(app("config"));
        Files.writeString(app("libs/velho.jar"), "velho");
        Files.writeString(app("config/antigo.txt"), "antigo");
        repository.manifest("1.1", "\"jars\": [" + repository.file(MAIN_JAR, "principal") + "], "
                + "\"remover\": [{\"grupo\": \"files\", \"nome\": \"config/antigo.txt\"}]");

        // libs/velho.jar is not in the manifest and goes away anyway; config/antigo.txt goes
        // because remover lists it under the files group.
        assertTrue(update(null));
        assertFalse(Files.exists(app("libs/velho.jar")));
        assertFalse(Files.exists(app("config/antigo.txt")));
        assertEquals("1.1", config().getProperty("platform.version"));
    }

    @Test
    void refusesManifestsThatLeaveAppOrLackJars() throws Exception {
        Files.createDirectories(app("libs"));
        Files.writeString(app("libs/lib.jar"), "lib");
        String mainJar = repository.file(MAIN_JAR, "principal");
        // Each manifest is wrong in one way: a file escaping app through .., a remover entry with
        // an unknown group or an escaping path, no jars group, or jars null in either order.
        String[] groups = {
            "\"jars\": [], \"files\": [" + repository.file("../fora.txt", "fora") + "]",
            "\"jars\": [" + mainJar + "], \"remover\": [{\"grupo\": \"outro\", \"nome\": \"a.txt\"}]",
            "\"jars\": [" + mainJar + "], \"remover\": [{\"grupo\": \"files\", \"nome\": \"../../x\"}]",
            "\"files\": [" + mainJar + "]",
            "\"jars\": null, \"files\": [" + mainJar + "]",
            "\"files\": [" + mainJar + "], \"jars\": null"};
        for (String group : groups) {
            repository.manifest("1.0", group);
            assertThrows(IOException.class, () -> update(null), group);
            // Refusal must come before any change: nothing installed, nothing written beside app,
            // and the existing library kept.
            assertFalse(Files.exists(app(MAIN_JAR)), group);
            assertFalse(Files.exists(base.resolve("fora.txt")), group);
            assertTrue(Files.exists(app("libs/lib.jar")), group);
        }
    }

    @Test
    void handsDownloadedManifestToCaller() throws Exception {
        String manifest = repository.manifest("1.0", "\"installerVersion\": \"2.1\", "
                + "\"minimumInstallerVersion\": \"2.0.5\", \"jars\": ["
                + repository.file(MAIN_JAR, "principal") + "]");
        String[] seen = new String[1];
        // The one-element array lets the callback refer to the Updater it is passed to.
        Updater[] updater = new Updater[1];
        updater[0] = new Updater(base, line -> { }, progress -> { }, null,
                () -> seen[0] = updater[0].getDownloadedVersionJson());

        assertTrue(updater[0].checkAndUpdate(config()));
        // The callback sees the manifest text exactly as served.
        assertEquals(manifest, seen[0]);
        LauncherUtil.InstallerVersions versions = LauncherUtil.parseInstallerVersions(seen[0]);
        assertTrue(LauncherUtil.compareVersions(versions.getInstallerVersion(),
                versions.getMinimumInstallerVersion()) > 0);
        assertNull(LauncherUtil.parseInstallerVersions("{\"installerVersion\": null, "
                + "\"minimumInstallerVersion\": \"2.0\"}").getInstallerVersion());
        // Missing components count as zero, so 2 equals 2.0.0; a non-numeric component fails as
        // IOException.
        assertEquals(0, LauncherUtil.compareVersions("2", "2.0.0"));
        assertThrows(IOException.class, () -> LauncherUtil.compareVersions("2.a", "2"));
    }
}
