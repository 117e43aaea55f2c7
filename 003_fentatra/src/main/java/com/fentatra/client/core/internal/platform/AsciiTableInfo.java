/*
 * Builds plain-text, fixed-width tables for the command line: local images, vault images,
 * component versions, dev and production instances, plus a key/value summary of one app. Each
 * table method first scans its rows to find the widest value per column, starting from the header
 * label's length. It then builds a ruler line from those widths and appends the title, header,
 * rows (or a single "not found" row) and closing ruler to a StringBuilder. Public overloads only
 * narrow the input or build a filter label, then hand off to one private worker. The class keeps
 * no state between calls.
 */
package com.fentatra.client.core.internal.platform;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.internal.console.AppInfo;
import com.fentatra.generator.app.App;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.image.Image;
import com.fentatra.generator.inventory.InventoryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Generates ascii information tables.
 */
public class AsciiTableInfo {

    /**
     * Column header labels; each column's starting width is its label's length, so a header always
     * fits even when no row is wider.
     */
    private static final String RUNTIME = "Runtime";
    private static final String COMPONENT = "Component";
    private static final String DEFAULT = "Default";
    private static final String VERSIONS = "Other Versions";
    private static final String PAYLOAD = "Payload";
    private static final String PORTS = "Ports";
    private static final String SIZE = "Size";
    /**
     * Joins cells inside a row; together with the "-+-" segments in each ruler, it keeps the
     * vertical bars of rows and rulers aligned.
     */
    private static final String COL_SEPARATOR = " | ";
    private static final String INSTANCE = "Instance";
    private static final String IMAGE = "Image";
    private static final String AVAILABILITY_ZONE = "Availability Zone";
    private static final String LAUNCH_TIME = "Launched at";
    /**
     * Reused both as the empty-table row text and, in the vault table, as the minimum column
     * width.
     */
    private static final String MSG_NO_IMAGES = "No Images found !";

    /**
     * List images locally
     *
     * @param imgs   List of images
     * @param filter Filter string to indicate in the output.
     * @return The images table string.
     */
    public String listLocalImages(Collection<Image> imgs, String filter) {
        // First pass: widen each column to its longest cell, starting from the header label's
        // length.
        int imgLen = IMAGE.length();

        final int defaultPayloadLen = PAYLOAD.length();
        int payloadLen = defaultPayloadLen;

        int runtimeLen = RUNTIME.length();
        int portsLen = PORTS.length();
        int sizeLen = SIZE.length();

        for (Image img : imgs) {
            imgLen = Math.max(imgLen, img.getCoordinates().toString().length());
            payloadLen = Math.max(payloadLen, getPayloadName(img).length());
            runtimeLen = Math.max(runtimeLen, getRuntime(img).length());
            portsLen = Math.max(portsLen, getPorts(img).length());
            sizeLen = Math.max(sizeLen, getSize(img).length());
        }

        // Debug and "Generated at" have fixed widths: "-------" is 5 dashes plus 2 spaces,
        // matching "Debug" and "false". The 21-dash segment is 19 plus 2, matching the header
        // padded to 19 characters.
        final String ruler = "+-" + StringUtils.trimOrPad("", imgLen, '-') + "-+-" + StringUtils.trimOrPad("", payloadLen, '-') + "-+-------+-" + StringUtils.trimOrPad("", runtimeLen, '-') + "-+-" + StringUtils.trimOrPad("", portsLen, '-') + "-+-" + StringUtils.trimOrPad("", sizeLen, '-') + "-+---------------------+\n";

        StringBuilder sb = new StringBuilder();
        // A non-null filter adds " matching <filter> " to the title; a null filter leaves just
        // "Images available locally:".
        sb.append("Images available locally").append((filter == null) ? "" : " matching " + filter + " ").append(":\n");
        sb.append(ruler);
        sb.append("| ").append(StringUtils.trimOrPad(IMAGE, imgLen)).append(" | ").append(StringUtils.center(PAYLOAD, payloadLen)).append(" | ").append("Debug").append(" | ").append(StringUtils.center(RUNTIME, runtimeLen)).append(" | ").append(StringUtils.center(PORTS, portsLen)).append(" | ").append(StringUtils.center(SIZE, sizeLen)).append(" |    Generated at     |\n");
        sb.append(ruler);

        // The ruler ends in "+\n", so padding to ruler.length() - 2 and then appending "|\n" makes
        // the message row exactly as wide as the ruler.
        if (imgs.isEmpty()) {
            sb.append(StringUtils.trimOrPad("| " + MSG_NO_IMAGES, ruler.length() - 2)).append("|\n");
        } else {
            for (Image img : imgs) {
                // The debug flag is padded to 5 to fit its fixed column. Size is left-padded so
                // numbers line up on the right.
                sb.append("| ").append(StringUtils.trimOrPad(img.getCoordinates(), imgLen)).append(" | ").append(StringUtils.trimOrPad(getPayloadName(img), payloadLen)).append(" | ").append(StringUtils.trimOrPad("" + img.isDebug(), 5)).append(" | ").append(StringUtils.trimOrPad(getRuntime(img), runtimeLen)).append(" | ").append(StringUtils.trimOrPad(getPorts(img), portsLen)).append(" | ").append(StringUtils.trimOrLeftPad(getSize(img), sizeLen, ' ')).append(" | ").append(DateUtils.toLocalDateTimeString(img.getGeneratedUtc())).append(" |\n");
            }
        }

        sb.append(ruler);
        // Counts the input collection, so an empty input prints "Total: 0".
        sb.append("Total: ").append(imgs.size()).append("\n");
        return sb.toString();
    }

