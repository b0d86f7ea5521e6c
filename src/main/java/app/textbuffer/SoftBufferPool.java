/*
 * Keeps one shared set of soft references to BufferRecycler objects, all tied to a single
 * reference queue. The map serves as a concurrent set, and the holder class creates the one
 * instance on first use.
 */
package app.textbuffer;

import com.fasterxml.jackson.core.util.BufferRecycler;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SoftBufferPool {
    private final Map<SoftReference<BufferRecycler>, Boolean> cache = new ConcurrentHashMap<>();
    private final ReferenceQueue<BufferRecycler> referenceQueue = new ReferenceQueue<>();

    private static final class InstanceHolder {
        static final SoftBufferPool INSTANCE = new SoftBufferPool();
    }

    // Public instance accessor
    public static SoftBufferPool getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void expungeStaleReferences() {
        Reference<? extends BufferRecycler> referenceFromQueue;
        while ((referenceFromQueue = this.referenceQueue.poll()) != null) {
            this.cache.remove(referenceFromQueue);
        }
    }

    public SoftReference<BufferRecycler> register(BufferRecycler allocator) {
        // Passing the queue makes the collector enqueue this reference once it clears the
        // recycler. After each registration, expungeStaleReferences drains the queue and drops
        // those cleared entries from the map.
        SoftReference<BufferRecycler> ref = new SoftReference<>(allocator, referenceQueue);
        cache.put(ref, true);
        // Clean up any stale references
        expungeStaleReferences();
        return ref;
    }
}
