/*
 * Caches search results per position in a fixed pool of entries, reached through a bucket table of
 * int heads indexed by the masked hash key. Entries in one bucket form a chain through nextIndex,
 * and lockKey tells the positions in a chain apart. allocate sizes both arrays on a background
 * thread from the heap limit, and store and both probes do nothing until that thread sets
 * allocated. New entries take pool slots in order, restarting from slot 0 once the pool is used
 * up. A successful probe leaves its result in current.
 */
package app.engine;

import android.os.SystemClock;
import android.util.Log;

import tellelio.app.TriDChess.SceneState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

public class TranspositionTable
{

    private Entry[] entries;

    /**
     * One int per bucket: -1 when the bucket is empty, otherwise the pool index of the first entry
     * in its chain.
     */
    private IntBuffer table;

    /**
     * Holds the entry a probe chose, for the caller to read after probeDeep or probeShallow
     * returns true. store also overwrites it while walking a chain.
     */
    public Entry current;

    private int elementCount;
    /**
     * Bucket count less one. elementCount is 2097152 / i with i a power of two, so factor 1 gives
     * 2097152 buckets and mask 0x1FFFFF, and hashKey & mask picks a bucket in range.
     */
    private int mask;

    private int tableSize;

    private ByteBuffer tableBuffer;

    private byte[] buffer;
    private boolean allocated;
    private HashAllocator thread;
    private boolean initialized;

    // debug
    private boolean[] logEnabled;

    /**
     * One cached result. hashKey holds the masked bucket index, which store uses to empty that
     * bucket when the slot is reused. nextIndex is the pool index of the next entry in the same
     * chain, or -1 at its end.
     */
    public class Entry
    {

        public int hashKey;   // index into table

        public long lockKey;

        public int score;
        public byte depth;
        public int move;
        /**
         * Compared as a number in store: at equal depth, an old entry whose bound is at least the
         * new one is kept.
         */
        public byte bound;

        public int nextIndex;

        public Entry(int hashKey, long lockKey, int score, byte depth, int move, byte bound, int nextIndex)
        {
            this.hashKey = hashKey;
            this.lockKey = lockKey;
            this.score = score;
            this.depth = depth;
            this.move = move;
            this.bound = bound;
            this.nextIndex = nextIndex;
        }

        public void update(int hashKey, long lockKey, int score, byte depth, int move, byte bound, int nextIndex)
        {


            this.hashKey = hashKey;
            this.lockKey = lockKey;
            this.score = score;
            this.depth = depth;
            this.move = move;
            this.bound = bound;
            this.nextIndex = nextIndex;

        }
    }

    /**
     * Leaves allocated false, so the table does nothing until allocate has run and its thread has
     * finished.
     */
    public TranspositionTable(boolean[] logEnabled)
    {
        this.mask = 0;
        this.tableBuffer = null;
        this.buffer = new byte[256];
        this.allocated = false;
        this.thread = null;
        this.initialized = false;
        this.logEnabled = logEnabled;
        this.nextSlot = 0;
        this.keyBuffer = ByteBuffer.allocateDirect(4);
        ((Buffer) this.keyBuffer).position(0);
        this.keyView = this.keyBuffer.asIntBuffer();
        this.lockBuffer = ByteBuffer.allocateDirect(8);
        ((Buffer) this.lockBuffer).position(0);
        this.lockView = this.lockBuffer.asLongBuffer();
    }

    class HashAllocator extends Thread
    {

        TranspositionTable owner;
        private boolean clearFlag;

        @Override
        public void run()
        {
            this.owner.allocateHashTable(this.clearFlag);
        }
    }

    /**
     * Starts the thread that allocates the table. store and the probes do nothing until it is done.
     */
    public void allocate()
    {
        this.thread = new HashAllocator();
        this.thread.owner = this;
        this.thread.start();
    }