    private String getPayloadName(Image img) {
        return img.getPayload().getName();
    }

    /**
     * Get ports string.
     */
    String getPorts(Image img) {
        // Joins the image's ports with ", "; the result sets both the Ports column width and the
        // cell text.
        return StringUtils.mapToDelimitedString(img.getPorts(), ", ");
    }

    private String getSize(Image img) {
        // Integer division by 1024 truncates: 2048000 bytes gives "2000 K", and 1536 bytes gives
        // "1 K". Anything under 1024 bytes gives "0 K".
        return (img.getSize() / 1024L) + " K";
    }

    /**
     * Picks a runtime label by precedence: native payload types, then Node.js, then Tomcat, then
     * TomEE variants, else plain Java with the payload type. For example, OPENJDK 8 with TOMCAT 9
     * gives "Java 8 (Tomcat 9)". With neither JDK nor container, a type T gives "Java (T)".
     */
    private String getRuntime(Image img) {
        final PayloadType type = img.getPayload().getType();
        // LINUX_X64 and REVEL payloads return only the type's description and ignore all
        // components.
        if (Arrays.asList(PayloadType.LINUX_X64, PayloadType.REVEL).contains(type)) {
            return type.getDescription();
        }

        final Map<ComponentId, Version> components = img.getComponents();
        if (components.containsKey(ComponentId.NODEJS)) {
            return "Node.js " + components.get(ComponentId.NODEJS);
        }

        // Falls back to the compact JDK profile when the full JDK is absent. If neither is
        // present, the label stays just "Java".
        Version openjdkVersion = img.getComponents().get(ComponentId.OPENJDK);
        if (openjdkVersion == null) {
            openjdkVersion = img.getComponents().get(ComponentId.OPENJDK_COMPACT3);
        }

        String base = "Java";
        if (openjdkVersion != null) {
            base += " " + openjdkVersion;
        }

        if (components.containsKey(ComponentId.TOMCAT)) {
            return base + " (Tomcat " + components.get(ComponentId.TOMCAT) + ")";
        }

        // The payload type goes inside the parentheses only for the non-Tomcat branches. A TomEE
        // web profile 7 on type T yields "Java 8 (T 7)".
        base += " (" + type;
        if (components.containsKey(ComponentId.TOMEE_WEBPROFILE)) {
            return base + " " + components.get(ComponentId.TOMEE_WEBPROFILE) + ")";
        }

        if (components.containsKey(ComponentId.TOMEE_PLUS)) {
            return base + " " + components.get(ComponentId.TOMEE_PLUS) + ")";
        }

        return base + ")";
    }

