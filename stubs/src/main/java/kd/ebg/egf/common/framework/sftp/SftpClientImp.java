package kd.ebg.egf.common.framework.sftp;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the platform's SFTP client: works on a local folder instead of a server. The folder
 * is the system property "sftp.root" (default: the folder "sftp" in java.io.tmpdir); a remote path
 * is taken below it, an absolute one ("/upload") from the folder itself, a relative one from the
 * current directory, whatever the host, port and login, which are only named in messages.
 */
public class SftpClientImp {
    private final String host;
    private final int port;
    private final String userName;
    private Path root;
    private Path current;

    /**
     * The password and timeout are ignored in this stub, and no login or network connection takes
     * place, whereas the platform's SFTP client uses them to connect to the server.
     */
    public SftpClientImp(String host, int port, String userName, String password, int timeout) {
        this.host = host;
        this.port = port;
        this.userName = userName;
    }

    /** Connects: makes the folder where missing and starts at its top. */
    public void open() throws IOException {
        root = localFolder();
        Files.createDirectories(root);
        current = root;
    }

    /** The local folder that stands for the server: "sftp.root", or "sftp" in java.io.tmpdir. */
    public static Path localFolder() {
        return Path.of(System.getProperty("sftp.root", System.getProperty("java.io.tmpdir") + "/sftp")).toAbsolutePath().normalize();
    }

    /** Changes to an existing directory. */
    public void cd(String path) throws IOException {
        Path dir = resolve(path);
        if (!Files.isDirectory(dir)) {
            throw new FileNotFoundException("no directory " + path + " on " + this);
        }
        current = dir;
    }

    /** Makes the directory, with its missing parents, unless it exists. */
    public void mkdirIfDirNotExist(String path) throws IOException {
        Files.createDirectories(resolve(path));
    }

    /** Stores the stream's bytes as that file, replacing one of the same name. */
    public void put(String fileName, InputStream in) throws IOException {
        Path file = resolve(fileName);
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The content of that file. */
    public InputStream get(String fileName) throws IOException {
        Path file = resolve(fileName);
        if (!Files.isRegularFile(file)) {
            throw new FileNotFoundException("no file " + fileName + " on " + this);
        }
        return new ByteArrayInputStream(Files.readAllBytes(file));
    }

    public void close() {
        current = null;
    }

    private Path resolve(String path) throws IOException {
        if (current == null) {
            throw new IOException("SFTP client to " + this + " is not open");
        }
        Path resolved = (path.startsWith("/") ? root.resolve(path.substring(1)) : current.resolve(path)).normalize();
        if (!resolved.startsWith(root)) {
            throw new IOException("path " + path + " leaves the SFTP folder");
        }
        return resolved;
    }

    @Override
    public String toString() {
        return userName + "@" + host + ":" + port;
    }
}
