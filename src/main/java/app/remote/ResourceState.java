/*
 * Load states: PENDING until a request finishes, then SUCCESS or ERROR.
 */
package app.remote;

public enum ResourceState {
    PENDING, SUCCESS, ERROR
}
