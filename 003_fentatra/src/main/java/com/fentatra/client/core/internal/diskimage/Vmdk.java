package com.fentatra.client.core.internal.diskimage;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.image.Image;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * VMDK disk image writer.
 */
public class Vmdk extends DiskImage {

    /**
     * Creates a new VMDK writer.
     *
     * @param image The image used.
     * @param directory The directory used to save the image.
     */
    public Vmdk(Image image, File directory) {
        super(image, directory);
    }

    /**
     * Saves the VMDK on the directory.
     *
     * @throws FentatraException If there's an IO error while saving the VMDK.
     */
    @Override
    public void save() {
        // The raw data goes to a separate flat file; getMainFile is the descriptor, written after
        // the flat file so its length is known.
        File diskImageFile = new File(directory, image.getId() + "-flat.vmdk");
        try {
            IOUtils.copy(image.getDiskImage(), diskImageFile);
        } catch (IOException e) {
            throw new FentatraException("Unable to extract disk image for " + image.getCoordinates() + " (" + e.getMessage() + ")", e);
        }
        // Sector count is the flat file length / 512, e.g. 1 GiB gives 2097152; a trailing partial
        // sector is dropped. A fresh UUID is used on every save.
        String diskDescriptor = Template.process("vmdk/vmdk.template", diskImageFile.length() / 512, diskImageFile.getName(), UUID.randomUUID().toString());
        IOUtils.copy(diskDescriptor, getMainFile());
    }

    @Override
    public File getMainFile() {
        return new File(directory, image.getId() + ".vmdk");
    }
}
