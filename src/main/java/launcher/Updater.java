/*
 * Compares the installed files under the app directory with a remote version manifest and brings
 * them in line with it. checkAndUpdate fetches the manifest from the main repository, falling back
 * to up to two alternates. It reads the offered version and refuses to go back to an older one. It
 * then counts pending work with SHA-256 comparisons and, only if something is pending, runs
 * updateFiles: it downloads changed or missing files per group, deletes entries under "remover",
 * and deletes JARs in app/libs that the manifest does not list. countPendingFiles and updateFiles
 * must agree on the same set of operations, and both depend on resolveLocalFile, whose answer for
 * bare JAR names changes with what is currently on disk.
 */
package launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Gerencia atualizações de arquivos do sistema
 * Baixa e atualiza arquivos JAR, configurações e outros recursos
 */
public class Updater {

    /**
     * Every managed file resolves under this folder inside the base directory given to the
     * constructor.
     */
    private static final String APP_DIRECTORY = "app";
    private static final String VERSION_JSON_FILENAME = "topbuilderupdate.json";
    private static final String MAIN_APPLICATION_JAR = "topbuilder-1.0-SNAPSHOT.jar";
    /**
     * Groups are processed in this order. The same array is the whitelist of group names accepted
     * for removals in resolveSafeRemovalFile; "dlls" is skipped off Windows by
     * isUpdateGroupSupported.
     */
    private static final String[] UPDATE_GROUPS = {"jars", "files", "dlls", "docs"};

    private final Consumer<String> logCallback;
    private final Consumer<Double> progressCallback;
    private final BooleanSupplier beforeFilesUpdateCallback;
    private final Runnable manifestDownloadedCallback;
    private final File appDirectory;
    /**
     * Volatile, so a reader on another thread sees the latest assignment. It is null from the
     * start of each check until a manifest with a usable version is accepted.
     */
    private volatile String downloadedVersionJson;

    /** Sinaliza, de forma recuperável, que o usuário cancelou o processo por decisão própria. */
    public static class UpdateCancelledException extends IOException {
        public UpdateCancelledException(String message) {
            super(message);
        }
    }
    
    /**
     * Uses the JVM's working directory ("user.dir", read at construction) as base, with no
     * manifest-downloaded callback.
     */
    public Updater(Consumer<String> logCallback, Consumer<Double> progressCallback,
                   BooleanSupplier beforeFilesUpdateCallback) {
        this(Paths.get(System.getProperty("user.dir")), logCallback, progressCallback,
                beforeFilesUpdateCallback);
    }

    public Updater(Path applicationBaseDirectory, Consumer<String> logCallback,
                   Consumer<Double> progressCallback, BooleanSupplier beforeFilesUpdateCallback) {
        this(applicationBaseDirectory, logCallback,
                progressCallback, beforeFilesUpdateCallback, null);
    }

    public Updater(Consumer<String> logCallback, Consumer<Double> progressCallback,
                   BooleanSupplier beforeFilesUpdateCallback, Runnable manifestDownloadedCallback) {
        this(Paths.get(System.getProperty("user.dir")), logCallback, progressCallback,
                beforeFilesUpdateCallback, manifestDownloadedCallback);
    }

    /**
     * appDirectory is fixed once here: for example, a base of "." with a working directory of
     * /opt/x becomes /opt/x/app. logCallback and progressCallback are invoked without null checks,
     * so they must be non-null; the two other callbacks may be null.
     */
    public Updater(Path applicationBaseDirectory, Consumer<String> logCallback,
                   Consumer<Double> progressCallback, BooleanSupplier beforeFilesUpdateCallback,
                   Runnable manifestDownloadedCallback) {
        this.logCallback = logCallback;
        this.progressCallback = progressCallback;
        this.beforeFilesUpdateCallback = beforeFilesUpdateCallback;
        this.manifestDownloadedCallback = manifestDownloadedCallback;
        this.appDirectory = applicationBaseDirectory.toAbsolutePath().normalize()
                .resolve(APP_DIRECTORY).toFile();
    }
    
    /**
     * Verifica e aplica atualizações
     * @param configManager Gerenciador de configuração
     * @return true se houve atualizações, false caso contrário
     * @throws Exception Se ocorrer um erro durante a atualização
     */
    public boolean checkAndUpdate(ConfigManager configManager) throws Exception {
        // Same flow with no update-started notification.
        return checkAndUpdate(configManager, null);
    }

