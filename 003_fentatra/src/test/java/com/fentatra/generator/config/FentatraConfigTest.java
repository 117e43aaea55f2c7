/*
 * Exercises FentatraConfig.configure on fresh configs for owner acme. It covers defaults and the
 * layering of repeated calls, list parsing and the string toMap gives back, and the rejection of
 * bad values. It also checks the JSON form of CpuCount and RamMB, the InstanceId pattern, and
 * VERSION against version.properties.
 */
package com.fentatra.generator.config;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.util.IdUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FentatraConfigTest {
    private static final Owner OWNER = new Owner("acme");

    @Test
    void absentKeysKeepDefaultsAndLaterConfigureWins() {
        FentatraConfig config = new FentatraConfig(OWNER);
        config.configure(map("apptype", "load-balanced", "cpus", "4"));
        // The second call leaves out apptype and cpus, so they keep the values the first call set.
        config.configure(map("ram", "2048"));

        assertEquals(AppType.LOAD_BALANCED, config.appType.get());
        assertEquals(4, config.cpus.get().getValue());
        assertEquals(2048, config.ram.get().getValue());
        // tmp reports its default of 1 while isSet stays false, which is how a default is told
        // from a configured value.
        assertEquals(1, config.tmp.get().getValue());
        assertFalse(config.tmp.isSet());
        assertFalse(config.debug.enabled.get());

        // When one map holds both spellings, the dotted app.type decides, whatever order the
        // HashMap iterates in.
        config.configure(map("app.type", "single-instance", "apptype", "load-balanced"));
        assertEquals(AppType.SINGLE_INSTANCE, config.appType.get());
    }

    @Test
    void parsesLists() {
        FentatraConfig config = new FentatraConfig(OWNER);
        // Items are trimmed, the empty item after the trailing comma is dropped, and the rest are
        // sorted.
        config.configure(map("instances", "vb-2, vb-1,", "logs.filter.app", "shop"));

        assertEquals("[vb-1, vb-2]", config.instances.get().toString());
        // A bare app name in the logs filter is qualified with the owner, giving acme/shop.
        assertEquals(new AppCoordinates("acme/shop", null), config.logs.filter.getFilters().get(LogsFieldName.APP));
        // toMap joins the list back with commas and no spaces.
        assertEquals("vb-1,vb-2", config.toMap().get("instances"));
    }

    @Test
    void rejectsInvalidValues() {
        // Each case uses its own fresh config, so one rejection cannot affect the next. Zero cpus
        // and negative ram count as invalid, not only non-numbers.
        assertInvalid("debug", "yes");
        assertInvalid("cpus", "two");
        assertInvalid("cpus", "0");
        assertInvalid("ram", "-1");
        assertInvalid("newrelic.licensekey", "not-a-key");
    }

    @Test
    void instanceIdsAreTheLocalVmNames() {
        // Ids generated with the vb and hv prefixes must pass, and a descriptive disk name must
        // not.
        assertTrue(InstanceId.isValid(IdUtils.generateLocallyUniqueId("vb")));
        assertTrue(InstanceId.isValid(IdUtils.generateLocallyUniqueId("hv")));
        assertFalse(InstanceId.isValid("fentatra-dev-hdd-2016.02.09_acme-shop"));
    }

    @Test
    void cpusAndRamRoundTripThroughJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Both types serialise as bare numbers, so the array gives "[3]" and RamMB gives "512".
        String json = mapper.writeValueAsString(new CpuCount[]{CpuCount.of(3)}) + mapper.writeValueAsString(RamMB.of(512));

        assertEquals("[3]512", json);
        assertEquals(3, mapper.readValue("3", CpuCount.class).getValue());
        assertEquals(512, mapper.readValue("512", RamMB.class).getValue());
    }

    @Test
    void keepsTheBuildsVersionNumbersAheadOfTheSnapshotsBuildTime() throws Exception {
        Properties properties = new Properties();
        properties.load(FentatraConfig.class.getClassLoader().getResourceAsStream("version.properties"));
        String version = FentatraConfig.VERSION.getVersion();
        // "-SNAPSHOT" becomes ".", so a project version of 1.2-SNAPSHOT requires VERSION to start
        // with "1.2.", and whatever follows is not checked.
        assertTrue(version.startsWith(properties.getProperty("version").replace("-SNAPSHOT", ".")), version);
    }

    private static void assertInvalid(String key, String value) {
        // The key=value text names the failing case in the assertion message.
        assertThrows(FentatraException.class, () -> new FentatraConfig(OWNER).configure(map(key, value)), key + "=" + value);
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
