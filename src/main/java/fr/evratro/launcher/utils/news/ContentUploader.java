package fr.evratro.launcher.utils.news;

public class ContentUploader {

    private final SSHCommandExecutor sshExecutor;

    public ContentUploader() {
        this.sshExecutor = new SSHCommandExecutor();
    }

    /**
     * Order matters: the JSON upload runs first and is the only step here that creates remoteDir,
     * so the later zip upload through uploadFile, which creates no directory, relies on it. Errors
     * from any step, including a failed connect, are printed, not rethrown, and stop the remaining
     * uploads. Returns whether everything was sent.
     */
    public boolean uploadContent(String title, String description, String imagePath, String folderPath, String zipFilePath, String remoteDir) {
        try {
            // Connexion au serveur
            sshExecutor.connect();

            // Création du contenu JSON
            String jsonContent = createJsonContent(title, description);

            // Upload du fichier JSON
            sshExecutor.uploadJsonFile(jsonContent, remoteDir, "description.json");

            // Upload du fichier image
            if (imagePath != null && !imagePath.isEmpty()) {
                sshExecutor.uploadImage(imagePath, remoteDir);
            }

            // Upload du dossier ou du zip
            if (zipFilePath != null && !zipFilePath.isEmpty()) {
                sshExecutor.uploadFile(zipFilePath, remoteDir);
            } else if (folderPath != null && !folderPath.isEmpty()) {
                sshExecutor.uploadDirectory(folderPath, remoteDir);
            }

            System.out.println("Tout le contenu a été uploadé avec succès !");
            return true;
        } catch (Exception e) {
            System.err.println("Une erreur s'est produite lors de l'upload du contenu :");
            e.printStackTrace();
            return false;
        } finally {
            // Runs even when connect failed. disconnect skips any field that is still null.
            sshExecutor.disconnect();
        }
    }

    private String createJsonContent(String title, String description) {
        return "{\n" +
                "\"title\": \"" + escapeJson(title) + "\",\n" +
                "\"description\": \"" + escapeJson(description) + "\"\n" +
                "}";
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. For example, a"b becomes a\"b. Other control characters such as \r or \t pass
     * through unescaped. A null value throws NullPointerException.
     */
    private String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
