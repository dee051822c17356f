package fr.evratro.launcher.utils.news;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import fr.evratro.launcher.utils.CryptageUrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SSHCommandExecutor {

    private Session session;
    private ChannelSftp channelSftp;

    /**
     * Connect to the SSH server.
     */
    public void connect() {
        // Credentials and endpoint come from CryptageUrl. A port that is not numeric makes
        // parseInt throw NumberFormatException, which the JSchException catch below does not
        // handle.
        final String SFTPHOST = CryptageUrl.getHost();
        final String SFTPPORT = CryptageUrl.getPort();
        final String SFTPUSER = CryptageUrl.getUser();
        final String SFTPPASS = CryptageUrl.getPassWord();

        try {
            JSch jsch = new JSch();
            // Verify the server host key against the user's known hosts
            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            // Without a known_hosts file no host keys are loaded. Because StrictHostKeyChecking is
            // "yes", session.connect then rejects the server.
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }
            session = jsch.getSession(SFTPUSER, SFTPHOST, Integer.parseInt(SFTPPORT));
            session.setPassword(SFTPPASS);

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);

            System.out.println("Connecting to the SSH server...");
            session.connect();
            System.out.println("Connected to the server.");

            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();
            System.out.println("SFTP channel opened.");
        } catch (JSchException ex) {
            System.err.println("An error occurred during SSH connection:");
            ex.printStackTrace();
        }
    }

    /**
     * Upload a JSON string as a JSON file.
     *
     * @param json The JSON content as a string.
     * @param remoteDir The remote directory to save the file.
     * @param fileName The name of the file to save.
     */
    public void uploadJsonFile(String json, String remoteDir, String fileName) {
        validateInputs(json, remoteDir, fileName);

        try {
            // IllegalStateException and the IllegalArgumentException from validateInputs are not
            // caught here and reach the caller, as does a failed upload.
            ensureConnected();
            // This also changes the SFTP working directory to remoteDir.
            createRemoteDirectoryIfNotExist(remoteDir);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            String remoteFilePath = remoteDir + "/" + fileName;
            System.out.println("Uploading JSON file to: " + remoteFilePath);
            channelSftp.put(inputStream, remoteFilePath);
            System.out.println("File uploaded successfully.");
        } catch (SftpException e) {
            System.err.println("An error occurred during file upload:");
            e.printStackTrace();
            throw new IllegalStateException("JSON upload failed: " + e.getMessage(), e);
        }
    }

    /**
     * Upload an image file.
     *
     * @param localImagePath The local path to the image file.
     * @param remoteDir The remote directory to save the file.
     */
    public void uploadImage(String localImagePath, String remoteDir) {
        validateInputs(localImagePath, remoteDir);

        try {
            ensureConnected();
            createRemoteDirectoryIfNotExist(remoteDir);

            File imageFile = new File(localImagePath);
            if (!imageFile.exists()) {
                throw new IllegalArgumentException("The image file does not exist: " + localImagePath);
            }

            // Only the local file name is kept, so the image lands directly in remoteDir.
            try (InputStream inputStream = new FileInputStream(imageFile)) {
                String remoteFilePath = remoteDir + "/" + imageFile.getName();
                System.out.println("Uploading image to: " + remoteFilePath);
                channelSftp.put(inputStream, remoteFilePath);
                System.out.println("Image uploaded successfully.");
            }
        } catch (SftpException | IllegalArgumentException e) {
            System.err.println("An error occurred during image upload:");
            e.printStackTrace();
            throw new IllegalStateException("Image upload failed: " + e.getMessage(), e);
        } catch (Exception e) {
            System.err.println("An unexpected error occurred:");
            e.printStackTrace();
            throw new IllegalStateException("Image upload failed: " + e.getMessage(), e);
        }
    }

    /**
     * Upload all files from a local directory to a remote directory.
     *
     * @param localDirPath The local directory path.
     * @param remoteDir The remote directory path.
     */
    public void uploadDirectory(String localDirPath, String remoteDir) {
        validateInputs(localDirPath, remoteDir);

        try {
            ensureConnected();
            createRemoteDirectoryIfNotExist(remoteDir);

            File localDir = new File(localDirPath);
            if (!localDir.isDirectory()) {
                throw new IllegalArgumentException("The specified path is not a directory: " + localDirPath);
            }

            // listFiles returns null if the directory cannot be read. The resulting
            // NullPointerException is caught below and reported to the caller.
            for (File file : localDir.listFiles()) {
                if (file.isFile()) {
                    uploadFile(file.getAbsolutePath(), remoteDir);
                } else if (file.isDirectory()) {
                    // Recursively upload subdirectories
                    uploadDirectory(file.getAbsolutePath(), remoteDir + "/" + file.getName());
                }
            }
        } catch (Exception e) {
            System.err.println("An error occurred during directory upload:");
            e.printStackTrace();
            throw new IllegalStateException("Directory upload failed: " + e.getMessage(), e);
        }
    }

    /**
     * Create a remote directory if it does not exist.
     *
     * @param remoteDir The remote directory path.
     * @throws SftpException If directory creation fails.
     */
    private void createRemoteDirectoryIfNotExist(String remoteDir) throws SftpException {
        // A failed cd is taken to mean the directory is missing. mkdir creates only the last path
        // segment, so a missing parent makes it throw SftpException to the caller.
        try {
            channelSftp.cd(remoteDir);
        } catch (SftpException e) {
            System.out.println("Remote directory does not exist. Creating: " + remoteDir);
            channelSftp.mkdir(remoteDir);
            channelSftp.cd(remoteDir);
        }
    }

    /**
     * Upload a single file to the remote directory.
     *
     * @param localFilePath The local file path.
     * @param remoteDir The remote directory path.
     */
    void uploadFile(String localFilePath, String remoteDir) throws SftpException {
        File file = new File(localFilePath);
        if (!file.exists()) {
            throw new IllegalArgumentException("The file does not exist: " + localFilePath);
        }

        try (InputStream inputStream = new FileInputStream(file)) {
            String remoteFilePath = remoteDir + "/" + file.getName();
            System.out.println("Uploading file to: " + remoteFilePath);
            channelSftp.put(inputStream, remoteFilePath);
            System.out.println("File uploaded successfully: " + file.getName());
        } catch (Exception e) {
            System.err.println("An error occurred during file upload:");
            e.printStackTrace();
            throw new IllegalStateException("File upload failed: " + e.getMessage(), e);
        }
    }

    /**
     * Execute a shell command on the SSH server.
     *
     * @param command The shell command to execute.
     */
    public void executeCommand(String command) {
        if (command == null || command.isEmpty()) {
            throw new IllegalArgumentException("Command cannot be null or empty.");
        }

        ChannelExec channelExec = null;
        try {
            ensureConnected();

            channelExec = (ChannelExec) session.openChannel("exec");
            channelExec.setCommand(command);

            // The stream is taken before connect so that no early output is lost.
            InputStream in = channelExec.getInputStream();
            channelExec.connect();

            System.out.println("Executing command: " + command);

            // Read the command output
            byte[] buffer = new byte[1024];
            // Polls once per second. After the channel closes, remaining buffered output is
            // drained before the exit status is printed.
            while (true) {
                while (in.available() > 0) {
                    int bytesRead = in.read(buffer, 0, buffer.length);
                    if (bytesRead < 0) break;
                    // Decodes with the platform default charset. A multi-byte character split
                    // across two reads may print garbled.
                    System.out.print(new String(buffer, 0, bytesRead));
                }
                if (channelExec.isClosed()) {
                    if (in.available() > 0) continue;
                    System.out.println("Exit status: " + channelExec.getExitStatus());
                    break;
                }
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.err.println("An error occurred during command execution:");
            e.printStackTrace();
        } finally {
            if (channelExec != null) {
                channelExec.disconnect();
            }
        }
    }

    /**
     * Disconnect from the SSH server.
     */
    public void disconnect() {
        // The SFTP channel is closed before the session that carries it.
        if (channelSftp != null) {
            System.out.println("Disconnecting SFTP channel...");
            channelSftp.disconnect();
        }
        if (session != null) {
            System.out.println("Disconnecting session...");
            session.disconnect();
        }
        System.out.println("SSH session closed.");
    }

    /**
     * Ensure the session and channel are open.
     */
    private void ensureConnected() {
        // Used by every upload method except uploadFile.
        if (session == null || !session.isConnected()) {
            throw new IllegalStateException("Not connected to SSH server.");
        }
        if (channelSftp == null || !channelSftp.isConnected()) {
            throw new IllegalStateException("SFTP channel is not opened.");
        }
    }

    /**
     * Validate inputs for null or empty values.
     *
     * @param inputs Inputs to validate.
     */
    private void validateInputs(String... inputs) {
        // Every argument must be non-null and non-empty. The first failing one throws
        // IllegalArgumentException.
        for (String input : inputs) {
            if (input == null || input.isEmpty()) {
                throw new IllegalArgumentException("Input cannot be null or empty.");
            }
        }
    }
}
