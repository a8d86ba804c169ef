package net.brilara.uptrust.service.key.manager.factory;

import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

/**
 * The Interface INeedsPasswordDecoder.
 *
 */
@FunctionalInterface
public interface INeedsPasswordDecoder {
  
  /**
   * Supply password decoder.
   *
   * @param passwordSupplier the password supplier
   */
  public void supplyPasswordDecoder(IPasswordDecoderSupplier passwordSupplier);
  
}
