/*
 * Manages a single admin credential stored as one line in the pwd file under the private
 * configuration path, and guards login and password changes with a per-IP token bucket.
 * initializeCredentials creates the file once; authenticate and changePassword consume a
 * rate-limit token first, then load and parse the file on every call and verify the password with
 * bcrypt. A volatile flag caches whether the file exists and is non-empty, and a ReentrantLock
 * serializes initialization, reset and the disk check so the flag and the file stay in step.
 * Usernames are trimmed and lower-cased both when written and when read.
 */
package net.brilara.uptrust.config.features.auth.service;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.brilara.uptrust.config.features.auth.model.AuthResult;
import net.brilara.uptrust.config.shared.service.ConfigPathService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.stereotype.Service;

/**
 * Authentication service using the private-dir/pwd file with bcrypt hashing.
 * Implements IP-based rate limiting with bucket4j.
 */
@Service
public class AuthService {

    private static final Logger logger = LoggerFactory.getLogger(AuthService.class);
    private static final String PASSWORD_FILE_NAME = "pwd";
    public static final String DEFAULT_USERNAME = "admin";
    private static final String HASH_ALGORITHM = "bcrypt";
    private static final int MAXIMUM_USERNAME_LENGTH = 255;

    /**
     * One bucket per client IP, created on first use and kept until reset; ConcurrentHashMap
     * rejects null keys, so a null clientIP throws NullPointerException here when rate limiting is
     * on.
     */
    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();
    private final ConfigPathService configPathService;
    private final ReentrantLock initializationLock = new ReentrantLock();
    /**
     * Once true, it lets isPasswordInitialized return without locking or touching the disk;
     * resetPasswordState sets it back to false.
     */
    private volatile boolean passwordInitialized;

    @Value("${uptrust.auth.rate-limit.enabled:true}")
    private boolean rateLimitEnabled;

    @Value("${uptrust.auth.rate-limit.capacity:5}")
    private int rateLimitCapacity;

    @Value("${uptrust.auth.rate-limit.refill-duration-minutes:1}")
    private int rateLimitRefillDurationMinutes;

    public AuthService(ConfigPathService configPathService) {
        this.configPathService = configPathService;
    }

    private Path getPasswordFilePath() {
        return configPathService.getPrivatePath().resolve(PASSWORD_FILE_NAME);
    }

    /**
     * Returns whether the admin password has been initialized.
     */
    public boolean isPasswordInitialized() {
        // Fast path: a true value is not rechecked, so no lock is taken.
        if (passwordInitialized) {
            return true;
        }

        // The file counts as initialized only if it exists and is non-empty, so an empty file
        // leaves the instance uninitialized; the lock keeps this check from interleaving with
        // initialization or reset.
        initializationLock.lock();
        try {
            Path path = getPasswordFilePath();
            boolean initialized = Files.exists(path) && Files.size(path) > 0;
            passwordInitialized = initialized;
            return initialized;
        } catch (IOException e) {
            logger.error("Failed to inspect password file", e);
            return false;
        } finally {
            initializationLock.unlock();
        }
    }

    /**
     * Creates the password file with the given username and hashed password.
     */
    public AuthResult initializeCredentials(String username, String newPassword) throws IOException {
        // The lock is held for the whole check-and-create sequence; the nested
        // isPasswordInitialized call acquires it again, which ReentrantLock allows for the same
        // thread.
        initializationLock.lock();

        try {
            if (isPasswordInitialized()) {
                logger.warn("Rejected attempt to initialize an already initialized password");
                return AuthResult.alreadyInitialized();
            }

            String normalizedUsername;
            try {
                // Example: "  Admin " becomes "admin"; null, blank, over-length, colon-containing
                // or control-character names are rejected before anything touches the disk.
                normalizedUsername = normalizeUsername(username);
            } catch (IllegalArgumentException e) {
                logger.warn("Rejected invalid initial username");
                return AuthResult.invalidUsername();
            }

            ensurePrivateDirectoryExists();
            // gensalt produces a fresh random salt for each call, so hashing the same password
            // twice gives different strings.
            String hash = BCrypt.hashpw(newPassword, BCrypt.gensalt());
            try {
                writePasswordFile(new Credential(normalizedUsername, hash), true);
            } catch (FileAlreadyExistsException e) {
                logger.warn("Lost the race to initialize the password file");
                passwordInitialized = true;
                return AuthResult.alreadyInitialized();
            }
            passwordInitialized = true;
            logger.info("Initial administrator credentials set for user: {}", normalizedUsername);
            return AuthResult.success("Password initialized");
        } finally {
            initializationLock.unlock();
        }
    }

