/*
 * Pairs a user and folder name with that folder's state.
 */
package net.brilara.uptrust.proxy.imap.processor.folder;

public record UserFolder(String user, String folder, FolderState state) {

}