    public boolean checkAndUpdate(ConfigManager configManager,
                                   Runnable updateStartedCallback) throws Exception {
        // Notificar início do processo
        logCallback.accept("Verificando atualizações...");
        // Progress runs from 0.1 at the start to 1.0 at every normal return; updateFiles spreads
        // its work over the range in between.
        progressCallback.accept(0.1);

        // Descarta o manifesto de uma verificação anterior.
        downloadedVersionJson = null;
        
        // Garantir que o diretório app existe
        if (!appDirectory.exists()) {
            // createDirectories also creates any missing parent folders.
            Files.createDirectories(appDirectory.toPath());
            logCallback.accept("Diretório de aplicação criado: " + appDirectory.getAbsolutePath());
        }
        
        // Baixar informações de versão
        String versionJson = fetchVersionJson(configManager);
        // fetchVersionJson returns null both when no main repository is configured and when every
        // repository failed.
        if (versionJson == null) {
            throw new IOException("Não foi possível obter informações de versão");
        }
        
        // Analisar o JSON
        Map<String, Object> versionInfo = LauncherUtil.parseVersionJson(versionJson);
        // "platformVersion" is preferred, and a blank value falls through to "versao". A
        // non-string value (null, number) is left out by the parser and falls through as well.
        String newVersion = (String) versionInfo.get("platformVersion");
        if (newVersion == null || newVersion.trim().isEmpty()) {
            newVersion = (String) versionInfo.get("versao");
        }
        if (newVersion == null || newVersion.trim().isEmpty()) {
            throw new IOException("Arquivo de versão sem campo 'platformVersion' ou 'versao'");
        }

        // O manifesto só é guardado depois de conter uma versão válida.
        downloadedVersionJson = versionJson;
        // Runs only after the version check passes, so getDownloadedVersionJson is already
        // non-null inside this callback.
        if (manifestDownloadedCallback != null) {
            manifestDownloadedCallback.run();
        }

        // The installed version comes from "platform.version", falling back to "install.version"
        // when blank, and to "0.0.0" when neither key is set.
        String currentVersion = configManager.getProperty("platform.version", "");
        if (currentVersion.trim().isEmpty()) {
            currentVersion = configManager.getProperty("install.version", "0.0.0");
        }
        logCallback.accept("Versão da plataforma instalada: " + currentVersion);
        logCallback.accept("Versão da plataforma disponível: " + newVersion);

        // Um repositório defasado não justifica rebaixar uma instalação atual.
        if (LauncherUtil.compareVersions(newVersion, currentVersion) < 0) {
            // Reached when compareVersions ranks the remote version below the installed one.
            // Without the main JAR there is nothing usable to keep, so this fails; otherwise the
            // update is skipped and no file is touched.
            if (!isMainApplicationAvailable()) {
                throw new IOException("A plataforma ainda não foi baixada e o repositório "
                        + "oferece uma versão anterior (" + newVersion + ") à versão exigida "
                        + "por este instalador (" + currentVersion + ").");
            }
            logCallback.accept("Atualização ignorada: o repositório oferece a versão "
                    + newVersion + ", anterior à versão instalada " + currentVersion + ".");
            progressCallback.accept(1.0);
            return false;
        }

        // Só inicia o mecanismo de aplicação quando a comparação do manifesto encontra algo pendente.
        int pendingFiles = countPendingFiles(versionInfo);
        // Nothing is downloaded or deleted in this case, but a missing main JAR still aborts the
        // run.
        if (pendingFiles == 0) {
            ensureMainApplicationAvailable();
            logCallback.accept("Todos os arquivos locais estão atualizados.");
            progressCallback.accept(1.0);
            return false;
        }

        // A versão configurada só é atualizada se algum arquivo tiver mudado.
        logCallback.accept(pendingFiles + " arquivo(s) precisam ser atualizados ou baixados.");
        // Fires before the cancellation check and only when there is work pending.
        if (updateStartedCallback != null) {
            updateStartedCallback.run();
        }
        // A false answer aborts before any file is changed. UpdateCancelledException extends
        // IOException, so handlers for IOException also catch it.
        if (beforeFilesUpdateCallback != null && !beforeFilesUpdateCallback.getAsBoolean()) {
            throw new UpdateCancelledException(
                    "Atualização cancelada enquanto havia instâncias do sistema abertas.");
        }
        // updateFiles rethrows the first download failure, so the version keys are not saved in
        // that case. Both keys are written only when a file was downloaded or removed.
        boolean updated = updateFiles(versionInfo, configManager);
        if (updated) {
            configManager.setProperty("platform.version", newVersion);
            configManager.setProperty("install.version", newVersion);
            configManager.saveConfig();
            logCallback.accept("Versão da plataforma atualizada para: " + newVersion);
        }
        // Checked again after updating, because the manifest itself may not deliver the main JAR.
        ensureMainApplicationAvailable();
        progressCallback.accept(1.0);
        return updated;
    }