    private void allocateHashTable(boolean clear)
    {
        boolean allocated = false;
        int i = 1;

        if (this.logEnabled[0]) {
            Log.d("TriDChess", "TranspositionHashMap.allocateHashTable()");
        }
        if (this.logEnabled[0]) {
            Log.d("TriDChess", "**********MAX MEMORY:" + Runtime.getRuntime().maxMemory() + "  Total:" + Runtime.getRuntime().totalMemory() + "  Free:" + Runtime.getRuntime().freeMemory());
        }
        // Size factor from the heap limit less 15728640 bytes. Any heap above 25728640 bytes gives
        // 1, and exactly 25728640 gives 10000000 / 10000000 + 1 = 2.
        i = (int)(10000000.0D / (Runtime.getRuntime().maxMemory() - 15728640.0D) + 1.0D);

        // round the size factor up to a power of two
        while ((i & -i) != i)
        {
            i++;
        }
        // A factor at or below 0, as from a heap under 15728640 bytes, is raised to 1.
        if (i <= 0) {
            i = 1;
        }
        if (this.logEnabled[0]) {
            Log.d("TriDChess", "@@@ Hash Size Factor = " + i);
        }
        this.tableSize = (500000 / i);

        allocated = true;

        try
        {
            this.entries = new Entry[this.tableSize];
            System.gc();
            SystemClock.uptimeMillis();
        } catch (OutOfMemoryError er) {
            allocated = false;
            if (this.logEnabled[0]) {
                Log.d("TriDChess", "#### TranspositionHashMap.allocateHashTable();   Allocate Hash Table failed");
            }
            er.printStackTrace();
        }

        if (allocated)
        {
            if (this.logEnabled[0]) {
                Log.d("TriDChess", "**********Transposition table allocated");
            }

            this.elementCount = (2097152 / i);



            this.mask = (this.elementCount - 1);

            try
            {
                // Four bytes per bucket, one int each. If this fails, the pool is dropped too, so
                // neither array is kept half set up.
                this.tableBuffer = ByteBuffer.allocateDirect(this.elementCount * 4);
            }
            catch (OutOfMemoryError error)
            {
                allocated = false;
                this.entries = null;
                if (this.logEnabled[0]) {
                    Log.d("TriDChess", "#### FAILED TranspositionHashMap.allocateHashTable();   ByteBuffer.allocateDirect()");
                }
                System.gc();
                error.printStackTrace();
            }

            if (allocated)
            {

                ((Buffer) this.tableBuffer).position(0);
                this.table = this.tableBuffer.asIntBuffer();
                ((Buffer) this.table).position(0);

                SystemClock.uptimeMillis();

                int j = 0;
                while (j < this.table.capacity())
                {
                    this.table.put(-1);

                    j++;
                }

                // Set only after every bucket holds -1, so store and the probes never see a partly
                // filled table.
                this.allocated = true;
                if (this.logEnabled[0]) {
                    Log.d("TriDChess", "Success allocating Hash Table - ElementCount:" + this.elementCount + "  HashTable:" + this.tableSize);
                }
            }
        }
        if (this.logEnabled[0]) {
            Log.d("TriDChess", "**********MAX MEMORY:" + Runtime.getRuntime().maxMemory() + "  Total:" + Runtime.getRuntime().totalMemory() + "  Free:" + Runtime.getRuntime().freeMemory());
        }
    }


    public void clear()
    {
        this.tableBuffer = null;
        this.current = null;
        this.entries = null;
        this.table = null;
        this.thread = null;
    }

    private int index;
    private boolean found;
    private boolean isNewSlot;
    private int prevIndex;
    private int nextIndex;
    private int bestDepth;
    private int bestIndex;
    /**
     * Next pool index that store hands out for a new entry. It runs up to tableSize and then
     * restarts, so slot 0 is reused.
     */
    private int nextSlot;
    private ByteBuffer keyBuffer;//int
    private IntBuffer keyView;
    private ByteBuffer lockBuffer;//long
    private LongBuffer lockView;



