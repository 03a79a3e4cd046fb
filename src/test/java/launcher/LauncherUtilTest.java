/*
 * Checks LauncherUtil's catalog parser on a fixed JSON catalog and its file download against a
 * local TestRepository, covering both accepted and rejected input.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherUtilTest {

    /**
     * Two clients with one access property each, and a group listing both ids in access_group.
     */
    private static final String CATALOG = "{\"clients\": ["
            + "{\"id\": \"Cliente-A\", \"name\": \"Cliente A\", \"exe\": true,"
            + " \"accessProperty\": {\"name\": \"0A1B\", \"value\": \"cifrado-a\"}},"
            + "{\"id\": \"cliente_b\", \"name\": \"Cliente B\", \"exe\": false,"
            + " \"accessProperty\": {\"name\": \"FF\", \"value\": \"cifrado-b\"}},"
            + "{\"id\": \"grupo\", \"name\": \"Grupo\", \"exe\": false,"
            + " \"access_group\": [{\"id\": \"Cliente-A\"}, {\"id\": \"cliente_b\"}]}]}";

    @TempDir
    Path temp;

    @Test
    void readsClientCatalog() throws IOException {
        Map<String, LauncherUtil.ClientAccessConfiguration> clients = LauncherUtil.parseClientsJson(CATALOG);
        assertEquals(List.of("Cliente-A", "cliente_b", "grupo"), List.copyOf(clients.keySet()));
        // The group collects its members' properties in order, each named by the member id
        // lowercased without - and _, then a dot and the property name: Cliente-A and 0A1B give
        // clientea.0A1B.
        List<LauncherUtil.AccessProperty> group = clients.get("grupo").getAccessProperties();
        assertEquals(List.of("clientea.0A1B", "clienteb.FF"),
                group.stream().map(LauncherUtil.AccessProperty::getName).toList());
        assertEquals("cifrado-b", group.get(1).getValue());

        // Filtering by name ignores case and accents: CLIENTÉ B selects only Cliente B, while
        // filtering by the group name keeps the group and both members.
        assertEquals(List.of("cliente_b"),
                List.copyOf(LauncherUtil.parseClientsJson(CATALOG, "CLIENTÉ B").keySet()));
        assertEquals(3, LauncherUtil.parseClientsJson(CATALOG, "Grupo").size());

        // An unknown field and a group member id missing from the catalog must both fail as
        // IOException.
        assertThrows(IOException.class, () -> LauncherUtil.parseClientsJson(
                CATALOG.replace("\"exe\": true,", "\"exe\": true, \"extra\": 1,")));
        assertThrows(IOException.class, () -> LauncherUtil.parseClientsJson(
                CATALOG.replace("{\"id\": \"cliente_b\"}", "{\"id\": \"cliente_c\"}")));
    }

    @Test
    void failedDownloadKeepsExistingFile() throws Exception {
        try (TestRepository repository = new TestRepository(Files.createDirectory(temp.resolve("repo")))) {
            repository.file("novo.jar", "novo");
            repository.file("pagina.html", "<html></html>");
            Path destination = Files.writeString(temp.resolve("app.jar"), "antigo");
            String jars = repository.url() + "jars/";

            // Each download fails differently, by wrong hash, by 404 and with an HTML page, and
            // each must leave the old content in place.
            for (String name : new String[] {"novo.jar", "falta.jar", "pagina.html"}) {
                assertThrows(LauncherUtil.RemoteDownloadException.class, () -> LauncherUtil.downloadFile(
                        jars + name, destination.toString(), TestRepository.sha256("outro")), name);
                assertEquals("antigo", Files.readString(destination), name);
            }
            LauncherUtil.downloadFile(jars + "novo.jar", destination.toString(), TestRepository.sha256("novo"));
            assertEquals("novo", Files.readString(destination));
            // Only repo and app.jar remain in the temporary folder, so no partial download files
            // are left behind.
            assertEquals(2, Files.list(temp).count());
        }
    }
}
