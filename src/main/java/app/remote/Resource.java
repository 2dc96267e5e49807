/*
 * Immutable pairing of a load state with its value, as published by CachedJsonLoader, which leaves
 * the value null for PENDING and ERROR.
 */
package app.remote;

import java.util.Objects;

public final class Resource<T> {
    private final ResourceState state;
    private final T value;

    public Resource(ResourceState state, T value) {
        this.state = state;
        this.value = value;
    }

    public final ResourceState getState() {
        return state;
    }

    public final T getValue() {
        return value;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof Resource) {
                Resource resource = (Resource)other;
                // Two resources are equal when both state and value match, so two PENDING results
                // with null values are equal.
                if (Objects.equals(this.state, resource.state) && Objects.equals(this.value, resource.value)) {
                    return true;
                }
            }

            return false;
        }
    }

    public int hashCode() {
        ResourceState state = this.state;
        // For example, a null state and a null value give 0 * 31 + 0 = 0.
        int stateHash = (state != null ? state.hashCode() : 0) * 31;
        Object value = this.value;
        int valueHash;
        if (value != null) {
            valueHash = value.hashCode();
        } else {
            valueHash = 0;
        }

        return stateHash + valueHash;
    }

    public String toString() {
        return "Resource(state=" + this.state + ", value=" + this.value + ")";
    }
}
