/*
 * Holds the settings for one JDBC connection: a URL, a properties bag, source and target dialect
 * names and a schema name. Lombok generates the getters, setters and toString. Equality and
 * hashing look only at the URL and the properties, so two instances with different dialects or
 * schema compare equal.
 */
package com.wellebex.lightdb.unisql.model;

import java.util.Objects;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class JdbcProperties {

    private String url;
    private String sourceDialect;
    private String targetDialect;
    private String schemaName;
    private Properties properties;

    public JdbcProperties(String url, Properties properties) {
        this.url = url;
        this.properties = properties;
    }

    public JdbcProperties() {
    }

    /**
     * Builds a copy through the setters; the Properties object itself is shared, so a change made
     * through one instance shows in the other.
     */
    public JdbcProperties copy() {
        JdbcProperties newJdbcProperties = new JdbcProperties();

        newJdbcProperties.setUrl(this.getUrl());
        newJdbcProperties.setSourceDialect(this.getSourceDialect());
        newJdbcProperties.setTargetDialect(this.getTargetDialect());
        newJdbcProperties.setSchemaName(this.getSchemaName());
        newJdbcProperties.setProperties(this.getProperties());

        return newJdbcProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JdbcProperties that = (JdbcProperties) o;
        return Objects.equals(url, that.url) &&
               Objects.equals(properties, that.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, properties);
    }

    /**
     * Builds a new DbDialect from the target dialect name on each call; nothing is cached.
     */
    public DbDialect getTargetDbDialect() {
        return new DbDialect(targetDialect);
    }
}
