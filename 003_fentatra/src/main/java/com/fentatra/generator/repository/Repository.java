package com.fentatra.generator.repository;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ProgressBar;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.generator.app.App;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.image.LocalImage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fused Images: locally the files {@code <imagesDir>/<id>.fentatra}, remotely the Vault.
 * <p>
 * Vault exchange (answer keys read here): a push announces the Image ({@code vault/push}), then sends
 * {@code vault/pushParts} with one entry {@code {part, size, md5}} per part of the Image file (parts of
 * {@value #PART_SIZE} bytes, numbered from 1) and gets {@code urls}, one upload url per part in that order; each
 * part is PUT there, and the ETags of the answers go to {@code vault/verify}. A pull ({@code vault/pull}) gets the
 * Image {@code id} and the {@code url} to download its file from.
 */
public class Repository {

    private static final Logger LOGGER = LoggerFactory.getLogger(Repository.class);

    static final int PART_SIZE = 16 * 1024 * 1024;

    private final Vault vault;
    private final Owner owner;
    private final Proxy proxy;
    private final boolean insecure;
    private final File imagesDir;
    private final Map<String, Image> images = new TreeMap<String, Image>();

    public Repository(Vault vault, Owner owner, Proxy proxy, boolean insecure, File imagesDir) {
        this.vault = vault;
        this.owner = owner;
        this.proxy = proxy;
        this.insecure = insecure;
        this.imagesDir = imagesDir;
        refresh();
    }

    public Owner getOwner() {
        return owner;
    }

    /**
     * @return The file for a new Image with this id.
     */
    public File prepare(String id) {
        ShellUtils.mkdir(imagesDir);
        return new File(imagesDir, id + LocalImage.IMAGE_EXTENSION);
    }

    /**
     * Rereads the index of local Images from the Images folder.
     */
    public void refresh() {
        images.clear();
        File[] files = imagesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(LocalImage.IMAGE_EXTENSION)) {
                    Image image = new LocalImage(file);
                    images.put(image.getId(), image);
                }
            }
        }
    }

    public Image get(String id) {
        return images.get(id);
    }

    /**
     * @return The latest local Image with this fingerprint, or null.
     */
    public Image findLocally(int fingerprint) {
        Image found = null;
        for (Image image : findAllLocally()) {
            if (image.getMetadata().fingerprint() == fingerprint) {
                found = image;
            }
        }
        return found;
    }

    public Image findLocally(ImageCoordinates imageCoordinates) {
        for (Image image : images.values()) {
            if (image.getCoordinates().equals(imageCoordinates)) {
                return image;
            }
        }
        return null;
    }

    /**
     * @return The coordinates of the latest Image in the Vault with this fingerprint, or null.
     */
    public ImageCoordinates findInVault(int fingerprint) {
        ImageCoordinates found = null;
        for (App app : vault.getApps().values()) {
            for (Map.Entry<Version, Integer> image : app.getImages().entrySet()) {
                if (image.getValue() != null && image.getValue() == fingerprint) {
                    found = new ImageCoordinates(app.getCoordinates(), image.getKey());
                }
            }
        }
        return found;
    }

    public boolean exists(ImageCoordinates imageCoordinates) {
        return existsLocally(imageCoordinates) || existsInVault(imageCoordinates);
    }

    public boolean existsLocally(ImageCoordinates imageCoordinates) {
        return findLocally(imageCoordinates) != null;
    }

    public boolean existsInVault(ImageCoordinates imageCoordinates) {
        App app = vault.getApps().get(imageCoordinates.getAppCoordinates());
        return app != null && imageCoordinates.getVersion() != null && app.getImages().containsKey(imageCoordinates.getVersion());
    }

    public SortedSet<Image> findAllLocally() {
        return new TreeSet<Image>(images.values());
    }

    public SortedSet<Image> findAllLocally(AppCoordinates appCoordinates) {
        return findAllLocally(appCoordinates, null);
    }

    public SortedSet<Image> findAllLocally(AppCoordinates appCoordinates, Version versionOrNull) {
        SortedSet<Image> result = new TreeSet<Image>();
        for (Image image : images.values()) {
            ImageCoordinates coordinates = image.getCoordinates();
            if (coordinates.getAppCoordinates().equals(appCoordinates) && (versionOrNull == null || versionOrNull.equals(coordinates.getVersion()))) {
                result.add(image);
            }
        }
        return result;
    }

    /**
     * Completes image coordinates ({@code owner/name[:version]} or {@code name[:version]}) with the latest version,
     * local and/or in the Vault as allowed, when they have none and defaultToLatest is set.
     *
     * @return The coordinates as given when they have a version or defaultToLatest is not set; else the latest
     * version, or null when there is none (an exception if fail is set).
     */
    public ImageCoordinates completeImageCoordinates(String coordinates, boolean localOnly, boolean vaultOnly, boolean fail, boolean defaultToLatest) {
        ImageCoordinates imageCoordinates = ImageCoordinates.of(coordinates, owner);
        if (imageCoordinates.getVersion() != null || !defaultToLatest) {
            return imageCoordinates;
        }

        AppCoordinates appCoordinates = imageCoordinates.getAppCoordinates();
        SortedSet<Version> versions = new TreeSet<Version>();
        if (!vaultOnly) {
            for (Image image : findAllLocally(appCoordinates)) {
                versions.add(image.getCoordinates().getVersion());
            }
        }
        App app = vault.getApps().get(appCoordinates);
        if (!localOnly && app != null) {
            versions.addAll(app.getImages().keySet());
        }

        if (versions.isEmpty()) {
            if (fail) {
                throw new FentatraException("No image found for " + appCoordinates + " => use ls to list available ones");
            }
            return null;
        }
        return new ImageCoordinates(appCoordinates, versions.last());
    }

    /**
     * Downloads an Image from the Vault.
     */
    public Image pull(ImageCoordinates imageCoordinates) {
        LOGGER.info("Pulling " + imageCoordinates + " from the Fentatra Vault ...");
        Map<String, Object> result = vault.pull(imageCoordinates);
        String id = (String) result.get("id");
        File part = new File(prepare(id).getAbsolutePath() + ".part");
        IOUtils.copy(HttpUtils.downloadWithProgress((String) result.get("url"), proxy, insecure), part);
        ShellUtils.renameFile(part, prepare(id));
        refresh();
        return get(id);
    }

    public void push(ImageCoordinates imageCoordinates) {
        push(findLocally(imageCoordinates));
    }

    /**
     * Uploads an Image to the Vault, in parts.
     */
    public void push(Image image) {
        LOGGER.info("Pushing " + image.getCoordinates() + " to the Fentatra Vault ...");
        File file = image.getFile();
        long size = file.length();
        vault.push(image.getId(), image.getCoordinates(), ByteArrayUtils.toHex(image.getSignature()), size, DateUtils.toUtcDateTimeString(image.getGeneratedUtc()), image.getManifest());

        // The parts are read twice: for their checksums, then one by one for the upload.
        List<Map<String, Object>> partsInfo = new ArrayList<Map<String, Object>>();
        List<String> eTags = new ArrayList<String>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (long offset = 0; offset < size; offset += PART_SIZE) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("part", partsInfo.size() + 1);
                info.put("size", (int) Math.min(PART_SIZE, size - offset));
                info.put("md5", ByteArrayUtils.toHex(MessageDigest.getInstance("MD5").digest(readPart(in, offset, size))));
                partsInfo.add(info);
            }

            List<String> urls = (List<String>) vault.pushParts(image.getId(), image.getCoordinates(), size, partsInfo).get("urls");
            ProgressBar progressBar = new ProgressBar(size);
            for (int i = 0; i < partsInfo.size(); i++) {
                eTags.add(HttpUtils.putWithProgress(progressBar, i + 1, urls.get(i), readPart(in, (long) i * PART_SIZE, size), (String) partsInfo.get(i).get("md5"), proxy, insecure));
            }
            progressBar.clear();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new FentatraException("Unable to push " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        vault.verify(image.getId(), eTags);
    }

    private static byte[] readPart(RandomAccessFile in, long offset, long size) throws IOException {
        byte[] bytes = new byte[(int) Math.min(PART_SIZE, size - offset)];
        in.seek(offset);
        in.readFully(bytes);
        return bytes;
    }

    /**
     * Removes a local Image.
     */
    public void rm(ImageCoordinates imageCoordinates) {
        Image image = findLocally(imageCoordinates);
        ShellUtils.deleteFile(image.getFile());
        image.rm();
        images.remove(image.getId());
        LOGGER.info("Removed " + imageCoordinates);
    }

    /**
     * Removes all local Images of an app.
     */
    public void rm(AppCoordinates appCoordinates) {
        for (Image image : findAllLocally(appCoordinates)) {
            rm(image.getCoordinates());
        }
    }

    /**
     * Removes an Image (all Images of its app when it has no version) from the Vault.
     *
     * @return The Console answer (with the task id), or null when there is nothing to remove.
     */
    public Map<String, Object> rmFromVault(ImageCoordinates imageCoordinates) {
        if (imageCoordinates.getVersion() == null) {
            return rmFromVault(imageCoordinates.getAppCoordinates());
        }
        if (!existsInVault(imageCoordinates)) {
            LOGGER.info(imageCoordinates + " is not in the Fentatra Vault");
            return null;
        }
        return vault.rm(imageCoordinates.getAppCoordinates(), imageCoordinates.getVersion());
    }

    /**
     * Removes all Images of an app from the Vault.
     *
     * @return The Console answer (with the task id), or null when there is nothing to remove.
     */
    public Map<String, Object> rmFromVault(AppCoordinates appCoordinates) {
        App app = vault.getApps().get(appCoordinates);
        if (app == null || app.getImages().isEmpty()) {
            LOGGER.info("No images of " + appCoordinates + " in the Fentatra Vault");
            return null;
        }
        return vault.rm(appCoordinates, null);
    }
}
