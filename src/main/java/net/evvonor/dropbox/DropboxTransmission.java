package net.evvonor.dropbox;

/**
 * Marker interface for Dropbox transfer tasks.
 */
public interface DropboxTransmission
{
}
