package net.brilara.uptrust.config.shared.service;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ConfigStateService {

  private static final Logger logger = LoggerFactory.getLogger(ConfigStateService.class);

  /**
   * Held in memory only, so it starts false on every start.
   */
  private final AtomicBoolean hasUnappliedChanges = new AtomicBoolean(false);

  /**
   * Marks that configuration changes have been made but not yet applied
   */
  public void markUnappliedChanges() {
    // compareAndSet makes repeated marks no-ops, so the debug line logs only on the false-to-true
    // transition.
    boolean wasSet = hasUnappliedChanges.compareAndSet(false, true);
    if (wasSet) {
      logger.debug("Marked configuration changes as unapplied");
    }
  }

  /**
   * Checks if there are unapplied configuration changes
   * @return true if there are unapplied changes, false otherwise
   */
  public boolean hasUnappliedChanges() {
    return hasUnappliedChanges.get();
  }

  /**
   * Resets the unapplied changes flag
   * @return true if the flag was previously set, false otherwise
   */
  public boolean resetUnappliedChanges() {
    // Among concurrent callers only one sees true, so the return value tells a caller whether
    // anything was pending for it.
    boolean wasReset = hasUnappliedChanges.compareAndSet(true, false);
    if (wasReset) {
      logger.debug("Reset unapplied configuration changes flag");
    }
    return wasReset;
  }
}
