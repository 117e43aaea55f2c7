package com.fentatra.generator.image;

import com.fentatra.generator.image.spec.JvmSpec;

import java.util.Objects;

/**
 * Value equality over the four settings, between any two JvmSpecs, so a fused image's settings
 * compare equal to a new spec's.
 */
public abstract class AbstractJvmSpec implements JvmSpec {

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JvmSpec)) {
            return false;
        }
        JvmSpec that = (JvmSpec) o;
        return Objects.equals(getJvmArgs(), that.getJvmArgs()) && Objects.equals(getMainClass(), that.getMainClass())
                && Objects.equals(getMainArgs(), that.getMainArgs()) && isJmx() == that.isJmx();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJvmArgs(), getMainClass(), getMainArgs(), isJmx());
    }
}
