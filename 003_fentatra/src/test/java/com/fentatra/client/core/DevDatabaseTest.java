package com.fentatra.client.core;

import com.fentatra.base.util.IOUtils;
import com.fentatra.client.core.api.command.DbResult;
import com.fentatra.generator.TestPayloads;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A dev run of an image with a PostgreSQL or MySQL database, on the VirtualBox stand-in's dev VM,
 * which forwards to the local PostgreSQL or MariaDB that .ci/run sets up. The client waits for the
 * database with no time limit, hence the timeout.
 */
class DevDatabaseTest {

    @ParameterizedTest
    @CsvSource({"postgresql, jdbc:postgresql://localhost:", "mysql, jdbc:mysql://localhost:"})
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void runReturnsAWorkingJdbcUrlOpenConnectsAndKillStopsTheDevVm(String dbType, String urlPrefix) throws Exception {
        try (ConsoleFixture console = new ConsoleFixture()) {
            Fentatra fentatra = console.client(console.config(), false);
            String payload = TestPayloads.jar(console.basedir, "devdb-1.0.jar").getPath();
            try {
                DbResult db = fentatra.run(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-db", "payload", payload,
                        "db.type", dbType, "ports.http", "18080", "healthcheck.timeout", "30"))).getDb();
                assertTrue(db.getUrl().startsWith(urlPrefix), db.getUrl());
                try (Connection connection = DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword());
                     PreparedStatement statement = connection.prepareStatement("SELECT current_user LIKE ?, ? * 2")) {
                    statement.setString(1, "fentatra-dev-db%"); // MariaDB appends @host
                    statement.setInt(2, 21);
                    ResultSet result = statement.executeQuery();
                    assertTrue(result.next() && result.getBoolean(1));
                    assertEquals(42, result.getInt(2));
                }
                // As the Maven plugin passes it: the app and the project's payload.
                List<String> open = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), DevDatabaseTest.class.getName()));
                for (Map.Entry<String, String> entry : console.config("app", "devjobs-db", "payload", payload, "db", "true").entrySet()) {
                    open.add(entry.getKey() + "=" + entry.getValue());
                }
                File log = new File(console.basedir, "open.log");
                Process process = new ProcessBuilder(open).redirectInput(new File("/dev/null")).redirectErrorStream(true).redirectOutput(log).start();
                assertEquals(0, process.waitFor(), () -> IOUtils.copyToString(log));

                fentatra.kill(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-db")));
                assertThrows(SQLException.class, () -> DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword()));
            } finally {
                // Removing the app also kills what still runs and destroys its dev VM
                fentatra.rm(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-db")));
                DevJobsTest.stopDevAgent(console.basedir);
            }
        }
    }

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void onANatNetworkTheDevDatabaseStaysReachableWhenAnotherAppRunsUntilKill() throws Exception {
        try (ConsoleFixture console = new ConsoleFixture()) {
            Fentatra fentatra = ConsoleFixture.client(console.config(), false);
            try {
                DbResult db = fentatra.run(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-nat", "payload", TestPayloads.jar(console.basedir, "devnat-1.0.jar").getPath(),
                        "db.type", "postgresql", "ports.http", "18081", "healthcheck.timeout", "30", "virtualbox.natnetwork", "true"))).getDb();
                fentatra.run(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-nat2", "payload", TestPayloads.jar(console.basedir, "devnat2-1.0.jar").getPath(),
                        "ports.http", "18082", "healthcheck.timeout", "30", "virtualbox.natnetwork", "true")));
                DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword()).close();

                fentatra.kill(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-nat", "virtualbox.natnetwork", "true")));
                assertThrows(SQLException.class, () -> DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword()));
            } finally {
                fentatra.rm(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-nat", "virtualbox.natnetwork", "true")));
                fentatra.rm(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-nat2", "virtualbox.natnetwork", "true")));
                DevJobsTest.stopDevAgent(console.basedir);
            }
        }
    }

    /**
     * The open job with db=true in a JVM of its own whose stdin is empty: the database client it
     * starts reads its commands from there, so it ends as soon as it has connected, and one that
     * can't connect fails the job. Arguments: the config as key=value.
     */
    public static void main(String[] args) {
        Map<String, String> config = new HashMap<String, String>();
        for (String arg : args) {
            config.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        }
        Fentatra fentatra = ConsoleFixture.client(config, false);
        fentatra.open(ConsoleFixture.commandConfig(fentatra, config));
    }
}
