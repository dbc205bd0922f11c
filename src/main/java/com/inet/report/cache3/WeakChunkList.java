package com.inet.report.cache3;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements a list that stores items as weak references.
 *
 * @param <E> the type of items stored in the list
 */
public class WeakChunkList<E> extends AbstractList<E> {

    /**
     * The size of every chunk, i.e. the number of elements that every chunk stores.
     */
    private static final int CHUNK_SIZE = 256;

    /**
     * Marker object used in place of {@code null} because the weak reference construct cannot contain {@code null}.
     */
    private static final Object NULL_MARKER = new Object();

    /**
     * In order save space, this list is chunked, i.e. at most CHUNK_SIZE items are stored in the same chunk, which is
     * just an array. Unused chunks are lazily initialized.
     */
    private final ArrayList<WeakReference<E>[]> chunks;

    /**
     * May exceed the slots actually written; any index below size without a stored reference reads
     * as defaultValue.
     */
    private int size;

    /**
     * Value to be returned on {@code get()} when the weak reference {@code .get()} returns null, i.e. the item
     * referenced has been garbage collected.
     */
    private final E defaultValue;

    public WeakChunkList() {
        this(null);
    }

    /**
     * @param defaultValue value to be returned on {@code get()} when the weak reference can no longer reference an item
     * (meaning the item has been garbage collected).
     */
    public WeakChunkList(E defaultValue) {
        this(0, defaultValue);
    }

    /**
     * @param size the initial size, excluding default values, if any
     * @param defaultValue value to be returned on {@code get()} when the weak reference can no longer reference an item
     * (meaning the item has been garbage collected).
     */
    public WeakChunkList(int size, E defaultValue) {
        chunks = new ArrayList<>();
        // No chunks are allocated here, so with a size above 0 every index below size reads as
        // defaultValue until it is set.
        this.size = size;
        this.defaultValue = defaultValue;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean add(E e) {
        WeakReference<E>[] chunk = getChunk(size);
        // A new chunk is created when size reaches a multiple of 256; e.g. size 256 goes to chunk
        // 1, offset 0.
        chunk[size++ % CHUNK_SIZE] = toReference(e);
        return true;
    }

    @Override
    public E get(int index) {
        checkRange(index);
        WeakReference<E>[] chunk = getChunk(index);
        // e.g. index 300 reads chunk 1 (300 / 256), offset 44 (300 % 256).
        return dereference(chunk[index % CHUNK_SIZE]);
    }

    @Override
    public E set(int index, E element) {
        checkRange(index);
        final WeakReference<E>[] chunk = getChunk(index);
        final int offset = index % CHUNK_SIZE;
        E oldValue = dereference(chunk[offset]);
        chunk[offset] = toReference(element);
        return oldValue;
    }

    @Override
    public void clear() {
        // Drops all chunks; defaultValue is kept for later use.
        chunks.clear();
        size = 0;
    }

    private void checkRange(int index) throws IndexOutOfBoundsException {
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }

    @Nonnull
    private WeakReference<E> toReference(E object) {
        // Null is stored as NULL_MARKER, which a static field keeps reachable, so a stored null
        // can be told apart from a collected item.
        return new WeakReference<>((E)(object == null ? NULL_MARKER : object));
    }

    @Nullable
    private E dereference(@Nullable WeakReference<E> weakRef) {
        // A null reference means the slot was never written.
        if (weakRef == null) {
            return defaultValue;
        }
        Object v = weakRef.get();
        if (v == null) {
            return defaultValue;
        }
        if (v == NULL_MARKER) {
            return null;
        }
        //noinspection unchecked
        return (E)v;
    }

    @Nonnull
    private WeakReference<E>[] getChunk(int index) {
        int chunkIndex = index / CHUNK_SIZE;
        if (chunkIndex < chunks.size()) {
            final WeakReference<E>[] chunk = chunks.get(chunkIndex);
            // A null entry is a gap placeholder from addChunk; its array is created on first
            // access.
            if (chunk == null) {
                @SuppressWarnings("unchecked")
                final WeakReference<E>[] newChunk = (WeakReference<E>[])new WeakReference[CHUNK_SIZE];
                chunks.set(chunkIndex, newChunk);
                return newChunk;
            }
            return chunk;
        }
        return addChunk(chunkIndex);
    }

    @Nonnull
    private WeakReference<E>[] addChunk(int chunkIndex) {
        // Pads with null placeholders so each chunk sits at its own index; e.g. with size 1000 and
        // an empty list, setting index 600 leaves chunks 0 and 1 as null and adds chunk 2.
        while (chunkIndex > chunks.size()) {
            chunks.add(null);
        }
        @SuppressWarnings("unchecked")
        final WeakReference<E>[] newChunk = (WeakReference<E>[])new WeakReference[CHUNK_SIZE];
        chunks.add(newChunk);
        return newChunk;
    }
}
