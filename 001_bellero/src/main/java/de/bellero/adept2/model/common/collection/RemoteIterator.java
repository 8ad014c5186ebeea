package de.bellero.adept2.model.common.collection;

/**
 * An iterator over results that a service hands out in parts. Its members come with the code that
 * iterates.
 *
 * @param <T> the type of the parts
 */
public interface RemoteIterator<T> {
}