    public void resetPasswordState() throws IOException {
        initializationLock.lock();

        try {
            // Deleting the file and clearing the flag under the lock makes the next
            // isPasswordInitialized call read the disk and report false.
            Files.deleteIfExists(getPasswordFilePath());
            passwordInitialized = false;
            logger.warn("Admin password state reset - instance is uninitialized");
        } finally {
            initializationLock.unlock();
        }
    }

    /**
     * Authenticates a user against the stored credentials.
     * Uses bcrypt to verify the password.
     *
     * @param username the username to authenticate
     * @param password the password to verify
     * @param clientIP the client IP for rate limiting
     * @return an AuthResult indicating success or failure
     */
    public AuthResult authenticate(String username, String password, String clientIP) throws IOException {
        // A token is consumed on every attempt, successful or not, and before any other check, so
        // attempts against an uninitialized instance also count toward the limit.
        if (rateLimitEnabled && !getBucket(clientIP).tryConsume(1)) {
            logger.warn("Rate limit exceeded for IP: {}", clientIP);
            return AuthResult.rateLimited();
        }

        if (!isPasswordInitialized()) {
            logger.warn("Login attempt while the admin password is not initialized");
            return AuthResult.invalidCredentials();
        }

        // The file is read and parsed on each login; a missing or malformed file surfaces as an
        // IOException to the caller rather than as a failed result.
        Credential credential = loadCredentials();

        String normalizedUsername;
        try {
            normalizedUsername = normalizeUsername(username);
        } catch (IllegalArgumentException e) {
            logger.warn("Login attempt with invalid username");
            return AuthResult.invalidCredentials();
        }

        // Both sides are normalized, so "ADMIN" matches a stored "admin".
        if (!credential.username().equals(normalizedUsername)) {
            logger.warn("Login attempt with invalid username: {}", username);
            return AuthResult.invalidCredentials();
        }

        // checkpw takes the salt and cost from the stored hash itself.
        if (!BCrypt.checkpw(password, credential.passwordHash())) {
            logger.warn("Failed login attempt for user: {}", username);
            return AuthResult.invalidCredentials();
        }

        logger.info("User {} logged in successfully", username);

        return AuthResult.success("Login successful");
    }

    /**
     * Changes the password for the current user.
     * Requires verification of the old password before setting the new one.
     *
     * @param oldPassword the current password for verification
     * @param newPassword the new password to set
     * @param clientIP    the client IP for rate limiting
     * @return an AuthResult indicating success or failure
     */
    public AuthResult changePassword(String oldPassword, String newPassword, String clientIP)
            throws IOException {
        if (rateLimitEnabled && !getBucket(clientIP).tryConsume(1)) {
            logger.warn("Rate limit exceeded for password change from IP: {}", clientIP);
            return AuthResult.rateLimited();
        }

        // No initialization check precedes this, so if the file does not exist the call throws
        // IOException instead of returning a failed result.
        Credential credential = loadCredentials();

        if (!BCrypt.checkpw(oldPassword, credential.passwordHash())) {
            logger.warn("Invalid old password during change attempt");
            return AuthResult.invalidCredentials("Invalid old password");
        }

        String newHash = BCrypt.hashpw(newPassword, BCrypt.gensalt());
        // The stored username is kept. Without CREATE_NEW, the existing file is replaced.
        writePasswordFile(new Credential(credential.username(), newHash), false);

        logger.info("Password changed successfully for user: {}", credential.username());

        return AuthResult.success("Password changed successfully");
    }

    /**
     * Returns the username of the configured admin user.
     *
     * @return the configured username
     */
    public String getUsername() throws IOException {
        return loadCredentials().username();
    }

    /**
     * Creates a new rate limit bucket with configured limits.
     * Refill is "greedy" - tokens are continuously added based on the configured
     * duration.
     */
    private Bucket createBucket() {
        // Example with capacity 5 and 1 minute: a new IP starts with 5 tokens, a sixth immediate
        // attempt is refused, and greedy refill then adds tokens gradually, one every 12 seconds,
        // rather than all 5 at the end of the minute.
        Bandwidth limit = Bandwidth.builder()
                .capacity(rateLimitCapacity)
                .refillGreedy(rateLimitCapacity, Duration.ofMinutes(rateLimitRefillDurationMinutes))
                .initialTokens(rateLimitCapacity)
                .build();

        return Bucket.builder()
                .addLimit(limit)
                .build();
    }

    /**
     * Resets rate limiting for a specific IP address.
     *
     * @param ip the IP address to reset
     */
    public void resetBucket(String ip) {
        // Replaces any existing bucket with a full one, restoring the whole capacity for that IP
        // at once.
        buckets.put(ip, createBucket());
    }

    /**
     * Clears all rate limit buckets.
     */
    public void resetAllBuckets() {
        // Each IP gets a new, full bucket on its next request.
        buckets.clear();
        logger.info("All rate limit buckets have been reset");
    }

