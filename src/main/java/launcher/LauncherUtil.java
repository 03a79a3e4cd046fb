/*
 * Provides the launcher's network, file-integrity and catalog-parsing helpers as static methods.
 * None of them share state; only a JsonParser instance carries state, and it is used for one call.
 * A strict recursive-descent parser turns the client catalog into validated
 * ClientAccessConfiguration records, and group entries are resolved into the combined properties
 * of their members only after every record has been read. A separate substring scanner pulls
 * string fields and file lists out of the version manifest, and compareVersions orders the dotted
 * version strings it yields. Downloads stream into a temporary sibling file and are checked by
 * content type, size and optional SHA-256 before they replace the destination, while httpGet reads
 * small text responses under a byte cap.
 */
package launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Classe utilitária com métodos auxiliares para o Launcher
 */
public class LauncherUtil {

    /**
     * Manifest keys read by both parseVersionJson and parseInstallerVersions, so the two use the
     * same key spelling.
     */
    public static final String INSTALLER_VERSION_FIELD = "installerVersion";
    public static final String MINIMUM_INSTALLER_VERSION_FIELD = "minimumInstallerVersion";

    /**
     * Signals failures on the remote side of a download: a bad HTTP status, HTML instead of a
     * binary, an empty installer, a hash mismatch or any I/O error while streaming. Callers can
     * tell these apart from LocalFileException.
     */
    public static class RemoteDownloadException extends IOException {
        public RemoteDownloadException(String message) {
            super(message);
        }

        public RemoteDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Signals failures on the local disk during a download: creating the directory or the
     * temporary file, or replacing the destination.
     */
    public static class LocalFileException extends IOException {
        public LocalFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Calcula o hash SHA-256 de um arquivo usando java.security.MessageDigest
     */
    public static String calculateSHA256(File file) throws IOException, NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException only if the runtime lacks SHA-256; downloadFile wraps
        // that case as a plain IOException.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream fis = new FileInputStream(file)) {
            // The file is hashed in 8 KiB chunks, so memory use stays constant whatever the file
            // size; the stream is closed before digest() finalizes.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hashBytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            // Each byte becomes exactly two lowercase hex digits, and a negative byte such as -1
            // prints as ff. The result is therefore always 64 characters, which downloadFile
            // compares with equalsIgnoreCase.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Realiza requisição HTTP GET e retorna o conteúdo como String
     */
    public static String httpGet(String urlString) throws IOException {
        // Caps the body at 10 * 1024 * 1024 = 10,485,760 bytes.
        return httpGet(urlString, 10 * 1024 * 1024);
    }

    /**
     * Representação em memória do catálogo remoto de acessos por cliente.
     */
    public static final class ClientAccessConfiguration {
        /**
         * Client id exactly as given in the catalog; parseClientsJson also enforces uniqueness on
         * its normalized form.
         */
        private final String id;
        private final String name;
        /**
         * Raw value of the catalog's exe flag, stored without further interpretation.
         */
        private final boolean exe;
        /**
         * For a single client this holds exactly one property; for a group it holds its members'
         * properties concatenated in member order, at most 100.
         */
        private final List<AccessProperty> accessProperties;

        /**
         * Private, so instances come only from parseClientsJson after every field has been
         * validated there.
         */
        private ClientAccessConfiguration(String id, String name, boolean exe,
                List<AccessProperty> accessProperties) {
            this.id = id;
            this.name = name;
            this.exe = exe;
            this.accessProperties = accessProperties;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isExe() {
            return exe;
        }

        public List<AccessProperty> getAccessProperties() {
            // Returns a fresh list, so callers, including the group merge in parseClientsJson, can
            // add to the result without altering this record.
            return new ArrayList<>(accessProperties);
        }
    }

    /**
     * Par criptografado de propriedade de acesso.
     */
    public static final class AccessProperty {
        /**
         * Composed as normalized id + "." + the catalog's hex name; for example, id "Loja-1" and
         * name "A1B2" give "loja1.A1B2".
         */
        private final String name;
        private final String value;
        /**
         * Display name of the client the property came from; inside a group it keeps the member's
         * name rather than the group's.
         */
        private final String accessName;

        private AccessProperty(String name, String value, String accessName) {
            this.name = name;
            this.value = value;
            this.accessName = accessName;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getAccessName() {
            return accessName;
        }
    }

    /**
     * Converte o catálogo JSON de clientes para o modelo interno do Launcher.
     * Não aceita chaves ou registros desconhecidos.
     */
    public static Map<String, ClientAccessConfiguration> parseClientsJson(String json)
            throws IOException {
        // With no requested id, every record in the catalog is validated and returned, and an
        // empty catalog is an error.
        return parseClientsJson(json, null);
    }

