package com.fentatra.client.core.internal.diskimage;

import com.fentatra.generator.image.Image;

import java.io.File;

/**
 * Defines methods available on a DiskImage.
 */
public abstract class DiskImage {

    /**
     * The Image.
     */
    protected final Image image;

    /**
     * The directory.
     */
    protected final File directory;

    /**
     * Creates a new Disk Image using an Image and a Directory.
     *
     * @param image The image to use.
     * @param directory The directory to use.
     */
    DiskImage(Image image, File directory) {
        // Package-private constructor: only subclasses in this package can be created, and both
        // fields are fixed for the object's life.
        this.image = image;
        this.directory = directory;
    }

    /**
     * Saves the disk image on the directory.
     */
    public abstract void save();

    /**
     * @return This image disk image main file.
     */
    public abstract File getMainFile();
}
