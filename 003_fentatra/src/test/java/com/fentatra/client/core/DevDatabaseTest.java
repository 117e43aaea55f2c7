package com.fentatra.client.core;

import com.fentatra.client.core.api.command.DbResult;
import com.fentatra.generator.TestPayloads;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
    void runReturnsAWorkingJdbcUrlAndKillStopsTheDevVm(String dbType, String urlPrefix) throws Exception {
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

                fentatra.kill(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-db")));
                assertThrows(SQLException.class, () -> DriverManager.getConnection(db.getUrl(), db.getUser(), db.getPassword()));
            } finally {
                // Removing the app also kills what still runs and destroys its dev VM
                fentatra.rm(ConsoleFixture.commandConfig(fentatra, console.config("app", "devjobs-db")));
                DevJobsTest.stopDevAgent(console.basedir);
            }
        }
    }
}
