package net.brilara.uptrust.config.infrastructure.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.brilara.uptrust.config.shared.exception.FileOperationException;
import net.brilara.uptrust.config.shared.service.ConfigPathService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads and writes the configuration files and keeps uploaded key files in the managed upload
 * directory {@code <working dir>/keystores/uploads}. Stored uploads are named
 * {@code <name>_<13-digit millis>.<ext>}, so the original name can be recovered.
 */
@Service
public class FileStorageService {

    private static final Logger logger = LoggerFactory.getLogger(FileStorageService.class);
    private static final String UPLOAD_SUBDIR = "keystores/uploads";

    private final ConfigPathService configPathService;

    public FileStorageService(ConfigPathService configPathService) {
        this.configPathService = configPathService;
    }

    /**
     * Throws NoSuchFileException when the file is missing; the startup import depends on it.
     */
    public byte[] readConfigFile(String name, String dir) throws IOException {
        return Files.readAllBytes(Paths.get(dir, name));
    }

    public void saveConfigFile(byte[] content, String name, String dir) throws IOException {
        Path directory = Paths.get(dir);
        Files.createDirectories(directory);
        Files.write(directory.resolve(name), content);
        logger.debug("Saved configuration file {}", directory.resolve(name));
    }

    /**
     * Stores an upload and returns its absolute path, which the key source factories of this
     * application and of the gateway open alike.
     */
    public String storeUploadedFile(MultipartFile file) {
        String original = file.getOriginalFilename();
        // Only the last path segment of the client's name is kept, with unsafe characters replaced.
        String name = original == null || original.isBlank() ? "upload"
                : Paths.get(original.replace('\\', '/')).getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        try {
            Path uploadDir = getUploadDir();
            Files.createDirectories(uploadDir);
            Path target = uploadDir.resolve(base + "_" + System.currentTimeMillis() + ext);
            try (InputStream in = file.getInputStream()) {
                Files.copy(in, target);
            }
            logger.info("Stored uploaded file {}", target);
            return target.toString();
        } catch (IOException e) {
            throw new FileOperationException("Cannot store uploaded file " + name, e);
        }
    }

    /**
     * Deletes a file of the managed upload directory.
     */
    public void deleteUploadedFile(String filePath) {
        try {
            Files.deleteIfExists(Paths.get(normalizeFileReference(filePath)));
        } catch (IOException e) {
            throw new FileOperationException("Cannot delete uploaded file " + filePath, e);
        }
    }

    public boolean isManagedUploadFile(String filePath) {
        try {
            Path path = Paths.get(normalizeFileReference(filePath));
            return path.startsWith(getUploadDir()) && !path.equals(getUploadDir());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Absolute, normalized form of a file reference; relative ones resolve against the working
     * directory. Throws a RuntimeException for a blank or invalid path.
     */
    public String normalizeFileReference(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            throw new IllegalArgumentException("Empty file reference");
        }
        Path path = Paths.get(filePath.trim());
        return (path.isAbsolute() ? path : configPathService.getWorkingDir().resolve(path)).normalize().toString();
    }

    private Path getUploadDir() {
        return configPathService.getWorkingDir().resolve(UPLOAD_SUBDIR).normalize();
    }
}