    /**
     * Builds the title filter label. Coordinates "a/b" and version 1.0 give "a/b:1.0". Null
     * coordinates give null even when a version is given, so callers print no "for ..." suffix.
     */
    private String toFilter(AppCoordinates appCoordinates, Version version) {
        String filter = null;
        if (appCoordinates != null) {
            filter = appCoordinates.toString();
            if (version != null) {
                filter += ":" + version;
            }
        }
        return filter;
    }

    /**
     * Renders the dev-instance table; doPs adds the title and total around it.
     */
    private String listLocalInstances(Collection<Instance> instances) {
        int imgLen = IMAGE.length();
        // Starting widths 4 and 3 are the lengths of the "Type" and "URL" headers. A null payload
        // URL counts as length 0.
        int typeLen = 4;
        int urlLen = 3;
        for (Instance instance : instances) {
            imgLen = Math.max(imgLen, instance.getImage().getCoordinates().toString().length());
            typeLen = Math.max(typeLen, instance.getType().length());
            urlLen = Math.max(urlLen, instance.getPayloadUrl() == null ? 0 : instance.getPayloadUrl().length());
        }

        // The Instance column is fixed: 13 dashes cover 11 characters of id plus the two
        // surrounding spaces, matching the padding of "|  Instance   |".
        final String ruler = "+-------------+-" + StringUtils.trimOrPad("", imgLen, '-') + "-+-" + StringUtils.trimOrPad("", typeLen, '-') + "-+-" + StringUtils.trimOrPad("", urlLen, '-') + "-+---------------------+\n";
        StringBuilder sb = new StringBuilder();
        sb.append(ruler);
        sb.append("|  ").append(INSTANCE).append("   | ").append(StringUtils.center(IMAGE, imgLen)).append(" | ").append(StringUtils.center("Type", typeLen)).append(" | ").append(StringUtils.center("URL", urlLen)).append(" |     Launched at     |\n");
        sb.append(ruler);

        if (instances.isEmpty()) {
            sb.append(StringUtils.trimOrPad("| " + "No running Instances found !", ruler.length() - 2)).append("|\n");
        } else {
            for (Instance instance : instances) {
                // Ids are padded or cut to 11 characters for the fixed column. The launch time is
                // padded to 19 to fill the fixed date column.
                sb.append("| ").append(StringUtils.trimOrPad(instance.getId(), 11)).append(" | ").append(StringUtils.trimOrPad(instance.getImage().getCoordinates(), imgLen)).append(" | ").append(StringUtils.trimOrPad(instance.getType(), typeLen)).append(" | ").append(StringUtils.trimOrPad(instance.getPayloadUrl(), urlLen)).append(" | ").append(StringUtils.trimOrPad("" + DateUtils.toLocalDateTimeString(instance.getLaunchTime()), 19)).append(" |\n");
            }
        }

        sb.append(ruler);
        return sb.toString();
    }

    /**
     * List images in the Vault
     *
     * @param appImages The full set of available compatable boot images
     * @return A representation of the images as a string
     */
    public String listVaultImages(Map<AppCoordinates, App> appImages) {
        // No filter label, so the title has no " matching" suffix and every app and version in the
        // map is listed.
        return doListVaultImages(appImages, null);
    }

    /**
     * List images in the Vault
     *
     * @param appImages   The full set of available compatable boot images
     * @param coordinates The coordinates that filter the images as a string
     * @return A representation of the images as a string
     */
    public String listVaultImages(Map<AppCoordinates, App> appImages, ImageCoordinates coordinates) {
        // Narrows to one app and, if the coordinates carry a version, to that single image. The
        // full coordinates string becomes the title's filter label.
        return doListVaultImages(filter(appImages, coordinates.getAppCoordinates(), coordinates.getVersion()), coordinates.toString());
    }

    /**
     * List images in the Vault
     *
     * @param appImages      The full set of available compatable boot images
     * @param appCoordinates The application coordinates that filter the images as a string
     * @return A representation of the images as a string
     */
    public String listVaultImages(Map<AppCoordinates, App> appImages, AppCoordinates appCoordinates) {
        // Narrows to one app with all its versions. Passing null as the version keeps every image
        // of that app.
        return doListVaultImages(filter(appImages, appCoordinates, null), appCoordinates.toString());
    }

