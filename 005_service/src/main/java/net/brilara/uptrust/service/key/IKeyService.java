/*
 * Declares key retrieval, storage and removal, where each key is addressed by the object it
 * belongs to and by its key class.
 */
package net.brilara.uptrust.service.key;

import net.brilara.cryptography.key.ICryptographyKey;

public interface IKeyService {
    public <T extends ICryptographyKey<?>> T getKey(final Object keyFor,
            final Class<T> keyType);

    public void setKey(final Object keyFor, final ICryptographyKey<?> key);

    public void removeKey(final Object keyFor, final Class<? extends ICryptographyKey<?>> keyType);
}
