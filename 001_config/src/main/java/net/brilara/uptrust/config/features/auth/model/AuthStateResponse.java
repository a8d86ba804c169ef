/*
 * Mutable holder for a single flag telling whether the admin password has been initialized; the
 * value passed to the constructor can later be changed through its setter.
 */
package net.brilara.uptrust.config.features.auth.model;

/** Reports the authentication bootstrap state. */
public class AuthStateResponse {

    private boolean passwordInitialized;

    public AuthStateResponse(boolean passwordInitialized) {
        this.passwordInitialized = passwordInitialized;
    }

    public boolean isPasswordInitialized() {
        return passwordInitialized;
    }

    public void setPasswordInitialized(boolean passwordInitialized) {
        this.passwordInitialized = passwordInitialized;
    }
}