    /**
     * Returns a new sorted map holding only the entry whose key equals the given coordinates, with
     * its image map cut down to the requested version. The input map and its App objects are left
     * untouched; a fresh App is built from the filtered images.
     */
    private Map<AppCoordinates, App> filter(Map<AppCoordinates, App> appImages, AppCoordinates appCoordinates, Version version) {
        final Map<AppCoordinates, App> apps = new TreeMap<AppCoordinates, App>();
        for (Map.Entry<AppCoordinates, App> entry : appImages.entrySet()) {
            if (entry.getKey().equals(appCoordinates)) {
                final App app = entry.getValue();
                final SortedMap<Version, Integer> imagesFiltered = new TreeMap<Version, Integer>();
                if (version == null) {
                    imagesFiltered.putAll(app.getImages());
                } else if (app.getImages().containsKey(version)) {
                    imagesFiltered.put(version, app.getImages().get(version));
                }
                if (!imagesFiltered.isEmpty()) {
                    apps.put(entry.getKey(), new App(app.getCoordinates(), app.getAppType(), app.getDbType(), app.getLogsType(), app.getTlsType(), imagesFiltered));
                }
            }
        }
        return apps;
    }

    /**
     * Renders a single-column table with one "coordinates:version" row per image across all apps.
     * The total counts images, not apps.
     */
    private String doListVaultImages(Map<AppCoordinates, App> appImages, String filter) {
        // Allocate column width of at least the width of the 'no images' message.
        int imgLen = MSG_NO_IMAGES.length();
        // Counts images during the width pass, so an app whose image map is empty adds no row and
        // no count.
        int count = 0;
        for (Map.Entry<AppCoordinates, App> appImage : appImages.entrySet()) {
            final App app = appImage.getValue();
            for (Version version : app.getImages().keySet()) {
                count++;
                imgLen = Math.max(imgLen, (appImage.getKey() + ":" + version).length());
            }
        }

        final String ruler = "+-" + StringUtils.trimOrPad("", imgLen, '-') + "-+\n";
        StringBuilder sb = new StringBuilder();
        sb.append("Images in the Fentatra Vault").append((filter == null) ? "" : " matching " + filter + " ").append(":\n");
        sb.append(ruler);
        sb.append("| ").append(StringUtils.trimOrPad(IMAGE, imgLen)).append(" |\n");
        sb.append(ruler);
        // Tests the image count rather than the map's emptiness, so a map holding only apps
        // without images still prints the "No Images" row.
        if (count == 0) {
            sb.append(StringUtils.trimOrPad("| " + MSG_NO_IMAGES, ruler.length() - 2)).append("|\n");
        } else {
            for (Map.Entry<AppCoordinates, App> appImage : appImages.entrySet()) {
                final App app = appImage.getValue();
                for (Version version : app.getImages().keySet()) {
                    sb.append("| ").append(StringUtils.trimOrPad(appImage.getKey() + ":" + version, imgLen)).append(" |\n");
                }
            }
        }

        sb.append(ruler);
        sb.append("Total: ").append(count).append("\n");
        return sb.toString();
    }

