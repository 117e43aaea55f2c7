/*
 * Describes a tar.gz application whose top-level folder is named after the archive and which
 * contains run.sh. It finds conf/sysctl.conf and conf/app.conf by regex over the entry names,
 * trying forward-slash paths first and then backslash paths. The app.conf text is read straight
 * from the archive bytes. The whole archive is unpacked into the data directory and run.sh is
 * started.
 */
package com.fentatra.generator.app.tarball;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.initrd.PayloadWriter;
import com.fentatra.generator.payload.AbstractPayload;
import com.fentatra.generator.payload.ArchiveKind;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public final class RevelPayload extends AbstractPayload implements TarballPayload {

    public RevelPayload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);
    }

    @Override
    public final PayloadType getPayloadType() {
        return PayloadType.REVEL;
    }

    @Override
    public final Pair<String, byte[]> getConfigFile() {
        final String pathSysctl = ".*/" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "/conf/sysctl.conf";
        String sysctl = StringUtils.findFirstMatching(entries.keySet(), pathSysctl);
        if (sysctl == null) {
            // Fallback for entries stored with backslash separators: the Java literal ".*\\\\" is
            // the regex ".*\\", which matches one literal backslash.
            sysctl = StringUtils.findFirstMatching(entries.keySet(), ".*\\\\" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "\\\\conf\\\\sysctl.conf");
            if (sysctl == null) {
                return null;
            }
        }

        // Only the matching entry name is returned; the content half of the pair is null.
        return Pair.of(sysctl, null);
    }

    @Override
    public final void writeTo(PayloadWriter writer, String initrdDataDirectory) throws IOException {
        // Unpacks the whole tar.gz into the data directory with an empty prefix, passing along
        // whether the generator is running on Windows.
        writer.addTarGz(bytes, initrdDataDirectory, "", ShellUtils.runningOnWindows());
    }

    public static boolean matchesTarGz(String scriptPath, int type, Map<String, PayloadEntry> entries, boolean isUserFentatra) {
        // This name check runs first, so the indexOf below always finds ".tar.gz".
        if (!scriptPath.endsWith(".tar.gz")) {
            return false;
        }
        // e.g. "shop.tar.gz" matches only if the entry keys contain exactly "run.sh" and "shop",
        // and the user flag is off.
        if (ArchiveKind.TAR_GZ == type
                && entries.keySet().contains("run.sh")
                && entries.keySet().contains(scriptPath.substring(0, scriptPath.indexOf(".tar.gz")))
                && !isUserFentatra) {
            return true;
        }
        return false;
    }

    @Override
    public final String getStartScriptName() {
        return "run.sh";
    }

    @Override
    public final String readAppConf() {
        final String pathAppConf = ".*/" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "/conf/app.conf";
        String appConf = StringUtils.findFirstMatching(entries.keySet(), pathAppConf);
        if (appConf == null) {
            appConf = StringUtils.findFirstMatching(entries.keySet(), ".*\\\\" + Pattern.quote(name.substring(0, name.indexOf(".tar.gz"))) + "\\\\conf\\\\app.conf");
            if (appConf == null) {
                return null;
            }
        }

        // Extracts just the matched entry from the gzipped tar bytes as a string.
        return ZipUtils.untarGzSingleEntryToString(bytes, appConf);
    }

}