    /**
     * Gets or creates a rate limit bucket for an IP address.
     */
    private Bucket getBucket(String ip) {
        return buckets.computeIfAbsent(ip, k -> createBucket());
    }

    /**
     * Ensures the private directory exists with secure permissions (where supported).
     */
    private void ensurePrivateDirectoryExists() throws IOException {
        // Permissions are applied only when this call creates the directory; an existing directory
        // keeps the permissions it already has.
        Path privateDir = getPasswordFilePath().getParent();
        if (!Files.exists(privateDir)) {
            Files.createDirectories(privateDir);
            setOwnerOnlyDirectoryPermissions(privateDir);
            logger.info("Created private directory: {}", privateDir);
        }
    }

    /**
     * Writes credentials to the password file with secure permissions (where supported).
     */
    private void writePasswordFile(Credential credential, boolean createNew) throws IOException {
        Path path = getPasswordFilePath();
        // Line format is username:bcrypt:hash; usernames cannot contain a colon, so the first two
        // colons delimit the fields.
        String content = credential.username() + ":" + HASH_ALGORITHM + ":" + credential.passwordHash();
        if (createNew) {
            // CREATE_NEW makes this fail with FileAlreadyExistsException if the file already
            // exists, which initializeCredentials relies on.
            Files.write(path, List.of(content), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } else {
            // Replacement goes through a temp file in the same directory, flushed to disk with
            // force before an atomic rename, so a reader sees either the old line or the new one,
            // not a partial write.
            Path tmp = Files.createTempFile(path.getParent(), PASSWORD_FILE_NAME, ".tmp");
            try {
                Files.write(tmp, List.of(content));
                try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                    channel.force(true);
                }
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // If the move fails, including when the filesystem cannot move atomically, the
                // temp file is removed and the error propagates, leaving the old file in place.
                Files.deleteIfExists(tmp);
                throw e;
            }
        }

        // Set secure file permissions, skipped where POSIX permissions are unsupported
        try {
            // Owner read and write only (rw-------), applied after the content is written; only
            // UnsupportedOperationException is caught, so an IOException here reaches the caller.
            Files.setPosixFilePermissions(path, Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException e) {
            logger.debug("POSIX permissions not supported on this filesystem");
        }
    }

    /**
     * Sets directory permissions to owner-only access (rwx------).
     * Failures are logged and otherwise ignored.
     */
    private void setOwnerOnlyDirectoryPermissions(Path dir) {
        try {
            Files.setPosixFilePermissions(dir, Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE));
        } catch (UnsupportedOperationException | IOException e) {
            logger.debug("Could not set directory permissions: {}", e.getMessage());
        }
    }

    /**
     * Loads credentials from the password file.
     */
    private Credential loadCredentials() throws IOException {
        Path path = getPasswordFilePath();

        String content;
        try {
            // trim removes the line separator that Files.write appended after the single line.
            content = Files.readString(path).trim();
        } catch (IOException e) {
            logger.error("Failed to load credentials", e);
            throw new IOException("Unable to access credentials", e);
        }

        // A limit of 3 keeps any further colons inside the hash field; anything other than three
        // fields with the bcrypt tag in the middle is treated as malformed.
        String[] parts = content.split(":", 3);
        if (parts.length == 3 && HASH_ALGORITHM.equals(parts[1])) {
            try {
                // The stored username is normalized again on read, so a hand-edited upper-case
                // name still matches.
                return new Credential(normalizeUsername(parts[0]), parts[2]);
            } catch (IllegalArgumentException e) {
                logger.error(
                        "Malformed username in credential file at {} - refusing to reset it.",
                        path);
                throw new IOException("Malformed credential file", e);
            }
        }

        logger.error(
                "Malformed credential file at {} - refusing to reset it. "
                        + "Delete the file to re-run the initial password setup.",
                path);
        throw new IOException("Malformed credential file");
    }

    private String normalizeUsername(String username) {
        if (username == null) {
            throw new IllegalArgumentException("Username is required");
        }

        // Locale.US keeps lower-casing independent of the JVM's default locale, since some locales
        // map letters differently.
        String normalized = username.trim().toLowerCase(Locale.US);
        // Length is checked after trimming; control characters include line breaks, which would
        // split the single-line file.
        if (normalized.isEmpty() || normalized.length() > MAXIMUM_USERNAME_LENGTH
                || normalized.indexOf(':') >= 0
                || normalized.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid username");
        }

        return normalized;
    }

    /**
     * Username and bcrypt hash as written to or read from the pwd file; every instance is built
     * with a normalized username.
     */
    private record Credential(String username, String passwordHash) {
    }
}
