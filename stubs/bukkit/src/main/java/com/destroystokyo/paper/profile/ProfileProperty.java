// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty, for the 9000MCAuth tests and console.
package com.destroystokyo.paper.profile;

import java.util.Objects;

/** One named, optionally signed, profile property such as "textures". */
public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public ProfileProperty(String name, String value, String signature) {
        this.name = Objects.requireNonNull(name, "ProfileProperty name can not be null");
        this.value = Objects.requireNonNull(value, "ProfileProperty value can not be null");
        this.signature = signature;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public String getSignature() { return signature; }
    public boolean isSigned() { return signature != null; }

    @Override public boolean equals(Object object) {
        return object instanceof ProfileProperty other && name.equals(other.name) && value.equals(other.value)
                && Objects.equals(signature, other.signature);
    }

    @Override public int hashCode() { return Objects.hash(name, value, signature); }
}
