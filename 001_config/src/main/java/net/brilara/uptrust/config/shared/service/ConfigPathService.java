package net.brilara.uptrust.config.shared.service;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConfigPathService {
    
    private static final Logger logger = LoggerFactory.getLogger(ConfigPathService.class);
    private static final String CONFIG_SUBDIR = "conf";
    private static final String PRIVATE_SUBDIR = "private";
    
    private final String workingDirRaw;
    private Path resolvedConfigPath;
    private Path resolvedWorkingDir;
    
    /**
     * The empty default turns an unset property into "", which init treats the same as null.
     */
    public ConfigPathService(@Value("${uptrust.working.dir:}") String workingDir) {
        this.workingDirRaw = workingDir;
    }
    
    /**
     * All getters return null until this has run.
     */
    @PostConstruct
    void init() {
        // Resolve working directory relative to the process working directory
        if (workingDirRaw != null && !workingDirRaw.isEmpty()) {
            // A relative value is resolved against the process working directory, e.g. "data"
            // started from /opt gives /opt/data and config /opt/data/conf.
            this.resolvedWorkingDir = Paths.get(workingDirRaw).toAbsolutePath();
        } else {
            // Fall back to current working directory
            this.resolvedWorkingDir = Paths.get("").toAbsolutePath();
        }
        
        // Config path is always workingDir/conf
        this.resolvedConfigPath = resolvedWorkingDir.resolve(CONFIG_SUBDIR);
        
        logger.info("Resolved working directory: {}", resolvedWorkingDir);
        logger.info("Resolved config path: {}", resolvedConfigPath);
    }
    
    public Path getConfigPath() {
        return resolvedConfigPath;
    }
    
    public Path getWorkingDir() {
        return resolvedWorkingDir;
    }
    
    public String getConfigPathString() {
        return resolvedConfigPath.toString();
    }
    
    /**
     * Gets the private directory path within the resolved config path.
     * 
     * @return The path to the private directory
     */
    public Path getPrivatePath() {
        // Derived on each call, e.g. /opt/data/conf/private.
        return resolvedConfigPath.resolve(PRIVATE_SUBDIR);
    }
}