    /** Verifica se o JAR principal está presente na raiz de app. */
    private boolean isMainApplicationAvailable() {
        // resolveLocalFile never redirects the main JAR's name to app/libs, so this always looks
        // at the app root.
        return resolveLocalFile("jars", MAIN_APPLICATION_JAR).isFile();
    }

    /** Bloqueia declaradamente a execução quando a plataforma nunca foi obtida. */
    private void ensureMainApplicationAvailable() throws IOException {
        if (!isMainApplicationAvailable()) {
            throw new IOException("O JAR principal da plataforma não está disponível na "
                    + "instalação.");
        }
    }

    /**
     * Antecipa a comparação SHA-256 feita durante a atualização.
     * A quantidade retornada representa o mesmo conjunto processado pelo updater:
     * arquivos existentes, arquivos ausentes, remoções explícitas e JARs não listados.
     */
    private int countPendingFiles(Map<String, Object> versionInfo) throws IOException {
        int pendingFiles = 0;

        for (String groupName : UPDATE_GROUPS) {
            // "os.name" is read per group; only "dlls" depends on it.
            if (!isUpdateGroupSupported(groupName, System.getProperty("os.name"))) {
                continue;
            }

            @SuppressWarnings("unchecked")
            List<Map<String, String>> files = (List<Map<String, String>>) versionInfo.get(groupName);
            if (files == null) {
                continue;
            }

            for (Map<String, String> fileInfo : files) {
                String fileName = fileInfo.get("nome");
                String expectedHash = fileInfo.get("hash");
                // Entries without a name or hash are not counted here; updateFiles counts them as
                // skipped and never downloads them.
                if (fileName == null || expectedHash == null) {
                    continue;
                }

                File localFile = resolveLocalFile(groupName, fileName);
                // A missing file is pending regardless of its hash.
                if (!localFile.exists()) {
                    pendingFiles++;
                    continue;
                }

                try {
                    String localHash = LauncherUtil.calculateSHA256(localFile);
                    // Case-insensitive, so upper- and lower-case hex digests of the same content
                    // match.
                    if (!localHash.equalsIgnoreCase(expectedHash)) {
                        pendingFiles++;
                    }
                } catch (NoSuchAlgorithmException | IOException e) {
                    logCallback.accept("Não foi possível verificar " + localFile.getPath()
                            + "; o arquivo será considerado pendente: " + e.getMessage());
                    // Counted as pending because updateFiles also downloads a file whose hash
                    // cannot be computed.
                    pendingFiles++;
                }
            }
        }

        @SuppressWarnings("unchecked")
        List<Map<String, String>> filesToRemove = (List<Map<String, String>>) versionInfo.get("remover");
        // A removal counts only if its target exists now. resolveSafeRemovalFile throws for a
        // group outside UPDATE_GROUPS or a path leaving app, and that exception ends the whole
        // check.
        if (filesToRemove != null) {
            for (Map<String, String> fileInfo : filesToRemove) {
                String groupName = fileInfo.get("grupo");
                String fileName = fileInfo.get("nome");
                if (groupName == null || fileName == null
                        || !isUpdateGroupSupported(groupName, System.getProperty("os.name"))) {
                    continue;
                }
                if (resolveSafeRemovalFile(groupName, fileName).exists()) {
                    pendingFiles++;
                }
            }
        }

        @SuppressWarnings("unchecked")
        List<Map<String, String>> manifestJars = (List<Map<String, String>>) versionInfo.get("jars");
        // Adds JARs found in app/libs that the manifest does not list, leaving out those already
        // named under "remover" so they are not counted twice. This throws when the manifest has
        // no "jars" group.
        pendingFiles += countUnlistedJarsNotExplicitlyRemoved(manifestJars, filesToRemove);
        return pendingFiles;
    }
    