    /**
     * When requestedId is given, keeps only the client whose normalized id matches it plus the
     * members its access_group references; all other records are skipped without validation.
     * Returns an insertion-ordered map keyed by the exact catalog id, and throws IOException on
     * any schema violation.
     */
    public static Map<String, ClientAccessConfiguration> parseClientsJson(String json,
            String requestedId) throws IOException {
        // Length is counted in chars, so up to 2 * 1024 * 1024 = 2,097,152 characters are
        // accepted; null is rejected here rather than inside the parser.
        if (json == null || json.length() > 2 * 1024 * 1024) {
            throw new IOException("Catálogo de clientes ausente ou muito grande.");
        }
        // The whole text is parsed before any record is inspected, so malformed JSON anywhere
        // fails the call even when the requested client itself is well formed.
        Object parsed = new JsonParser(json).parse();
        if (!(parsed instanceof Map<?, ?> root)) {
            throw new IOException("Raiz inválida no catálogo de clientes.");
        }
        // The root must be an object with exactly one key, "clients", whose value is an array.
        if (root.size() != 1 || !root.containsKey("clients")
                || !(root.get("clients") instanceof List<?> clients)) {
            throw new IOException("Schema inválido no catálogo de clientes.");
        }

        // First pass, run only with requestedId: collects the exact ids that the second pass must
        // validate.
        Set<String> relevantIds = new HashSet<>();
        if (requestedId != null) {
            // Matching uses the normalized form, so "Loja-1", "LOJA_1" and "loja1" all select the
            // same record.
            String lookupId = normalizeClientIdForLookup(requestedId);
            String selectedId = null;
            for (Object item : clients) {
                if (!(item instanceof Map)
                        || !(((Map<?, ?>) item).get("id") instanceof String)
                        || !lookupId.equals(normalizeClientIdForLookup(
                        (String) ((Map<?, ?>) item).get("id")))) {
                    continue;
                }
                // A second match means two catalog ids normalize alike; the parse stops instead of
                // picking one of them.
                if (selectedId != null) {
                    throw new IOException("IDs ambíguos no catálogo de clientes.");
                }
                // The exact catalog id is stored, because the second pass compares ids exactly.
                selectedId = (String) ((Map<?, ?>) item).get("id");
                relevantIds.add(selectedId);
                // Member references are collected loosely here; their shape is checked strictly
                // when the second pass validates the group record.
                Object references = ((Map<?, ?>) item).get("access_group");
                if (references instanceof List) {
                    for (Object reference : (List<?>) references) {
                        if (reference instanceof Map
                                && ((Map<?, ?>) reference).get("id") instanceof String) {
                            relevantIds.add((String) ((Map<?, ?>) reference).get("id"));
                        }
                    }
                }
            }
        }

        // Second pass: validates each kept record and builds result. Groups are only recorded here
        // and are resolved after the loop, because a member may appear later in the array than its
        // group.
        Map<String, ClientAccessConfiguration> result = new LinkedHashMap<>();
        Map<String, List<String>> groups = new LinkedHashMap<>();
        // Normalized forms seen so far, used to reject ids that differ only in case, accents or
        // separators.
        Set<String> normalizedIds = new HashSet<>();
        for (Object item : clients) {
            // With a requestedId, entries that are not objects, or whose id is not among the
            // relevant ids, are skipped before any validation.
            if (requestedId != null && (!(item instanceof Map)
                    || !relevantIds.contains(((Map<?, ?>) item).get("id")))) {
                continue;
            }
            if (!(item instanceof Map<?, ?>)) {
                throw new IOException("Registro inválido no catálogo de clientes.");
            }
            Map<?, ?> client = (Map<?, ?>) item;
            // The presence of access_group decides the record type. hasExactKeys then demands
            // exactly id, name and exe plus that one key, so a record carrying both access_group
            // and accessProperty is rejected.
            boolean group = client.containsKey("access_group");
            if (!hasExactKeys(client, "id", "name", "exe", group ? "access_group" : "accessProperty")) {
                throw new IOException("Registro fora do schema no catálogo de clientes.");
            }
            String id = requireJsonString(client, "id");
            // Ids are 1 to 64 characters: a letter or digit first, then letters, digits,
            // underscores or hyphens.
            if (!id.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,63}")) {
                throw new IOException("ID inválido no catálogo de clientes.");
            }
            String displayName = requireJsonString(client, "name");
            // Names must have non-blank content and must fit on one line.
            if (displayName.trim().isEmpty() || displayName.indexOf('\r') >= 0
                    || displayName.indexOf('\n') >= 0) {
                throw new IOException("Name vazio no catálogo de clientes.");
            }
            if (!(client.get("exe") instanceof Boolean)) {
                throw new IOException("Campo exe inválido no catálogo de clientes.");
            }
            boolean generateExe = (Boolean) client.get("exe");
            // Rejects exact repeats and ids that collapse to the same normalized form, such as
            // "ab-1" after "AB_1".
            if (result.containsKey(id) || !normalizedIds.add(normalizeClientIdForLookup(id))) {
                throw new IOException("ID duplicado no catálogo de clientes.");
            }

            List<AccessProperty> properties = new ArrayList<>();
            if (group) {
                // A group must list at least one reference, and each reference must be an object
                // whose only key is id.
                if (!(client.get("access_group") instanceof List)
                        || ((List<?>) client.get("access_group")).isEmpty()) {
                    throw new IOException("Grupo de acessos inválido no catálogo de clientes.");
                }
                List<String> members = new ArrayList<>();
                for (Object reference : (List<?>) client.get("access_group")) {
                    if (!(reference instanceof Map) || !hasExactKeys((Map<?, ?>) reference, "id")) {
                        throw new IOException("Referência inválida no grupo de acessos.");
                    }
                    String memberId = requireJsonString((Map<?, ?>) reference, "id");
                    // Exact repeats are caught here; repeats that differ only in their normalized
                    // form are caught later, when the group is resolved.
                    if (!memberId.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,63}")
                            || members.contains(memberId)) {
                        throw new IOException("ID inválido ou repetido no grupo de acessos.");
                    }
                    members.add(memberId);
                }
                // The group's own entry goes into result below with an empty property list and is
                // replaced once its members are resolved.
                groups.put(id, members);
            } else {
                if (!(client.get("accessProperty") instanceof Map)) {
                    throw new IOException("Autorização inválida no catálogo de clientes.");
                }
                Map<?, ?> authorization = (Map<?, ?>) client.get("accessProperty");
                if (!hasExactKeys(authorization, "name", "value")) {
                    throw new IOException("Autorização fora do schema no catálogo de clientes.");
                }
                String encryptedName = requireJsonString(authorization, "name");
                String encryptedValue = requireJsonString(authorization, "value");
                // The name must be a non-empty hex string; the value is kept as given and only has
                // to be non-empty and on one line.
                if (!encryptedName.matches("[0-9A-Fa-f]+") || encryptedValue.isEmpty()
                        || encryptedValue.indexOf('\r') >= 0 || encryptedValue.indexOf('\n') >= 0) {
                    throw new IOException("Chave ou valor inválido no catálogo de clientes.");
                }
                // The property name is prefixed with the owner's normalized id, so properties
                // merged into a group stay distinguishable by source.
                properties.add(new AccessProperty(
                        normalizeClientIdForLookup(id) + "." + encryptedName,
                        encryptedValue,
                        displayName));
            }
            result.put(id, new ClientAccessConfiguration(id, displayName, generateExe, properties));
        }