    /**
     * Lists all component ids and versions.
     */
    public String listComponents(Map<ComponentId, SortedSet<Version>> componentVersions, ComponentId filter, boolean online) {
        // Copying into a TreeMap keeps the caller's map intact when FENTATRA_DEV_HDD is removed,
        // and sorts the rows by ComponentId.
        Map<ComponentId, SortedSet<Version>> displayComponentVersions = new TreeMap<ComponentId, SortedSet<Version>>(componentVersions);
        // Removing the entry before the width pass keeps it out of both the column widths and the
        // total.
        displayComponentVersions.remove(ComponentId.FENTATRA_DEV_HDD);

        int componentLength = COMPONENT.length();
        int latestVersionLength = DEFAULT.length();
        int allVersionsLength = VERSIONS.length();
        int count = 0;
        for (ComponentId componentId : displayComponentVersions.keySet()) {
            componentLength = Math.max(componentLength, componentId.getId().length());
            SortedSet<Version> componentVersionSet = displayComponentVersions.get(componentId);
            // The same default-version lookup runs again in the row loop. Both passes must agree,
            // or the widths would not match the printed cells.
            Version defaultVersion = InventoryUtils.findDefaultVersion(componentVersionSet);
            latestVersionLength = Math.max(latestVersionLength, defaultVersion.getVersion().length());
            String versionListString = getVersionListAsString(componentId, componentVersionSet, defaultVersion);
            allVersionsLength = Math.max(allVersionsLength, versionListString.length());
            // Total is the number of versions across all shown components, so a component with
            // three versions adds 3.
            count += componentVersionSet.size();
        }

        final String ruler = "+-" + StringUtils.trimOrPad("", componentLength, '-') + "-+-" + StringUtils.trimOrPad("", latestVersionLength, '-') + "-+-" + StringUtils.trimOrPad("", allVersionsLength, '-') + "-+\n";
        StringBuilder sb = new StringBuilder();
        // The online flag only switches the title wording. A non-null filter component adds " for
        // <filter>" to the title.
        sb.append("Component Versions ").append(online ? "in the Fentatra Inventory" : "available locally").append(filter == null ? "" : " for " + filter).append(":\n");
        sb.append(ruler);
        sb.append("| ").append(StringUtils.center(COMPONENT, componentLength)).append(COL_SEPARATOR).append(StringUtils.center(DEFAULT, latestVersionLength)).append(COL_SEPARATOR).append(StringUtils.center(VERSIONS, allVersionsLength)).append(" |\n");
        sb.append(ruler);

        // Zero when no components remain after the removal, or when every shown component has an
        // empty version set.
        if (count == 0) {
            sb.append(StringUtils.trimOrPad("| " + "No versions found !", ruler.length() - 2)).append("|\n");
        } else {

            for (ComponentId componentId : displayComponentVersions.keySet()) {
                String componentIdString = StringUtils.trimOrPad(componentId, componentLength);
                SortedSet<Version> componentVersionSet = displayComponentVersions.get(componentId);
                Version latestVersion = InventoryUtils.findDefaultVersion(componentVersionSet);
                String latestVersionString = StringUtils.trimOrPad(latestVersion.getVersion(), latestVersionLength);
                String versionListString = getVersionListAsString(componentId, componentVersionSet, latestVersion);
                String versionListStringPadded = StringUtils.trimOrPad(versionListString, allVersionsLength);
                sb.append("| ").append(componentIdString).append(COL_SEPARATOR).append(latestVersionString).append(COL_SEPARATOR).append(versionListStringPadded).append(" |\n");
            }
        }

        sb.append(ruler);
        sb.append("Total: ").append(count).append("\n");
        return sb.toString();
    }

    /**
     * Return a delimited list of versions, excluding the default version.
     *
     * @param componentId        The fentatra component id
     * @param componentVersions  The component versions
     * @param defaultVersion     The default version
     * @return The versions from high to low, or a hint to the direct fetch url base if the component has one.
     */
    private String getVersionListAsString(ComponentId componentId, SortedSet<Version> componentVersions, Version defaultVersion) {

        // Components without a direct fetch URL list their other versions. Components with one
        // show a "Check <url base>" hint instead of versions.
        if (componentId.getDirectFetchUrl(defaultVersion) == null) {
            final List<Version> versionList = new ArrayList<Version>(componentVersions);

            // Removes the default from a copy so it is not shown twice. Sorting and then reversing
            // gives high to low: versions {1, 2, 3} with default 2 yield "3 1".
            versionList.remove(defaultVersion);
            Collections.sort(versionList);
            Collections.reverse(versionList);

            // show from high to low
            return StringUtils.collectionToDelimitedString(versionList, " ");
        } else {
            return "Check " + getDirectFetchUrlBase(componentId);
        }
    }