    /**
     * Obtém o arquivo de informações de versão do repositório principal
     * @param configManager Gerenciador de configuração
     * @return String com o conteúdo do arquivo JSON ou null em caso de falha
     */
    String fetchVersionJson(ConfigManager configManager) {
        String repositorioPrincipal = configManager.getProperty("main.repository");
        
        // With no main repository configured, the alternates are not tried either.
        if (repositorioPrincipal == null || repositorioPrincipal.isEmpty()) {
            logCallback.accept("Repositório principal não configurado!");
            return null;
        }
        
        try {
            String versionUrl = buildRepositoryUrl(repositorioPrincipal, VERSION_JSON_FILENAME);
            logCallback.accept("Buscando informações de versão em: " + versionUrl);
            // Alternates are consulted only after the main repository throws an IOException.
            return LauncherUtil.httpGet(versionUrl);
        } catch (IOException e) {
            logCallback.accept("Erro ao acessar repositório principal: " + e.getMessage());
            
            // Tentar repositórios alternativos
            String[] alternativeRepositoryProperties = {"other.repository1", "other.repository2"};
            // Log numbering starts at 1, so index 0 is reported as "alternative 1".
            for (int i = 0; i < alternativeRepositoryProperties.length; i++) {
                String altRepo = configManager.getProperty(alternativeRepositoryProperties[i]);
                if (altRepo != null && !altRepo.isEmpty()) {
                    try {
                        String versionUrl = buildRepositoryUrl(altRepo, VERSION_JSON_FILENAME);
                        logCallback.accept("Tentando repositório alternativo " + (i+1) + ": " + versionUrl);
                        return LauncherUtil.httpGet(versionUrl);
                    } catch (IOException ex) {
                        logCallback.accept("Erro ao acessar repositório alternativo " + (i+1) + ": " + ex.getMessage());
                    }
                }
            }
            
            // Reached when every configured alternate also failed or none is configured.
            return null;
        }
    }

    /** Retorna o último manifesto baixado com versão válida, ou null. */
    String getDownloadedVersionJson() {
        return downloadedVersionJson;
    }
    
    /**
     * Atualiza arquivos
     * @param versionInfo Informações de versão em formato Map
     * @param configManager Gerenciador de configuração
     * @return true se houver arquivos atualizados, false caso contrário
     * @throws IOException Se ocorrer um erro durante a atualização
     */
    private boolean updateFiles(Map<String, Object> versionInfo, ConfigManager configManager) throws IOException {
        // Verificar e atualizar arquivos
        int totalFiles = 0;
        
        // Contar o total de arquivos nos grupos suportados.
        for (String groupName : UPDATE_GROUPS) {
            // Counts every entry, including ones later skipped for a missing name or hash, because
            // each still advances progress.
            if (isUpdateGroupSupported(groupName, System.getProperty("os.name"))) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> groupFiles = (List<Map<String, String>>) versionInfo.get(groupName);
                if (groupFiles != null) {
                    totalFiles += groupFiles.size();
                }
            }
        }

        @SuppressWarnings("unchecked")
        List<Map<String, String>> filesToRemove = (List<Map<String, String>>) versionInfo.get("remover");
        // Counts every "remover" entry, including incomplete or unsupported ones, since the
        // summary adds the full size back later.
        int totalRemovals = filesToRemove != null ? filesToRemove.size() : 0;
        @SuppressWarnings("unchecked")
        List<Map<String, String>> manifestJars = (List<Map<String, String>>) versionInfo.get("jars");
        int totalUnlistedJars = countUnlistedJarsNotExplicitlyRemoved(manifestJars, filesToRemove);
        // Denominator for progress. Example: 8 files, 1 removal and 1 unlisted JAR give 10; after
        // 5 files progress is 0.1 + 0.9 × 0.5 = 0.55.
        int totalOperations = totalFiles + totalRemovals + totalUnlistedJars;
        
        if (totalOperations == 0) {
            logCallback.accept("Nenhum arquivo para atualizar ou remover.");
            return false;
        }
        
        logCallback.accept("Verificando " + totalFiles + " arquivos e " + totalRemovals + " remoções explícitas...");
        boolean anyUpdated = false;
        int processedFiles = 0;
        int updatedFiles = 0;
        int unchangedFiles = 0;
        int skippedFiles = 0;
        
