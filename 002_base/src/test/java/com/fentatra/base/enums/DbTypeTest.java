/*
 * Checks DbType lookup by config and console names and the JDBC driver jar regexes.
 */
package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DbTypeTest {
    @Test
    void configNamesMayBeAbsentButConsoleNamesMustBeKnown() {
        assertEquals(DbType.POSTGRESQL, DbType.of("postgresql"));
        // of() passes an absent config name through as null, but rejects an unknown name.
        assertNull(DbType.of(null));
        assertThrows(FentatraException.class, () -> DbType.of("oracle"));
        assertEquals(DbType.MYSQL, DbType.fromName(DbType.MYSQL.getName()));
        // fromName() treats null as an error, unlike of().
        assertThrows(FentatraException.class, () -> DbType.fromName(null));
    }

    @Test
    void driverJarRegexMatchesBareJarNames() {
        assertTrue("mysql-connector-java-5.1.46.jar".matches(DbType.MYSQL.getJdbcDriverJarRegex()));
        // The regex covers both driver artifact names.
        assertTrue("mysql-connector-j-8.4.0.jar".matches(DbType.MYSQL.getJdbcDriverJarRegex()));
        assertTrue("WEB-INF/lib/postgresql-42.7.4.jar".matches("WEB-INF/lib/" + DbType.POSTGRESQL.getJdbcDriverJarRegex()));
        // matches() must cover the whole path, so a jar one directory deeper fails.
        assertFalse("WEB-INF/lib/x/postgresql-42.7.4.jar".matches("WEB-INF/lib/" + DbType.POSTGRESQL.getJdbcDriverJarRegex()));
        // The match is anchored at the end too, so a checksum file beside the jar is not taken.
        assertFalse("postgresql-42.7.4.jar.sha1".matches(DbType.POSTGRESQL.getJdbcDriverJarRegex()));
    }
}