    /**
     * Extracts the base url path (without the version) from the direct fetch url if available
     *
     * @param componentId Component Id
     * @return the direct fetch url path
     */
    String getDirectFetchUrlBase(ComponentId componentId) {

        // Uses the component's own default version, not the one picked by findDefaultVersion, to
        // build and cut the URL.
        final Version defaultVersion = componentId.getDefaultVersion();
        String url = componentId.getDirectFetchUrl(defaultVersion);
        // Cuts at the first occurrence of the version text, then back to the last "/". For
        // "a/b/1.2/c-1.2.zip" with version "1.2", the first cut gives "a/b/" and the result is
        // "a/b/". This relies on the version text appearing in the URL.
        String urlNoVersion = url.substring(0, url.indexOf(defaultVersion.getVersion()));
        return urlNoVersion.substring(0, urlNoVersion.lastIndexOf("/") + 1);
    }

    /**
     * Gets Running Instances information.
     *
     * @return List of instances
     */
    public String ps(Platform platform, Collection<InstanceId> idsFromConfig) {
        // The filter label is the configured ids joined with commas. Which instances appear is
        // decided by the platform's getInstances for those ids.
        return doPs(platform, StringUtils.collectionToDelimitedString(idsFromConfig, ","), platform.getInstances(idsFromConfig));
    }

    /**
     * Gets Running Instances information.
     *
     * @return List of instances
     */
    public String ps(Platform platform, AppCoordinates appCoordinates, Version version) {
        String filter = toFilter(appCoordinates, version);
        Collection<Instance> instances = platform.runningInstances();
        Collection<Instance> filteredInstances = new ArrayList<Instance>();
        // Null coordinates show all running instances, and the version is then ignored. Otherwise
        // the app coordinates must match, and the version must match too when one is given.
        if (appCoordinates == null) {
            filteredInstances.addAll(instances);
        } else {
            for (Instance instance : instances) {
                ImageCoordinates imgCoords = instance.getImage().getCoordinates();
                if (imgCoords.getAppCoordinates().equals(appCoordinates)) {
                    if (version == null || imgCoords.getVersion().equals(version)) {
                        filteredInstances.add(instance);
                    }
                }
            }
        }
        return doPs(platform, filter, filteredInstances);
    }

    private String doPs(Platform platform, String filter, Collection<Instance> instances) {
        // The platform's toString names the platform in the title. The total line follows the
        // table, after its closing ruler.
        String result = "Running Instances on " + platform + " in the dev environment" + (filter == null ? "" : " for " + filter) + " :\n";
        result += listLocalInstances(instances);
        result += "Total: " + instances.size() + "\n";
        return result;
    }

    /**
     * Gets Production Instances information.
     *
     * @return List of instances
     */
    public String psProd(EnvName env, List<Map<String, Object>> instances, AppCoordinates appCoordinates, Version version) {
        // The filter is only a title label here; the instance list is rendered as given, with no
        // filtering.
        String filter = toFilter(appCoordinates, version);
        return doPsProd(env, instances, filter);
    }

    /**
     * Gets Production Instances information.
     *
     * @return List of instances
     */
    public String psProd(EnvName env, List<Map<String, Object>> instances, InstanceId instanceId) {
        // Uses the instance id text as the title's filter label.
        return doPsProd(env, instances, instanceId.getId());
    }