        // Processar cada seção de arquivos que existe no JSON
        for (String groupName : UPDATE_GROUPS) {
            if (!isUpdateGroupSupported(groupName, System.getProperty("os.name"))) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Map<String, String>> files = (List<Map<String, String>>) versionInfo.get(groupName);
            
            if (files == null || files.isEmpty()) {
                continue;
            }
            
            logCallback.accept("Verificando grupo '" + groupName + "' com " + files.size() + " arquivos...");
            
            // Processar cada arquivo dentro da seção
            for (Map<String, String> fileInfo : files) {
                String fileName = fileInfo.get("nome");
                String fileHash = fileInfo.get("hash");
                String fileUrl = fileInfo.get("url");
                
                // An incomplete entry is skipped but still advances progress, so the bar keeps
                // moving.
                if (fileName == null || fileHash == null) {
                    logCallback.accept("Informações de arquivo incompletas, pulando...");
                    skippedFiles++;
                    processedFiles++;
                    progressCallback.accept(0.1 + (0.9 * (processedFiles / (double) totalOperations)));
                    continue;
                }
                
                // O repositório configurado tem prioridade sobre a URL do JSON
                String primaryRepository = getPrimaryFileRepository(configManager);
                // With main.repository set, the URL becomes <main>/jars/<fileName> and the entry's
                // "url" is ignored. The entry URL is used only when no main repository is
                // configured, and if neither is available the whole update stops.
                if (primaryRepository != null && !primaryRepository.isEmpty()) {
                    fileUrl = buildRepositoryUrl(primaryRepository, fileName);
                } else if (fileUrl == null || fileUrl.isEmpty()) {
                    throw new IOException("Repositório principal de arquivos não configurado");
                }
                
                // For a bare JAR name the answer depends on the disk: app/<name> if that file
                // exists, otherwise app/libs/<name>.
                File localFile = resolveLocalFile(groupName, fileName);
                
                // Starts true so that a missing file and a failed hash computation both lead to a
                // download.
                boolean needsUpdate = true;
                
                // Se o arquivo existir, verificar seu hash
                if (localFile.exists()) {
                    try {
                        String localHash = LauncherUtil.calculateSHA256(localFile);
                        
                        if (localHash.equalsIgnoreCase(fileHash)) {
                            logCallback.accept("Sem alteração [" + groupName + "]: " + fileName);
                            needsUpdate = false;
                            unchangedFiles++;
                        } else {
                            logCallback.accept("Arquivo modificado [" + groupName + "], atualizando: " + fileName);
                            // needsUpdate já é true por padrão
                        }
                    } catch (NoSuchAlgorithmException | IOException e) {
                        logCallback.accept("Erro ao verificar hash do arquivo: " + e.getMessage());
                        // Se houver erro ao verificar o hash, é melhor atualizar
                    }
                } else {
                    logCallback.accept("Arquivo novo [" + groupName + "], baixando: " + fileName);
                    // needsUpdate já é true por padrão
                }
                
                // Se o arquivo não existir ou for diferente, baixá-lo
                if (needsUpdate) {
                    // The containment check happens only before a download; names such as
                    // "../x.jar" fail here with an IOException. Unchanged files are not checked.
                    requireInsideAppDirectory(localFile, fileName);
                    try {
                        // Any failure is rethrown and ends the whole update. Files already
                        // replaced earlier in the loop stay replaced.
                        downloadFile(fileUrl, fileName, fileHash, localFile.getPath(), configManager);
                        anyUpdated = true;
                        updatedFiles++;
                        logCallback.accept("Atualizado [" + groupName + "]: " + fileName + " -> " + localFile.getPath());
                    } catch (IOException e) {
                        logCallback.accept("Erro ao baixar arquivo " + fileName + ": " + e.getMessage());
                        throw e;
                    }
                }
                
                // Atualizar progresso
                processedFiles++;
                // Same mapping as above: the last file of a run with no removals reaches exactly
                // 1.0.
                progressCallback.accept(0.1 + (0.9 * (processedFiles / (double) totalOperations)));
            }
        }

        // Remover os arquivos listados explicitamente em 'remover'.
        int removedFiles = removeObsoleteFiles(filesToRemove);
        // Adds the planned removal count, not the number actually deleted, so the summary reports
        // every planned operation. No progress is reported for removals; the caller sets 1.0 at
        // the end.
        processedFiles += totalRemovals;

        // Qualquer JAR em app/libs fora do manifesto é obsoleto.
        int removedUnlistedJars = removeJarsNotListedInManifest(manifestJars);
        // Same accounting for the unlisted-JAR sweep.
        processedFiles += totalUnlistedJars;
        removedFiles += removedUnlistedJars;

        // A deletion alone counts as an update, so the new version is saved even when no file was
        // downloaded.
        if (removedFiles > 0) {
            anyUpdated = true;
        }
        
