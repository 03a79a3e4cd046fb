/*
 * Runs one update pass from the command line: loads config.properties from the working directory,
 * passes it to an Updater printing to standard output, and reports the outcome.
 */
package launcher;

import java.nio.file.Paths;

/**
 * Ponto de entrada: instala ou atualiza a plataforma no diretório de execução
 */
public class Launcher {

    public static void main(String[] args) {
        try {
            // A base da instalação é o diretório de execução (user.dir), como no Updater
            ConfigManager configManager = new ConfigManager(
                    Paths.get(System.getProperty("user.dir"), "config.properties"));
            // Progress is a fraction, so 0.5 prints as 50%.
            Updater updater = new Updater(System.out::println,
                    progress -> System.out.printf("Progresso: %.0f%%%n", progress * 100), null);
            boolean updated = updater.checkAndUpdate(configManager);
            System.out.println(updated ? "Plataforma atualizada." : "Plataforma sem atualizações.");
        } catch (Exception e) {
            System.err.println("Erro na atualização: " + e.getMessage());
            // Any failure ends the process with exit status 1.
            System.exit(1);
        }
    }
}