    /**
     * Each instance is a map that must hold non-null "id", "image", "type", "availabilityZone" and
     * "launchTime" values. The width pass calls toString on each one. All columns size to their
     * data, with no fixed widths.
     */
    private String doPsProd(EnvName env, List<Map<String, Object>> instances, String filter) {
        StringBuilder sb = new StringBuilder("Running Instances on AWS in the " + env + " environment" + ((filter == null) ? "" : " for " + filter) + " :\n");
        int instanceLen = INSTANCE.length();
        int imgNameLen = IMAGE.length();
        int typeLen = 4;
        int availabilityZoneLen = AVAILABILITY_ZONE.length();
        int launchTimeLen = LAUNCH_TIME.length();
        for (Map<String, Object> instance : instances) {
            instanceLen = Math.max(instanceLen, instance.get("id").toString().length());
            imgNameLen = Math.max(imgNameLen, instance.get("image").toString().length());
            typeLen = Math.max(typeLen, instance.get("type").toString().length());
            availabilityZoneLen = Math.max(availabilityZoneLen, instance.get("availabilityZone").toString().length());
            launchTimeLen = Math.max(launchTimeLen, instance.get("launchTime").toString().length());
        }

        final String ruler = "+-" + StringUtils.trimOrPad("", instanceLen, '-') + "-+-" + StringUtils.trimOrPad("", imgNameLen, '-') + "-+-" + StringUtils.trimOrPad("", typeLen, '-') + "-+-" + StringUtils.trimOrPad("", availabilityZoneLen, '-') + "-+-" + StringUtils.trimOrPad("", launchTimeLen, '-') + "-+\n";
        sb.append(ruler);
        sb.append("| ").append(StringUtils.center(INSTANCE, instanceLen)).append(COL_SEPARATOR).append(StringUtils.center(IMAGE, imgNameLen)).append(COL_SEPARATOR).append(StringUtils.center("Type", typeLen)).append(COL_SEPARATOR).append(StringUtils.center(AVAILABILITY_ZONE, availabilityZoneLen)).append(COL_SEPARATOR).append(StringUtils.center(LAUNCH_TIME, launchTimeLen)).append(" |\n");
        sb.append(ruler);

        // Unlike the dev table, no total line follows the closing ruler.
        if (instances.isEmpty()) {
            sb.append(StringUtils.trimOrPad("| " + "No running Instances found !", ruler.length() - 2)).append("|\n");
        } else {
            for (Map<String, Object> instance : instances) {
                sb.append("| ").append(StringUtils.trimOrPad(instance.get("id"), instanceLen)).append(COL_SEPARATOR).append(StringUtils.trimOrPad(instance.get("image"), imgNameLen)).append(COL_SEPARATOR).append(StringUtils.trimOrPad(instance.get("type"), typeLen)).append(COL_SEPARATOR).append(StringUtils.trimOrPad(instance.get("availabilityZone"), availabilityZoneLen)).append(COL_SEPARATOR).append(StringUtils.trimOrPad(instance.get("launchTime"), launchTimeLen)).append(" |\n");
            }
        }

        sb.append(ruler);
        return sb.toString();
    }

    /**
     * Builds a key/value summary rather than a table, with labels padded by hand to line up the
     * colons. The last line has no trailing newline.
     */
    public String info(AppInfo appInfo, EnvName env, AppType appType, DbType dbType, LogsType logsType) {
        StringBuilder sb = new StringBuilder();
        sb.append("Info about ").append(appInfo.getCoordinates()).append(" in the ").append(env).append(" environment:\n");
        sb.append("\n");
        sb.append("App Type    : ").append(appType.getDescription()).append("\n");
        if (appInfo.getUrl() != null) {
            sb.append("App URL     : ").append(appInfo.getUrl()).append("\n");
        }
        sb.append("DB Type     : ").append(dbType.getDescription()).append("\n");
        // The DB block appears only when a database type other than NONE is set and a port is
        // known. It prints a JDBC-style URL built as jdbc:<type name>://host:port/database,
        // followed by each part on its own line.
        if (DbType.NONE != dbType && appInfo.getDbPort() != null) {
            sb.append("DB URL      : jdbc:").append(dbType.getName()).append("://")
                    .append(appInfo.getDbHost()).append(":").append(appInfo.getDbPort()).append("/")
                    .append(appInfo.getDbDatabase()).append("\n");
            sb.append("DB Host     : ").append(appInfo.getDbHost()).append("\n");
            sb.append("DB Port     : ").append(appInfo.getDbPort()).append("\n");
            sb.append("DB Database : ").append(appInfo.getDbDatabase()).append("\n");
            sb.append("DB User     : ").append(appInfo.getDbUser()).append("\n");
            sb.append("DB Password : ").append(appInfo.getDbPassword()).append("\n");
            sb.append("DB Status   : ").append(appInfo.getDbStatus()).append("\n");
        }
        sb.append("Logs Type   : ").append(logsType.getDescription());

        return sb.toString();
    }

}