        logCallback.accept("Resumo da atualização: " + processedFiles + " operações, "
                + updatedFiles + " atualizados, " + removedFiles + " removidos, "
                + unchangedFiles + " sem alteração, " + skippedFiles + " ignorados.");
        return anyUpdated;
    }

    /** Remove apenas os arquivos explicitamente autorizados pelo manifesto de remoção. */
    private int removeObsoleteFiles(List<Map<String, String>> filesToRemove) throws IOException {
        // Null and empty lists are both a no-op.
        if (filesToRemove == null || filesToRemove.isEmpty()) {
            return 0;
        }

        int removedFiles = 0;
        for (Map<String, String> fileInfo : filesToRemove) {
            String groupName = fileInfo.get("grupo");
            String fileName = fileInfo.get("nome");

            // Incomplete entries are logged and skipped, while entries in unsupported groups are
            // skipped silently.
            if (groupName == null || fileName == null) {
                logCallback.accept("Entrada de remoção incompleta, ignorando.");
                continue;
            }
            if (!isUpdateGroupSupported(groupName, System.getProperty("os.name"))) {
                continue;
            }

            File localFile = resolveSafeRemovalFile(groupName, fileName);
            // A directory target aborts the update with an exception instead of being deleted.
            if (localFile.isDirectory()) {
                throw new IOException("A remoção de diretórios não é permitida: "
                        + localFile.getPath());
            }
            // deleteIfExists returns false for an absent file, which is only logged.
            if (Files.deleteIfExists(localFile.toPath())) {
                removedFiles++;
                logCallback.accept("Arquivo obsoleto removido [" + groupName + "]: "
                        + localFile.getPath());
            } else {
                logCallback.accept("Arquivo obsoleto já não existe [" + groupName + "]: "
                        + localFile.getPath());
            }
        }
        return removedFiles;
    }

    /** Remove da árvore `app/libs` qualquer JAR que não esteja listado no manifesto. */
    int removeJarsNotListedInManifest(List<Map<String, String>> manifestJars) throws IOException {
        // Takes a fresh listing of app/libs, so a JAR already deleted through "remover" is no
        // longer seen here.
        List<File> unlistedJars = findJarsNotListedInManifest(manifestJars);
        int removedFiles = 0;
        for (File jar : unlistedJars) {
            if (Files.deleteIfExists(jar.toPath())) {
                removedFiles++;
                logCallback.accept("JAR não listado no manifesto removido: " + jar.getPath());
            }
        }
        return removedFiles;
    }

    /**
     * Mirrors the order in updateFiles: explicit removals run before the sweep, so an unlisted JAR
     * also named in "remover" is deleted only once. Both sides are canonical Files, so equal paths
     * match.
     */
    private int countUnlistedJarsNotExplicitlyRemoved(List<Map<String, String>> manifestJars,
                                                      List<Map<String, String>> filesToRemove)
            throws IOException {
        List<File> unlistedJars = findJarsNotListedInManifest(manifestJars);
        if (filesToRemove == null || filesToRemove.isEmpty()) {
            return unlistedJars.size();
        }

        Set<File> explicitlyRemovedFiles = new HashSet<>();
        for (Map<String, String> fileInfo : filesToRemove) {
            String groupName = fileInfo.get("grupo");
            String fileName = fileInfo.get("nome");
            // Entries are resolved here without the OS group check, and an invalid group or an
            // outside path throws, as it does during removal.
            if (groupName != null && fileName != null) {
                explicitlyRemovedFiles.add(resolveSafeRemovalFile(groupName, fileName)
                        .getCanonicalFile());
            }
        }

        unlistedJars.removeIf(explicitlyRemovedFiles::contains);
        return unlistedJars.size();
    }

    private List<File> findJarsNotListedInManifest(List<Map<String, String>> manifestJars)
            throws IOException {
        // Every manifest needs a "jars" list, even an empty one, or the count and the update both
        // fail.
        if (manifestJars == null) {
            throw new IOException("Manifesto sem o grupo obrigatório 'jars'.");
        }

        Set<String> listedJarNames = new HashSet<>();
        // Canonical form, so the parent comparison below matches regardless of symlinks or ".."
        // segments.
        File libsDirectory = new File(appDirectory, "libs").getCanonicalFile();
        for (Map<String, String> fileInfo : manifestJars) {
            String fileName = fileInfo.get("nome");
            if (fileName == null) {
                continue;
            }
            // Only manifest JARs whose resolved location lies directly in app/libs protect a file.
            // "libs/a.jar" does, "a.jar" does when app/a.jar is absent, and the main JAR never
            // does.
            File manifestFile = resolveLocalFile("jars", fileName).getCanonicalFile();
            File parent = manifestFile.getParentFile();
            if (parent != null && parent.equals(libsDirectory)) {
                // Names are lower-cased, so matching is case-insensitive: a listed "Foo.JAR" keeps
                // an installed "foo.jar".
                listedJarNames.add(manifestFile.getName().toLowerCase(Locale.ROOT));
            }
        }

        List<File> unlistedJars = new ArrayList<>();
        // Only regular files directly in app/libs with a ".jar" suffix in any case are considered;
        // subfolders are not scanned.
        File[] installedJars = libsDirectory.listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar"));
        // listFiles returns null when app/libs is missing or is not a directory, which means there
        // is nothing to remove.
        if (installedJars == null) {
            return unlistedJars;
        }

        for (File installedJar : installedJars) {
            if (!listedJarNames.contains(installedJar.getName().toLowerCase(Locale.ROOT))) {
                unlistedJars.add(installedJar);
            }
        }
        return unlistedJars;
    }
    
    /**
     * Baixa um arquivo do repositório e verifica seu hash
     * @param fileUrl URL do arquivo
     * @param fileName Nome do arquivo
     * @param expectedHash Hash SHA-256 esperado
     * @param destinationPath Caminho local para salvar o arquivo
     * @param configManager Gerenciador de configuração
     * @throws IOException Se ocorrer um erro durante o download
     */
    private void downloadFile(String fileUrl, String fileName, String expectedHash, 
                             String destinationPath, ConfigManager configManager) throws IOException {
        // Tentar download da URL principal
        try {
            logCallback.accept("Baixando de: " + fileUrl);
            // The expected hash is passed along to LauncherUtil.downloadFile, which writes to the
            // destination path.
            LauncherUtil.downloadFile(fileUrl, destinationPath, expectedHash);
            logCallback.accept("Download concluído: " + destinationPath);
            return;
        } catch (LauncherUtil.LocalFileException e) {
            logCallback.accept("Erro local ao atualizar arquivo: " + e.getMessage());
            throw e;
        } catch (IOException e) {
            logCallback.accept("Erro no download principal [" + e.getClass().getSimpleName() + "]: "
                    + e.getMessage());
            // Tentar repositórios alternativos
            boolean downloaded = false;
            // Alternates are other.repository1 and other.repository2 with "/jars" appended. Unset
            // or empty entries are skipped by the loop.
            String[] alternativeRepositories = getAlternativeFileRepositories(configManager);
            
            for (int i = 0; i < alternativeRepositories.length; i++) {
                String altRepo = alternativeRepositories[i];
                if (altRepo != null && !altRepo.isEmpty()) {
                    try {
                        // Built from fileName alone, not the manifest URL, so "plugins/a.jar"
                        // becomes <alt>/jars/plugins/a.jar.
                        String altUrl = buildRepositoryUrl(altRepo, fileName);
                        logCallback.accept("Tentando repositório alternativo " + (i+1) + ": " + altUrl);
                        LauncherUtil.downloadFile(altUrl, destinationPath, expectedHash);
                        logCallback.accept("Download concluído via repositório alternativo " + (i+1));
                        downloaded = true;
                        break;
                    } catch (LauncherUtil.LocalFileException ex) {
                        logCallback.accept("Erro local ao atualizar arquivo: " + ex.getMessage());
                        throw ex;
                    } catch (IOException ex) {
                        logCallback.accept("Erro no repositório alternativo " + (i+1)
                                + " [" + ex.getClass().getSimpleName() + "]: " + ex.getMessage());
                        // Continuar tentando outros repositórios
                    }
                }
            }
            
            // Also reached when no alternate is configured. Alternates are tried even when the
            // first URL came from the manifest entry.
            if (!downloaded) {
                throw new IOException("Falha ao baixar arquivo de todos os repositórios");
            }
        }
    }
    
    /**
     * Obtém lista de URLs de repositórios alternativos para arquivos
     * @param configManager Gerenciador de configuração
     * @return Array com URLs dos repositórios alternativos
     */
    private String[] getAlternativeFileRepositories(ConfigManager configManager) {
        // Keeps two slots, with null for an unset property, so index i maps to alternate i+1 in
        // the log.
        return new String[] {
            buildJarsRepositoryUrl(configManager.getProperty("other.repository1")),
            buildJarsRepositoryUrl(configManager.getProperty("other.repository2"))
        };
    }

    private String getPrimaryFileRepository(ConfigManager configManager) {
        // Example: " R/ " is trimmed to "R/" and becomes "R/jars"; a null or blank property is
        // returned unchanged.
        return buildJarsRepositoryUrl(configManager.getProperty("main.repository"));
    }

    /**
     * Converte o nome relativo do manifesto para o local atual de execução.
     * JARs avulsos ficam em `app/libs`, exceto o JAR principal e cópias já existentes na raiz de app;
     * componentes em subpastas preservam sua hierarquia.
     */
    File resolveLocalFile(String groupName, String fileName) {
        // Both slash styles become the platform separator, so "plugins/a.jar" lands in
        // app/plugins/a.jar on any OS.
        String normalizedFileName = fileName.replace("/", File.separator)
                .replace("\\", File.separator);
        if ("jars".equals(groupName) && !normalizedFileName.contains(File.separator)) {
            File rootJar = new File(appDirectory, normalizedFileName);
            // The main JAR always stays at the app root. Any other bare JAR goes to app/libs
            // unless a copy already exists at the root, so a later call can answer differently
            // once the root file appears.
            if (!MAIN_APPLICATION_JAR.equalsIgnoreCase(normalizedFileName) && !rootJar.exists()) {
                return new File(new File(appDirectory, "libs"), normalizedFileName);
            }
            return rootJar;
        }
        // Other groups, and names with subfolders, resolve relative to app with their hierarchy
        // kept.
        return new File(appDirectory, normalizedFileName);
    }

    private File resolveSafeRemovalFile(String groupName, String fileName) throws IOException {
        // Group names must match an entry of UPDATE_GROUPS exactly, case included.
        boolean knownGroup = false;
        for (String updateGroup : UPDATE_GROUPS) {
            if (updateGroup.equals(groupName)) {
                knownGroup = true;
                break;
            }
        }
        if (!knownGroup) {
            throw new IOException("Grupo inválido na lista de remoção: " + groupName);
        }

        // Canonical paths resolve ".." and symlinks first. Appending the separator stops a sibling
        // such as "app2" from passing and rejects app itself, for example a name of ".".
        File appRoot = appDirectory.getCanonicalFile();
        File candidate = resolveLocalFile(groupName, fileName).getCanonicalFile();
        String appRootPrefix = appRoot.getPath() + File.separator;
        if (!candidate.getPath().startsWith(appRootPrefix)) {
            throw new IOException("Caminho de remoção fora do diretório app: " + fileName);
        }
        return candidate;
    }

    /** Garante que o destino de um arquivo do manifesto permaneça dentro do diretório app. */
    private void requireInsideAppDirectory(File localFile, String fileName) throws IOException {
        // Same prefix rule as for removals, applied to the canonical form of the download target.
        String appRootPrefix = appDirectory.getCanonicalPath() + File.separator;
        if (!localFile.getCanonicalPath().startsWith(appRootPrefix)) {
            throw new IOException("Caminho de atualização fora do diretório app: " + fileName);
        }
    }

    /** O manifesto compartilhado pode conter binários nativos específicos do Windows. */
    static boolean isUpdateGroupSupported(String groupName, String osName) {
        // Groups other than "dlls" are always true. "dlls" is true only when osName starts with
        // "Windows", and a null osName rejects it.
        return !"dlls".equals(groupName) || (osName != null && osName.startsWith("Windows"));
    }

    /** Monta uma URL de repositório sem duplicar a barra separadora. */
    private String buildRepositoryUrl(String repositoryUrl, String fileName) {
        // Example: "R/" with "a.jar" and "R" with "a.jar" both give "R/a.jar".
        if (repositoryUrl.endsWith("/")) {
            return repositoryUrl + fileName;
        }
        return repositoryUrl + "/" + fileName;
    }

    /** A configuração da raiz do repositório sempre aponta para seu diretório fixo `jars/`. */
    private String buildJarsRepositoryUrl(String repositoryUrl) {
        // Null or blank values are returned unchanged, so callers still see them as unconfigured.
        if (repositoryUrl == null || repositoryUrl.trim().isEmpty()) {
            return repositoryUrl;
        }
        return buildRepositoryUrl(repositoryUrl.trim(), "jars");
    }
}