        // Resolves each group in catalog order by concatenating the properties of its members in
        // the order they are listed.
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            List<AccessProperty> properties = new ArrayList<>();
            Set<String> memberIds = new HashSet<>();
            for (String memberId : group.getValue()) {
                // Rejects members such as "a-1" and "A_1", which are distinct strings but
                // normalize alike.
                if (!memberIds.add(normalizeClientIdForLookup(memberId))) {
                    throw new IOException("Grupo contém IDs de acesso equivalentes.");
                }
                ClientAccessConfiguration member = result.get(memberId);
                // Members are looked up by exact id. A missing member, or a member that is itself
                // a group, fails the whole parse, so groups never nest.
                if (member == null || groups.containsKey(memberId)) {
                    throw new IOException("Grupo referencia acesso inexistente ou outro grupo.");
                }
                properties.addAll(member.getAccessProperties());
                // The limit is checked after each member is added, so a group of 101
                // single-property members fails on the 101st.
                if (properties.size() > 100) {
                    throw new IOException("Grupo excede o limite de propriedades de acesso.");
                }
            }
            ClientAccessConfiguration original = result.get(group.getKey());
            // Replaces the placeholder entry; the LinkedHashMap keeps the entry's original
            // position because the key already exists.
            result.put(group.getKey(), new ClientAccessConfiguration(
                    original.id, original.name, original.exe, properties));
        }
        // An empty result is an error only for a full parse; a requested id that matches nothing
        // yields an empty map.
        if (result.isEmpty() && requestedId == null) {
            throw new IOException("Catálogo de clientes vazio.");
        }
        return result;
    }

