/*
 * Recognises a Revel app packaged as NAME.tar.gz, where NAME is the file name up to ".tar.gz". It
 * exposes the app's launch script, type, sysctl config and app.conf, and installs it by unpacking
 * the archive. The lookups take NAME from the payload name, so that name must contain ".tar.gz" or
 * substring throws.
 */
package com.fentatra.generator.builder.ramdisk.generic.go.revel;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.builder.ramdisk.RamDisk;
import com.fentatra.generator.payload.FilePayload;
import com.fentatra.generator.payload.PayloadFormat;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Represents Revel tgz payload.
 *
 */
public class RevelTarGzPayload extends FilePayload implements RevelPayload {
    public static boolean supports(String fileName, PayloadFormat payloadFormat, Map<String, PayloadEntry> entries, boolean live) {
        // The endsWith test runs first, so substring never gets an index of -1. For "shop.tar.gz"
        // the archive must hold entries "run.sh" and "shop".
        return fileName.endsWith(".tar.gz") && PayloadFormat.TARGZ == payloadFormat && entries.keySet().contains("run.sh") && entries.keySet().contains(fileName.substring(0, fileName.indexOf(".tar.gz"))) && !live;
    }

    /**
     * Default constructor.
     *
     * @param file to be used as the base for this payload
     * @param bytes byte content to be used for this payload
     * @param entries map of entries in this payload
     */
    public RevelTarGzPayload(File file, byte[] bytes, Map<String, PayloadEntry> entries) { super(file, bytes, entries); }

    // Entry paths may use either '/' or '\' as separator
    @Override public Pair<String, byte[]> getSysCtlConf() { String entry = StringUtils.findFirstMatching(entries.keySet(), ".*/" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "/conf/sysctl.conf"); if(entry == null) { entry = StringUtils.findFirstMatching(entries.keySet(), ".*\\\\" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "\\\\conf\\\\sysctl.conf"); if(entry == null) return null; } return Pair.of(entry, null); }
    /**
     * Unpacks the whole archive at startDir, passing along whether the build host runs Windows.
     */
    @Override public void installInto(RamDisk ramDisk, String startDir) throws IOException { ramDisk.installTarGzArchive(bytes, startDir, "", ShellUtils.runningOnWindows()); }
    @Override public PayloadType getType() { return PayloadType.REVEL; }
    /**
     * Looks for an entry ending in NAME/conf/app.conf with '/' separators, then with '\'
     * separators. Pattern.quote keeps dots in NAME literal. For "shop.tar.gz", an entry
     * "build/shop/conf/app.conf" qualifies, and only that entry is extracted and returned as text;
     * with no match the result is null.
     */
    @Override public String getAppConf() { String entry = StringUtils.findFirstMatching(entries.keySet(), ".*/" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "/conf/app.conf"); if(entry == null) { entry = StringUtils.findFirstMatching(entries.keySet(), ".*\\\\" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "\\\\conf\\\\app.conf"); if(entry == null) return null; } return ZipUtils.untarGzSingleEntryToString(bytes, entry); }
    /**
     * Fixed to run.sh, which supports requires as an archive entry.
     */
    @Override public String getCmd() { return "run.sh"; }
}
