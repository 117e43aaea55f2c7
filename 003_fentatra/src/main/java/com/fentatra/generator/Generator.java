package com.fentatra.generator;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.BusyIndicator;
import com.fentatra.base.util.ChecksumUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.ParallelGZIPOutputStream;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.generator.builder.ImageBuilder;
import com.fentatra.generator.builder.VirtualDiskBuilder;
import com.fentatra.generator.builder.certificate.CertificateManager;
import com.fentatra.generator.builder.ramdisk.RamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.generic.GenericRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.generic.go.revel.RevelRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.jar.JarRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.jar.dropwizard.DropwizardRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.jar.springboot.SpringBootRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.play.PlayRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.TomcatRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.jvm.tomcat.tomee.TomeeRamDiskBuilder;
import com.fentatra.generator.builder.ramdisk.nodejs.NodeJsRamDiskBuilder;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.image.ImageSpecImpl;
import com.fentatra.generator.image.spec.ImageSpec;
import com.fentatra.generator.inventory.Component;
import com.fentatra.generator.inventory.Inventory;
import com.fentatra.generator.repository.Repository;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator implementation.
 */
public class Generator {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Generator.class);

    /**
     * Convenience constant for 1K.
     */
    private static final int KB = 1024;

    /**
     * Convenience constant for the size of the buffer to use for our file streams.
     */
    private static final int FILE_STREAM_BUFFER_SIZE = 256 * KB;

    /**
     * Convenience constant for 1MB.
     */
    private static final int MB = KB * KB;

    /**
     * The Certificate Manager.
     */
    private final CertificateManager certificateManager;

    /**
     * The Inventory.
     */
    private final Inventory inventory;

    /**
     * The Repository.
     */
    private final Repository repository;

    /**
     * The private key to use for signing the Image.
     */
    private final PrivateKey privateKey;

    /**
     * The ImageSpec.
     */
    private final ImageSpecImpl spec;

    /**
     * The RamDiskBuilder.
     */
    private final RamDiskBuilder ramDiskBuilder;

    /**
     * The VirtualDiskBuilder.
     */
    private final VirtualDiskBuilder virtualDiskBuilder;

    /**
     * The Image Metadata.
     */
    private final ImageMetadata metadata;

    /**
     * Creates a new Generator.
     *
     * @param certificateManager The Certificate Manager which manages all certificates.
     * @param inventory          The Inventory which knows all available components.
     * @param repository         The Repository that that is used for storing built Images.
     * @param privateKey         The private key to use for signing the Image.
     * @param spec               The ImageSpec.
     */
    public Generator(CertificateManager certificateManager, Inventory inventory, Repository repository, PrivateKey privateKey, ImageSpecImpl spec) {
        this.certificateManager = certificateManager;
        this.inventory = inventory;
        this.repository = repository;
        this.privateKey = privateKey;
        this.spec = spec;
        // The VirtualDiskBuilder must exist first because the RamDiskBuilder is prepared with its
        // components.
        this.virtualDiskBuilder = new VirtualDiskBuilder(inventory, spec);
        this.ramDiskBuilder = createRamDiskBuilder(virtualDiskBuilder.getComponents());
        // The spec is adjusted before it is validated, and the metadata is derived only after
        // both, so it reflects the final spec.
        ramDiskBuilder.adjustSpecBasedOnConfig();
        spec.validate();
        metadata = toImageMetadata(spec, ramDiskBuilder.getComponents());
    }

    /**
     * Determines a predictable fingerprint for the Image which will result from this spec.
     *
     * @return The Image fingerprint.
     */
    public int fingerprint() {
        // Based on the metadata built in the constructor, before any Image id or generation time
        // is assigned.
        return metadata.fingerprint();
    }

    /**
     * Builds an Image based on the configuration of this Generator.
     * (When a working directory is given, payloads larger than 128 MB are fused on disk instead of in memory).
     *
     * @param workDir The working directory where to build the image and its intermediary output files.
     * @return The built Image.
     */
    public Image generate(File workDir) {
        String debugMsg = spec.isDebug() ? " (debug mode)" : "";
        LOGGER.info("Fusing Image for " + spec.getPayload().getName() + " (" + spec.getPayload().getType() + ")" + debugMsg + " ...");

        BusyIndicator busyIndicator = new BusyIndicator();
        busyIndicator.start();

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // A fresh id and time are taken on each call, so each call produces a distinct Image.
        String id = IdUtils.generateGloballyUniqueId("ba");
        Date generationTime = new Date();

        try {
            printHeapUsage();
            // Without a working directory, everything is fused in memory whatever the payload
            // size. Otherwise the cutoff is 128 * 1024 * 1024 = 134,217,728 bytes, and a payload
            // of exactly that size still stays in memory.
            if (workDir == null || spec.getPayload().size() <= 128 * MB) {
                // Fuse in memory
                LOGGER.trace("Start RAM");
                // 20 MB is only the starting capacity; the buffer grows as needed.
                ByteArrayOutputStream ramDisk = new ByteArrayOutputStream(20 * MB);
                ramDiskBuilder.build(id, generationTime, new ParallelGZIPOutputStream(ramDisk));
                printHeapUsage();

                LOGGER.trace("Start Virtual");
                byte[] virtualDisk = virtualDiskBuilder.build(new ByteArrayInputStream(ramDisk.toByteArray()), ramDisk.size());
                printHeapUsage();

                LOGGER.trace("Start Signature");
                // The metadata must be serialized before signing, since the signature covers these
                // exact bytes.
                byte[] metadata = toMetadataBytes(id, generationTime);
                // The signature covers the uncompressed virtual disk, while the Image stores the
                // gzipped one.
                byte[] signature = createSignature(metadata, new ByteArrayInputStream(virtualDisk));
                printHeapUsage();

                LOGGER.trace("Start Image");
                ByteArrayOutputStream virtualDiskGz = new ByteArrayOutputStream();
                IOUtils.copy(virtualDisk, new ParallelGZIPOutputStream(virtualDiskGz));
                byte[] virtualDiskGzBytes = virtualDiskGz.toByteArray();
                // The length and CRC32 are those of the compressed bytes that go into the Image.
                new ImageBuilder().build(id, metadata, new ByteArrayInputStream(virtualDiskGzBytes), virtualDiskGzBytes.length, ChecksumUtils.crc32(virtualDiskGzBytes), signature, repository.prepare(id));

            } else {
                // Fuse on disk
                File generatorDir = new File(workDir, "Generator");
                // Intermediate files live under "Generator" in workDir and are named after the
                // Image id, so separate builds don't share names.
                ShellUtils.mkdir(generatorDir);

                File initRdGz = null;
                File virtual = null;
                File virtualGz = null;
                try {
                    initRdGz = new File(generatorDir, id + ".initrd.gz");
                    LOGGER.trace("Start RAM");
                    ramDiskBuilder.build(id, generationTime, new ParallelGZIPOutputStream(new BufferedOutputStream(new FileOutputStream(initRdGz), FILE_STREAM_BUFFER_SIZE)));
                    printHeapUsage();

                    LOGGER.trace("Start Virtual");
                    virtual = new File(generatorDir, id + ".virtual");
                    // The virtual disk is built from the compressed ramdisk file, with that file's
                    // length passed as the size.
                    virtualDiskBuilder.build(virtual, new BufferedInputStream(new FileInputStream(initRdGz), FILE_STREAM_BUFFER_SIZE), initRdGz.length());

                    virtualGz = new File(generatorDir, id + ".virtual.gz");
                    IOUtils.copy(virtual, new ParallelGZIPOutputStream(new BufferedOutputStream(new FileOutputStream(virtualGz), FILE_STREAM_BUFFER_SIZE)));
                    printHeapUsage();

                    LOGGER.trace("Start Signature");
                    byte[] metadata = toMetadataBytes(id, generationTime);
                    // As in memory, the signature is taken over the uncompressed file, not over
                    // virtualGz.
                    byte[] mSignature;
                    try (InputStream virtualIn = new BufferedInputStream(new FileInputStream(virtual), FILE_STREAM_BUFFER_SIZE)) {
                        mSignature = createSignature(metadata, virtualIn);
                    }
                    printHeapUsage();

                    LOGGER.trace("Start Image");
                    new ImageBuilder().build(id, metadata, new BufferedInputStream(new FileInputStream(virtualGz), FILE_STREAM_BUFFER_SIZE), virtualGz.length(), ChecksumUtils.crc32(new FileInputStream(virtualGz)), mSignature, repository.prepare(id));

                } finally {
                    // The intermediate files are deleted whether or not fusing succeeded.
                    ShellUtils.deleteFile(initRdGz);
                    ShellUtils.deleteFile(virtual);
                    ShellUtils.deleteFile(virtualGz);
                }
            }
            printHeapUsage();

            // Update index
            repository.refresh();
            // The index is refreshed first so get() can find the Image just written.
            Image image = repository.get(id);

            stopWatch.stop();
            LOGGER.info("Image fused in " + TimeFormat.format(stopWatch.getTotalTimeMillis()) + " (" + ((image.getSize() / KB)) + " K) -> " + image);
            return image;
        } catch (IOException e) {
            throw new FentatraException("Unable to fuse image: " + e.getMessage(), e);
        } finally {
            busyIndicator.stop();
        }
    }

    /**
     * Trace helper. It requests a garbage collection first so the figure approximates live data.
     * Used = total - free, truncated to whole MB, e.g. "300 of 512M".
     */
    private void printHeapUsage() {
        System.gc();
        long totalMem = Runtime.getRuntime().totalMemory();
        long usedMem = totalMem - Runtime.getRuntime().freeMemory();
        LOGGER.trace("Heap usage: " + usedMem / MB + " of " + totalMem / MB + "M");
    }

    /**
     * Creates the Image Metadata as a byte array (UTF-8) from this Image Metadata.
     *
     * @param id             The Id to use for the Image.
     * @param generationTime The generation time to use for the Image.
     * @return The binary JSON metadata for the Image .
     */
    private byte[] toMetadataBytes(String id, Date generationTime) {
        // Fills in the per-build fields on the shared metadata object. The version is copied even
        // when null, and a null database type becomes NONE here, unlike in toImageMetadata.
        metadata.version = spec.getCoordinates().getVersion();
        metadata.database.type = spec.getDbType() == null ? DbType.NONE : spec.getDbType();
        metadata.id = id;
        metadata.generated.utc = generationTime;
        metadata.size = virtualDiskBuilder.getDiskSize();

        // This local stream shadows the field; this.metadata below is the ImageMetadata being
        // serialized.
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        ObjectMapper objectMapper = new ObjectMapper();
        // Null fields are left out of the JSON.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            objectMapper.writeValue(metadata, this.metadata);
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so a failure is reported as
            // a bug.
            throw new FentatraBugException("Unable to create Image metadata", e);
        }

        return metadata.toByteArray();
    }

    /**
     * Creates the signature of metadata and virtualDisk using the configured private key.
     *
     * @param metadata    The metadata of the image (JSON as UTF-8 bytes).
     * @param virtualDisk The virtual disk of the image (uncompressed).
     * @return The signature.
     */
    private byte[] createSignature(byte[] metadata, InputStream virtualDisk) {
        try {
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initSign(privateKey);

            // Metadata first, then the disk bytes; a verifier must feed them in the same order.
            signature.update(metadata);
            int nRead;
            byte[] buffer = new byte[8192];
            // Streams the disk in 8 KB chunks, so the signature never needs the whole disk in one
            // array.
            while ((nRead = virtualDisk.read(buffer)) != -1) {
                signature.update(buffer, 0, nRead);
            }

            return signature.sign();
        } catch (IOException | GeneralSecurityException e) {
            throw new FentatraBugException("Unable to sign Image", e);
        }
    }

    /**
     * @return The Components that are installed into the image when it is deployed.
     */
    public Collection<Component> getComponents() {
        return ramDiskBuilder.getComponents();
    }

    /**
     * Creates an ImageMetadata object from this ImageSpec.
     *
     * @param spec       The spec to use as source of the metadata.
     * @param components The Components to which the Image components need to be mapped.
     * @return The ImageMetadata.
     */
    static ImageMetadata toImageMetadata(ImageSpec spec, Collection<Component> components) {
        ImageMetadata metadata = new ImageMetadata();
        metadata.owner = spec.getCoordinates().getOwner();
        metadata.name = spec.getCoordinates().getName();
        // The version is only set when the coordinates carry one.
        if (spec.getCoordinates().getVersion() != null) {
            metadata.version = spec.getCoordinates().getVersion();
        }
        metadata.generated.fentatra = FentatraConfig.VERSION;
        metadata.payload.name = spec.getPayload().getName();
        // The payload's absolute path is recorded only for live Images; otherwise it stays null
        // and is omitted from the JSON.
        metadata.payload.file = spec.isLive() ? spec.getPayload().getFile().getAbsolutePath() : null;
        metadata.payload.type = spec.getPayload().getType();
        metadata.payload.checksum = spec.getPayload().getChecksum();
        metadata.payload.port = spec.getPayloadPort();
        metadata.payload.path = spec.getPayloadPath();
        metadata.live = spec.isLive();

        // Left null when no database type is set; toMetadataBytes replaces that with NONE.
        metadata.database.type = spec.getDbType();

        metadata.logs.type = (spec.getLogsType() == null ? LogsType.NONE : spec.getLogsType());

        metadata.platforms = Arrays.asList(spec.getPlatforms());

        // A TreeMap keeps the ports sorted by name, so their serialized order doesn't depend on
        // the spec's map.
        metadata.ports = new TreeMap<>();
        for (PortName portName : spec.getPorts().keySet()) {
            ImageMetadata.PortMetadata portMetadata = new ImageMetadata.PortMetadata();
            Port port = spec.getPorts().get(portName);
            portMetadata.number = port.getNumber();
            portMetadata.protocol = port.getProtocol();
            portMetadata.restriction = port.getRestriction();
            metadata.ports.put(portName, portMetadata);
        }

        metadata.healthcheck.enabled = spec.isHealthcheck();
        metadata.healthcheck.port = spec.getHealthcheckPort();
        metadata.healthcheck.path = spec.getHealthcheckPath();
        metadata.healthcheck.timeout = spec.getHealthcheckTimeout();
        metadata.debug.enabled = spec.isDebug();
        metadata.debug.wait = spec.isDebugWait();
        metadata.strace.enabled = spec.isStrace();

        metadata.tmp = spec.getTmp();

        // Components are keyed and sorted by id. Only one version is kept per id, so a later
        // duplicate id overwrites the earlier one.
        metadata.components = new TreeMap<>();
        for (Component component : components) {
            metadata.components.put(component.getId(), component.getVersion());
        }

        metadata.linux.args = spec.getLinuxArgs();

        metadata.jvm.args = spec.getJvm().getJvmArgs();
        metadata.jvm.mainClass = spec.getJvm().getMainClass();
        metadata.jvm.mainArgs = spec.getJvm().getMainArgs();
        metadata.jvm.jmx.enabled = spec.getJvm().isJmx();

        return metadata;
    }

    /**
     * Creates the builder for building the initial ramdisk, prepared with all the components needed for the VirtualDiskBuilder.
     *
     * @param virtualDiskComponents The components of the virtual disk builder.
     * @return The builder for building the initial ramdisk.
     */
    private RamDiskBuilder createRamDiskBuilder(Collection<Component> virtualDiskComponents) {
        // Every payload type needs a case here; an unlisted one is reported as a bug, not a user
        // error.
        switch (spec.getPayload().getType()) {

            // JVM
            case JAR:
                return new JarRamDiskBuilder<>(certificateManager, inventory, spec, virtualDiskComponents);
            case DROPWIZARD:
                return new DropwizardRamDiskBuilder(certificateManager, inventory, spec, virtualDiskComponents);
            // Grails and JHipster payloads are built with the Spring Boot builder.
            case GRAILS:
            case JHIPSTER:
            case SPRINGBOOT:
                return new SpringBootRamDiskBuilder(certificateManager, inventory, spec, virtualDiskComponents);
            case TOMCAT:
                return new TomcatRamDiskBuilder<>(certificateManager, inventory, spec, virtualDiskComponents);
            case TOMEE:
                return new TomeeRamDiskBuilder(certificateManager, inventory, spec, virtualDiskComponents);
            case PLAY:
                return new PlayRamDiskBuilder<>(certificateManager, inventory, spec, virtualDiskComponents);

            // Node.js
            case NODEJS:
                return new NodeJsRamDiskBuilder(certificateManager, inventory, spec, virtualDiskComponents);

            // Generic
            case LINUX_X64:
                return new GenericRamDiskBuilder<>(certificateManager, inventory, spec, virtualDiskComponents);

            // Go
            case REVEL:
                return new RevelRamDiskBuilder(certificateManager, inventory, spec, virtualDiskComponents);

            default:
                throw new FentatraBugException("Unable to fuse Image for unknown Payload type: " + spec.getPayload().getType());
        }
    }
}