    /**
     * Builds the comparison key for ids. NFD splits accented letters into a base letter plus
     * combining marks, lowercasing uses Locale.ROOT so the default locale has no effect, and every
     * char outside a-z and 0-9 is dropped. For example, "Açaí_01" becomes "acai01", and null maps
     * to the empty string.
     */
    static String normalizeClientIdForLookup(String id) {
        if (id == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(id, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder();
        for (int index = 0; index < decomposed.length(); index++) {
            char character = decomposed.charAt(index);
            // Combining marks, separators and any other letters are removed here, so two ids can
            // compare equal even though their exact strings differ.
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')) {
                normalized.append(character);
            }
        }
        return normalized.toString();
    }

    /**
     * Compares key sets exactly: a missing key or any extra key returns false, and key order is
     * irrelevant.
     */
    private static boolean hasExactKeys(Map<?, ?> object, String... expectedKeys) {
        Set<String> expected = new HashSet<>();
        for (String key : expectedKeys) {
            expected.add(key);
        }
        return object.keySet().equals(expected);
    }

    /**
     * Both an absent key and a JSON null fail, since get then returns null and null is not an
     * instance of String.
     */
    private static String requireJsonString(Map<?, ?> object, String key) throws IOException {
        Object value = object.get(key);
        if (!(value instanceof String)) {
            throw new IOException("Campo obrigatório inválido no catálogo de clientes.");
        }
        return (String) value;
    }

    /**
     * Parser JSON estrito sem dependências externas. Todo o texto é validado
     * antes de qualquer efeito no catálogo.
     */
    private static final class JsonParser {
        private final String input;
        /**
         * Only moves forward as the parse methods consume characters, so each instance parses one
         * document once.
         */
        private int position;

        private JsonParser(String input) {
            this.input = input;
        }

        /**
         * After the root value only whitespace may remain, so "{} x" is rejected.
         */
        private Object parse() throws IOException {
            Object value = parseValue(0);
            skipWhitespace();
            if (position != input.length()) {
                throw invalidJson();
            }
            return value;
        }

        private Object parseValue(int depth) throws IOException {
            // depth counts the enclosing objects and arrays. Each container passes depth + 1 to
            // its members, so a value found at depth 21 fails.
            if (depth > 20) {
                throw new IOException("Catálogo JSON excede a profundidade permitida.");
            }
            skipWhitespace();
            if (position >= input.length()) {
                throw invalidJson();
            }
            char current = input.charAt(position);
            if (current == '{') {
                return parseObject(depth + 1);
            }
            if (current == '[') {
                return parseArray(depth + 1);
            }
            if (current == '"') {
                return parseString();
            }
            // Literals are matched by prefix. Text glued after them, such as "truex", fails later,
            // because the caller then expects a comma, a closing bracket or the end of input.
            if (input.startsWith("true", position)) {
                position += 4;
                return Boolean.TRUE;
            }
            if (input.startsWith("false", position)) {
                position += 5;
                return Boolean.FALSE;
            }
            if (input.startsWith("null", position)) {
                position += 4;
                // JSON null is returned as Java null, so a map lookup alone cannot tell an
                // explicit null from a missing key without containsKey.
                return null;
            }
            // Any other leading character goes to parseNumber, which rejects it if it cannot start
            // a number.
            return parseNumber();
        }

        private Map<String, Object> parseObject(int depth) throws IOException {
            // Skips the opening brace that parseValue has already seen.
            position++;
            Map<String, Object> object = new LinkedHashMap<>();
            skipWhitespace();
            if (consume('}')) {
                return object;
            }
            while (true) {
                skipWhitespace();
                if (position >= input.length() || input.charAt(position) != '"') {
                    throw invalidJson();
                }
                String key = parseString();
                // Duplicate keys are rejected rather than letting a later value overwrite an
                // earlier one.
                if (object.containsKey(key)) {
                    throw invalidJson();
                }
                skipWhitespace();
                require(':');
                // Members share the depth their container was given; parseValue raises it only
                // when a member opens another container.
                object.put(key, parseValue(depth));
                skipWhitespace();
                if (consume('}')) {
                    return object;
                }
                // A trailing comma before the closing brace fails on the next iteration, because a
                // key string is required there.
                require(',');
            }
        }

        private List<Object> parseArray(int depth) throws IOException {
            position++;
            List<Object> array = new ArrayList<>();
            skipWhitespace();
            if (consume(']')) {
                return array;
            }
            while (true) {
                // An empty slot, as in "[1,,2]" or "[1,]", fails because parseValue finds no value
                // to read.
                array.add(parseValue(depth));
                skipWhitespace();
                if (consume(']')) {
                    return array;
                }
                require(',');
            }
        }

        private String parseString() throws IOException {
            // The opening quote is consumed here, so callers may check for it without advancing.
            require('"');
            StringBuilder result = new StringBuilder();
            while (position < input.length()) {
                char current = input.charAt(position++);
                if (current == '"') {
                    return result.toString();
                }
                if (current == '\\') {
                    if (position >= input.length()) {
                        throw invalidJson();
                    }
                    char escaped = input.charAt(position++);
                    switch (escaped) {
                        case '"':
                        case '\\':
                        case '/':
                            result.append(escaped);
                            break;
                        case 'b':
                            result.append('\b');
                            break;
                        case 'f':
                            result.append('\f');
                            break;
                        case 'n':
                            result.append('\n');
                            break;
                        case 'r':
                            result.append('\r');
                            break;
                        case 't':
                            result.append('\t');
                            break;
                        case 'u':
                            // Needs four chars after the "u". Each escape yields one UTF-16 char,
                            // so a surrogate pair arrives as two consecutive escapes.
                            if (position + 4 > input.length()) {
                                throw invalidJson();
                            }
                            try {
                                result.append((char) Integer.parseInt(
                                        input.substring(position, position + 4), 16));
                            } catch (NumberFormatException exception) {
                                throw invalidJson();
                            }
                            position += 4;
                            break;
                        default:
                            throw invalidJson();
                    }
                } else if (current < 0x20) {
                    throw invalidJson();
                } else {
                    result.append(current);
                }
            }
            // Reached when the input ends before the closing quote.
            throw invalidJson();
        }

        /**
         * Follows the JSON number grammar: an optional minus, a single zero or a run of digits,
         * then an optional fraction and exponent. Every number is returned as a Double, so 3
         * becomes 3.0.
         */
        private Number parseNumber() throws IOException {
            int start = position;
            consume('-'); // Sinal opcional.
            // A leading zero cannot be followed by more integer digits: "01" reads as 0, and the
            // call then fails on the trailing "1".
            if (!consume('0')) {
                if (position >= input.length() || !Character.isDigit(input.charAt(position))) {
                    throw invalidJson();
                }
                while (position < input.length() && Character.isDigit(input.charAt(position))) {
                    position++;
                }
            }
            // A dot must be followed by at least one digit, so "1." fails.
            if (consume('.')) {
                if (position >= input.length() || !Character.isDigit(input.charAt(position))) {
                    throw invalidJson();
                }
                while (position < input.length() && Character.isDigit(input.charAt(position))) {
                    position++;
                }
            }
            // The exponent allows one sign and needs at least one digit, so "2e-3" is accepted but
            // "2e" is not.
            if (position < input.length()
                    && (input.charAt(position) == 'e' || input.charAt(position) == 'E')) {
                position++;
                if (position < input.length()
                        && (input.charAt(position) == '+' || input.charAt(position) == '-')) {
                    position++;
                }
                if (position >= input.length() || !Character.isDigit(input.charAt(position))) {
                    throw invalidJson();
                }
                while (position < input.length() && Character.isDigit(input.charAt(position))) {
                    position++;
                }
            }
            try {
                // Reparses the validated slice; the catch maps any remaining rejection to the same
                // parse error.
                return Double.valueOf(input.substring(start, position));
            } catch (NumberFormatException exception) {
                throw invalidJson();
            }
        }

        /**
         * Only the four JSON whitespace characters are skipped; other Unicode spaces are parse
         * errors.
         */
        private void skipWhitespace() {
            while (position < input.length()) {
                char current = input.charAt(position);
                if (current == ' ' || current == '\t' || current == '\r' || current == '\n') {
                    position++;
                } else {
                    break;
                }
            }
        }

        /**
         * Advances only on a match, so callers can probe for optional characters.
         */
        private boolean consume(char expected) {
            if (position < input.length() && input.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void require(char expected) throws IOException {
            if (!consume(expected)) {
                throw invalidJson();
            }
        }

        /**
         * All syntax errors share one message, so callers get a uniform catalog error.
         */
        private IOException invalidJson() {
            return new IOException("JSON inválido no catálogo de clientes.");
        }
    }

    /**
     * Realiza requisição HTTP GET limitada e retorna o conteúdo como String
     */
    public static String httpGet(String urlString, int maximumBytes) throws IOException {
        // Rejects zero or negative limits before any connection is opened.
        if (maximumBytes < 1) {
            throw new IllegalArgumentException("maximumBytes deve ser positivo");
        }
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Caching is turned off locally here and discouraged on intermediaries by the request
            // headers below.
            connection.setUseCaches(false);

            // Headers para evitar respostas em cache
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", "TOPBUILDER-Launcher");

            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is an error.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }

            // Content-Length gives an early, cheap rejection. It is -1 when the header is absent,
            // and -1 never trips this check, so the counting loop below enforces the limit
            // whatever the server declared.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > maximumBytes) {
                throw new IOException("Resposta remota excede o limite permitido.");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as the running total passes the cap, so at most one buffer
                    // beyond the limit is ever read. With a 10-byte cap, a 12-byte body fails once
                    // the total reaches 12.
                    if (total > maximumBytes) {
                        throw new IOException("Resposta remota excede o limite permitido.");
                    }
                    output.write(buffer, 0, read);
                }
                // Bytes are collected first and decoded as UTF-8 once, so a multi-byte character
                // split across two reads still decodes correctly.
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on every exit path, including the limit and status errors.
            connection.disconnect();
        }
    }

