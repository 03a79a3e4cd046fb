/*
 * Keeps installation settings as string pairs in memory, read once from a properties file at
 * construction and written back only by saveConfig, so setProperty changes are lost unless saved.
 */
package launcher;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Gerencia as configurações da instalação, mantidas em um arquivo de propriedades
 */
public class ConfigManager {

    private final Path configFile;
    private final Properties properties = new Properties();

    /**
     * Carrega o arquivo quando ele existe; caso contrário, começa vazio
     */
    public ConfigManager(Path configFile) throws IOException {
        this.configFile = configFile;
        // A missing file is not an error: the set starts empty and the first saveConfig creates
        // the file.
        if (Files.exists(configFile)) {
            try (Reader input = Files.newBufferedReader(configFile)) {
                properties.load(input);
            }
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Grava as configurações de volta no arquivo
     */
    public void saveConfig() throws IOException {
        // The writer truncates the file, so every save rewrites all keys, not only the changed
        // ones.
        try (Writer output = Files.newBufferedWriter(configFile)) {
            properties.store(output, "Configurações do Launcher");
        }
    }
}
