/*
 * Choices of album collection, each mapped by CollectionRepository to an endpoint path and a
 * storage setting.
 */
package app.remote;

public enum CollectionType {
    BY_YEAR, RECOMMENDED, MOST_POPULAR, FAVORITES
}