    /**
     * Baixa arquivo de URL para destino local, com validação SHA-256 opcional
     */
    public static void downloadFile(String urlString, String destinationPath) throws IOException {
        // Delegates with no expected hash, so no integrity check is made.
        downloadFile(urlString, destinationPath, null);
    }

    /**
     * Baixa arquivo de URL para destino local por stream, validando SHA-256
     * antes de substituir o arquivo existente.
     */
    public static void downloadFile(String urlString, String destinationPath, String expectedSha256)
            throws IOException {
        // Resolving to an absolute, normalized path gives a parent directory even for a bare file
        // name such as "app.jar".
        Path destination = Paths.get(destinationPath).toAbsolutePath().normalize();
        Path parent = destination.getParent();
        Path temporaryFile = null;
        HttpURLConnection connection = null;
        try {
            try {
                // The temporary file is created beside the destination so that the final move
                // stays on one file system and can be atomic. Its name is the destination name
                // plus "." and a generated part ending in ".download".
                Files.createDirectories(parent);
                temporaryFile = Files.createTempFile(parent, destination.getFileName().toString() + ".",
                        ".download");
            } catch (IOException e) {
                throw new LocalFileException("Não foi possível preparar o destino " + destination + ": "
                        + e.getMessage(), e);
            }

            // Every failure in this block is reported as RemoteDownloadException; plain
            // IOExceptions from the connection or stream are wrapped with their class name.
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                                + "AppleWebKit/537.36 (KHTML, like Gecko) "
                                + "Chrome/91.0.4472.124 Safari/537.36");

                int responseCode = connection.getResponseCode();
                // 404 and 410 get a message naming the file and the final URL, separate from the
                // message for other statuses.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND
                        || responseCode == HttpURLConnection.HTTP_GONE) {
                    throw new RemoteDownloadException("Arquivo " + destination.getFileName()
                            + " não encontrado no repositório (HTTP " + responseCode + "): "
                            + connection.getURL());
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new RemoteDownloadException("HTTP error code: " + responseCode);
                }
                String contentType = connection.getContentType();
                String destinationName = destination.getFileName().toString().toLowerCase(Locale.ROOT);
                // Only .jar, .exe and .dmg targets are checked, case-insensitively. For them an
                // HTML content type means a page was served instead of the file; other targets
                // accept any content type, as does a missing one.
                if ((destinationName.endsWith(".jar") || destinationName.endsWith(".exe")
                        || destinationName.endsWith(".dmg")) && contentType != null
                        && (contentType.toLowerCase(Locale.ROOT).startsWith("text/html")
                        || contentType.toLowerCase(Locale.ROOT).startsWith("application/xhtml+xml"))) {
                    throw new RemoteDownloadException("O repositório não forneceu "
                            + (destinationName.endsWith(".jar") ? "o JAR " : "o instalador ")
                            + destination.getFileName() + ": retornou uma página HTML em "
                            + connection.getURL());
                }