    /**
     * Appends an entry for lockKey to the chain of bucket hashKey & mask, or replaces a matching
     * one in place. A match is kept instead if it is deeper, or equally deep with a bound at least
     * as large. For example, a stored depth 5 beats a new depth 4, and nothing is written.
     */
    public void store(int hashKey, long lockKey, int score, int depth, int move, byte bound, boolean clear)
    {
        if (this.allocated)
        {

            int index = hashKey & this.mask;

            this.index = this.table.get(index);


            this.found = true;
            this.isNewSlot = false;
            this.prevIndex = -1;
            this.nextIndex = -1;
            // march down entry list and see if this position already exists with >= depth (replacement strategy)
            while ((this.index >= 0))
            {
                this.current = this.entries[this.index];
                // With clear set, a same-position entry of another depth counts as no match. The
                // walk goes on, and a separate entry for this depth is appended.
                if ((lockKey != this.current.lockKey) || ((clear) && (this.current.depth != depth)))
                {

                    this.prevIndex = this.index;
                    this.index = this.current.nextIndex;
                }
                else
                {
                    if ((depth < this.current.depth) || ((depth == this.current.depth) && (bound >= this.current.bound)))
                    {
                        this.found = false;
                        break;
                    }
                    else
                    {
                        this.nextIndex = this.current.nextIndex;
                        break;
                    }
                }
            }

            // position not in the list - take the next slot, wrapping at the end
            if (this.index < 0)
            {
                this.isNewSlot = true;
                this.index = this.nextSlot++;
                // For example, with 500000 slots the index 500000 becomes 0 and nextSlot becomes
                // 1.
                if (this.index >= this.tableSize)
                {
                    this.nextSlot = 1;
                    this.index = 0;
                    SceneState.log("############################ WRAP " + this.tableSize);
                }
            }

            // store record if is a new one - or depth > replacement depth
            if (this.found)
            {
                // exchange node - from root, new node points to current node
                if (this.prevIndex >= 0) {
                    // After a walk past other entries, prevIndex is the last one visited, so a new
                    // entry goes on the chain end. For an in-place replacement, this rewrites the
                    // link the predecessor already had.
                    this.entries[this.prevIndex].nextIndex = this.index;
                }
                if (this.entries[this.index] == null)
                {

                    this.entries[this.index] = new Entry(index, lockKey, score, (byte) depth, move, bound, this.nextIndex);

                }
                else
                {
                    // A reused slot still belongs to an older bucket. That whole bucket is
                    // emptied, not just this slot's link, so other entries chained there drop out
                    // of lookups.
                    if (this.isNewSlot)
                    {
                        // removing previous occupancy on the root table
                        this.table.put(this.entries[this.index].hashKey, -1);

                    }
                    this.entries[this.index].update(index, lockKey, score, (byte) depth, move, bound, this.nextIndex);
                }
                // point table node to new node
                if (this.table.get(index) < 0)
                {
                    this.table.put(index, this.index);
                }
            }
            return;
        }
    }

    /**
     * Finds the deepest entry in the chain with this lockKey and reports a hit only if its depth
     * is at least the requested one. For example, with depths 3 and 6, a request of 5 picks 6 and
     * a request of 7 finds nothing.
     */
    public boolean probeDeep(int hashKey, long lockKey, int depth)
    {
        boolean found = false;
        if (this.allocated)
        {
            int key = hashKey & this.mask;
            this.bestDepth = -1;
            this.bestIndex = -1;
            this.index = this.table.get(key);

            while (this.index >= 0)
            {
                this.current = this.entries[this.index];
                if ((this.current.lockKey == lockKey) && (this.current.depth > this.bestDepth))
                {
                    this.bestDepth = this.current.depth;
                    this.bestIndex = this.index;
                }
                this.index = this.current.nextIndex;
            }
            if (this.bestIndex >= 0)
            {
                if (this.entries[this.bestIndex].depth >= depth)
                {
                    this.current = this.entries[this.bestIndex];
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Finds the deepest matching entry whose depth is at most the requested one, and any such
     * entry is a hit. For example, with depths 3 and 6, a request of 5 picks 3.
     */
    public boolean probeShallow(int hashKey, long lockKey, int depth)
    {
        boolean found = false;
        if (this.allocated)
        {
            int i = hashKey & this.mask;

            this.bestDepth = -1;
            this.bestIndex = -1;
            this.index = this.table.get(i);
            while (this.index >= 0)
            {
                this.current = this.entries[this.index];
                if ((this.current.lockKey == lockKey) && (this.current.depth <= depth) && (this.current.depth > this.bestDepth))
                {
                    this.bestDepth = this.current.depth;
                    this.bestIndex = this.index;
                }
                this.index = this.current.nextIndex;
            }
            if (this.bestIndex >= 0)
            {
                this.current = this.entries[this.bestIndex];
                found = true;
            }
        }
        return found;
    }
}