                try (InputStream in = connection.getInputStream()) {
                    // REPLACE_EXISTING is required because createTempFile has already made the
                    // empty file, which Files.copy would otherwise refuse to overwrite.
                    Files.copy(in, temporaryFile, StandardCopyOption.REPLACE_EXISTING);
                }
                // A zero-byte body is rejected only for .exe and .dmg targets; every other file
                // may be empty.
                if ((destinationName.endsWith(".exe") || destinationName.endsWith(".dmg"))
                        && Files.size(temporaryFile) == 0) {
                    throw new RemoteDownloadException("O repositório forneceu um arquivo vazio: "
                            + destination.getFileName());
                }
            } catch (RemoteDownloadException e) {
                // Rethrown as is so that the IOException handler below, which would also catch
                // this subclass, does not wrap it a second time.
                throw e;
            } catch (IOException e) {
                throw new RemoteDownloadException(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }

            // A null or blank expected hash skips verification. Otherwise the expected hash is
            // trimmed and compared ignoring case, so an uppercase hash matches the lowercase hex
            // from calculateSHA256.
            if (expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
                String downloadedHash;
                try {
                    downloadedHash = calculateSHA256(temporaryFile.toFile());
                } catch (NoSuchAlgorithmException e) {
                    // Missing SHA-256 support is reported as a plain IOException, classed as
                    // neither remote nor local.
                    throw new IOException("Algoritmo SHA-256 não disponível", e);
                }
                // The check runs before the move, so a download whose hash does not match never
                // replaces the existing destination.
                if (!downloadedHash.equalsIgnoreCase(expectedSha256.trim())) {
                    throw new RemoteDownloadException("Hash SHA-256 inválido. Esperado: " + expectedSha256
                            + ", recebido: " + downloadedHash);
                }
            }
            try {
                try {
                    // The atomic move makes the replacement appear all at once; when the file
                    // system cannot do that, a plain replacing move is used instead.
                    Files.move(temporaryFile, destination, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temporaryFile, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                // Marks the temporary file as consumed so the finally block does not try to delete
                // it.
                temporaryFile = null;
            } catch (IOException e) {
                throw new LocalFileException("Não foi possível substituir " + destination
                        + ". Verifique se o arquivo está em uso e se há permissão de escrita. Detalhe: "
                        + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        } finally {
            // On every exit the connection is closed and, if the move has not happened, the
            // temporary file is deleted.
            if (connection != null) {
                connection.disconnect();
            }
            if (temporaryFile != null) {
                try {
                    // A failed delete is ignored so it cannot hide the exception that ended the
                    // download.
                    Files.deleteIfExists(temporaryFile);
                } catch (IOException ignored) {
                    // O erro principal deve prevalecer.
                }
            }
        }
    }

    /**
     * Valores de compatibilidade do manifesto remoto do instalador.
     */
    public static final class InstallerVersions {
        /**
         * Either field is null when the manifest lacks it or its value is not a quoted string.
         */
        private final String installerVersion;
        private final String minimumInstallerVersion;

        private InstallerVersions(String installerVersion, String minimumInstallerVersion) {
            this.installerVersion = installerVersion;
            this.minimumInstallerVersion = minimumInstallerVersion;
        }

        public String getInstallerVersion() {
            return installerVersion;
        }

        public String getMinimumInstallerVersion() {
            return minimumInstallerVersion;
        }
    }

    /**
     * Extrai os campos opcionais de compatibilidade do manifesto do instalador.
     */
    public static InstallerVersions parseInstallerVersions(String manifest) throws IOException {
        // Uses the same substring rules as parseVersionJson. The casts cannot fail because only
        // Strings are stored under these keys, and a missing field yields null.
        Map<String, Object> versionInfo = parseVersionJson(manifest);
        return new InstallerVersions(
                (String) versionInfo.get(INSTALLER_VERSION_FIELD),
                (String) versionInfo.get(MINIMUM_INSTALLER_VERSION_FIELD));
    }

    /**
     * Parseia JSON de versão usando parser simples (sem dependências externas)
     */
    public static Map<String, Object> parseVersionJson(String json) throws IOException {
        // Parser simples para JSON (para evitar dependências)
        Map<String, Object> result = new HashMap<>();

        // Parse simples para campos string
        copyJsonStringField(json, "versao", result);
        // Each field is copied only when it is found as a quoted string; an absent field leaves no
        // key in the map.
        copyJsonStringField(json, "platformVersion", result);
        copyJsonStringField(json, INSTALLER_VERSION_FIELD, result);
        copyJsonStringField(json, MINIMUM_INSTALLER_VERSION_FIELD, result);
        copyJsonStringField(json, "buildDate", result);

        // Parse simples para arrays de arquivos
        result.put("jars", parseFileArray(json, "jars"));
        // Each list holds one map per object found in the array, containing whichever of "grupo",
        // "nome", "hash" and "url" were present as strings.
        result.put("files", parseFileArray(json, "files"));
        result.put("dlls", parseFileArray(json, "dlls"));
        result.put("docs", parseFileArray(json, "docs"));
        result.put("remover", parseFileArray(json, "remover"));
        // Grupos ausentes no manifesto ficam fora do mapa
        result.values().removeIf(Objects::isNull);

        // Holds String values for the five scalar keys and List values for the five groups, each
        // present only when found.
        return result;
    }

    /**
     * Compares dotted numeric versions. Missing components are interpreted as
     * zero.
     */
    public static int compareVersions(String left, String right) throws IOException {
        // Both inputs are validated before any comparison, so one malformed version throws even
        // when the other is well formed.
        int[] leftParts = parseVersion(left);
        int[] rightParts = parseVersion(right);
        // Shorter versions are padded with zeros, so "1.2" equals "1.2.0". "1.10" is greater than
        // "1.9" because components compare as numbers.
        int componentCount = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < componentCount; i++) {
            int leftValue = i < leftParts.length ? leftParts[i] : 0;
            int rightValue = i < rightParts.length ? rightParts[i] : 0;
            // The result is -1, 0 or 1, taken from the first component that differs.
            int comparison = Integer.compare(leftValue, rightValue);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    private static int[] parseVersion(String version) throws IOException {
        // The value is trimmed first, so " 2.0 " is accepted; null, empty and blank strings throw.
        if (version == null || version.trim().isEmpty()) {
            throw new IOException("Versao vazia ou ausente");
        }
        String normalizedVersion = version.trim();
        // Only digits separated by single dots pass: "1.2" and "10" are accepted, while
        // "1.2-beta", "v1", "1..2" and "1." are not.
        if (!normalizedVersion.matches("\\d+(\\.\\d+)*")) {
            throw new IOException("Formato de versao invalido: " + version + ". Use somente numeros separados por ponto.");
        }
        String[] textParts = normalizedVersion.split("\\.");
        int[] numericParts = new int[textParts.length];
        try {
            for (int i = 0; i < textParts.length; i++) {
                // A component larger than Integer.MAX_VALUE, such as "99999999999", passes the
                // pattern but fails here and is reported as an IOException.
                numericParts[i] = Integer.parseInt(textParts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Componente numerico invalido na versao: " + version, e);
        }
        return numericParts;
    }

    /**
     * Goes through a temporary map because extractJsonField accepts only Map<String, String>,
     * while target holds mixed values.
     */
    private static void copyJsonStringField(String json, String fieldName, Map<String, Object> target) {
        Map<String, String> extractedValue = new HashMap<>();
        extractJsonField(json, fieldName, extractedValue);
        if (extractedValue.containsKey(fieldName)) {
            target.put(fieldName, extractedValue.get(fieldName));
        }
    }

    /**
     * Returns null when the key is absent or its value is not an array, and an empty list when the
     * array has no matching closing bracket. Otherwise it returns one map per brace-delimited
     * object inside the array.
     */
    private static List<Map<String, String>> parseFileArray(String json, String arrayName) {
        List<Map<String, String>> files = new ArrayList<>();

        // Encontra a seção do array
        int arrayNameStart = json.indexOf("\"" + arrayName + "\":");
        // The key matches only when the colon directly follows its closing quote.
        if (arrayNameStart == -1)
            return null;

        // The + 3 skips the two quotes and the colon. For "jars": null, "files": [ the text before
        // the bracket is " null, \"files\": ", which is not blank, so "jars" is left out.
        int arrayStart = json.indexOf("[", arrayNameStart);
        // Grupo cujo valor não é lista (null) fica ausente: o colchete achado, se houver, seria de outro grupo
        if (arrayStart == -1 || !json.substring(arrayNameStart + arrayName.length() + 3, arrayStart).isBlank())
            return null;

        // Encontra o final do array, considerando colchetes aninhados
        int arrayEnd = findMatchingBracket(json, arrayStart);
        // An unbalanced array yields an empty list rather than null, so the group is still present
        // in the result.
        if (arrayEnd == -1)
            return files;

        // Extrai o conteúdo do array
        String filesJson = json.substring(arrayStart + 1, arrayEnd);

        // Parse simples de objetos
        int startPos = 0;
        while (startPos < filesJson.length()) {
            // Objects are scanned one after another, and each runs from a "{" to the first "}"
            // after it.
            int objectStart = filesJson.indexOf("{", startPos);
            if (objectStart == -1)
                break;

            int objectEnd = filesJson.indexOf("}", objectStart);
            if (objectEnd == -1)
                break;

            // Each object is searched for the four file keys independently; keys that are missing
            // are simply left out of fileInfo.
            String fileObject = filesJson.substring(objectStart, objectEnd + 1);

            Map<String, String> fileInfo = new HashMap<>();
            extractJsonField(fileObject, "grupo", fileInfo);
            extractJsonField(fileObject, "nome", fileInfo);
            extractJsonField(fileObject, "hash", fileInfo);
            extractJsonField(fileObject, "url", fileInfo);

            files.add(fileInfo);

            // Scanning resumes after the closing brace, so text between objects, such as commas,
            // is skipped.
            startPos = objectEnd + 1;
        }

        return files;
    }

    /**
     * Encontra o colchete correspondente de fechamento, considerando nesting
     * Ignora caracteres ] dentro de strings JSON
     */
    private static int findMatchingBracket(String json, int arrayStart) {
        // The count starts at 0, and the opening bracket at arrayStart raises it to 1; the index
        // where it falls back to 0 is the match. For ["a]", [1]] the bracket inside the string is
        // ignored and the last index is returned.
        int bracketCount = 0;
        boolean inString = false;
        boolean escaped = false;

        for (int i = arrayStart; i < json.length(); i++) {
            char ch = json.charAt(i);

            // Lida com escape de caracteres
            if (escaped) {
                escaped = false;
                continue;
            }

            // A backslash skips the next character, outside strings as well, so an escaped quote
            // does not toggle inString.
            if (ch == '\\') {
                escaped = true;
                continue;
            }

            // Controla estado de string (dentro de "")
            if (ch == '"') {
                inString = !inString;
                continue;
            }

            // Conta brackets apenas fora de strings
            if (!inString) {
                if (ch == '[') {
                    bracketCount++;
                } else if (ch == ']') {
                    bracketCount--;
                    if (bracketCount == 0) {
                        return i;
                    }
                }
            }
        }
        // Returned when the input ends before the brackets balance.
        return -1;
    }

    /**
     * Stores the string value of the first occurrence of the key anywhere in json, including
     * inside nested objects. target is left untouched when the key is absent or its value is not a
     * quoted string.
     */
    private static void extractJsonField(String json, String fieldName, Map<String, String> target) {
        int fieldStart = json.indexOf("\"" + fieldName + "\":");
        if (fieldStart == -1)
            return;

        // The search starts just past the colon; the isBlank test then ensures that only
        // whitespace lies between the colon and the quote.
        int valueQuoteStart = json.indexOf("\"", fieldStart + fieldName.length() + 3);
        // Valor que não é string (null, número) não é lido: a aspa achada seria da chave seguinte
        if (valueQuoteStart == -1 || !json.substring(fieldStart + fieldName.length() + 3, valueQuoteStart).isBlank())
            return;

        int valueStart = valueQuoteStart + 1;
        // The value ends at the next quote character after the opening one.
        int valueEnd = json.indexOf("\"", valueStart);
        if (valueEnd == -1)
            return;

        String value = json.substring(valueStart, valueEnd);
        target.put(fieldName, value);
    }
}
