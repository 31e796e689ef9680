package org.dorvilin.fcs_files.events;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.dorvilin.io.DoubleFile;

/**
 * This class implements IEvents for a single channel of double values held in a file.
 *
 * A read only Events reads an existing events file.  A writable Events writes to a
 * temporary file that is deleted on exit.
 *
 * Methods are not synchronized since the Events is meant to be sequentially
 * accessed by a single thread.
 *
 */
public class Events implements IEvents {

    public static final int INPUTSTREAM_BUFFER_SIZE = Integer.MAX_VALUE;

    protected static final Logger logger = Logger.getLogger(Events.class.getPackage().getName());

    /**
     * Weak references to the tracked open events.
     */
    protected static HashSet<WeakReference<Events>> openEvents = new HashSet<WeakReference<Events>>();

    protected static Thread monitorThread;

    /**
     * Tracked events grouped by the id of the thread that opened them.
     */
    protected static Map<Long,HashSet<WeakReference<Events>>> eventsByThread = new HashMap<Long, HashSet<WeakReference<Events>>>();
    protected HashSet<WeakReference<Events>> threadEvents;

    public static final int UPDATES = 10000;

    /**
     * The number of milliseconds at which one may want to complain about an open handle.
     */
    public static final long LONG_OPEN_EVENTS = 4000;

    /**
     * A string describing what the Events is.
     */
    protected String name;

    /**
     * The DISK location of the Event.
     */
    protected final File eventFile;

    /**
     * An inputStream used only when opening the file in a readOnly mode.
     */
    protected FileInputStream fileInputStream;
    protected RandomAccessFile randomAccessFile;

    /**
     * The channel is used internally by the class to make buffered file reads/writes.
     */
    protected FileChannel fileChannel;

    /**
     * True if the file is readOnly, false if writing is being done to the file.
     */
    protected boolean readOnly;

    /**
     * True if the double values are sorted.  (in ascending order)
     */
    protected boolean isSorted = false;

    /**
     * True once close has been called.
     * The readOnly and eventsFile persist after close is called.
     */
    protected boolean closed = false;

    protected int writeCounter = 0;

    /**
     * The time the Events was opened; set (not null) only when the Events is tracked.
     */
    protected Long openTime;

    protected WeakReference<Events> thisAsWeak;
    protected Long openedByThreadId;


    /**
     * This constructor assume the events file exist for reading.
     *
     * @param eventFile
     * @throws IOException
     */
    public Events(File eventFile) throws IOException {
        // The reader is tracked under the calling thread.
        initFromFile(eventFile);
        this.eventFile = eventFile; 
   }

    /**
     * Flushes first so that the new read-only reader sees this instance's buffered writes.
     */
    public IEvents openNew() throws IOException {
        flush();
        return new Events(eventFile);
    }

    protected void initFromFile(File eventFile) throws IOException {
        readOnly = true;
        fileInputStream = new FileInputStream(eventFile);
        fileChannel = fileInputStream.getChannel();
        doubleFile = new DoubleFile(fileChannel);
        track();
    }

    protected DoubleFile doubleFile;

    /**
     * This constructor is used to create a writeable Events backed by a temporary file.
     *
     * @param maxEvents
     * @throws IOException
     */
    public Events(int maxEvents) throws IOException {
        // Writable Events are not tracked, so openTime and threadEvents stay null.
        readOnly = false;
        eventFile = File.createTempFile("tempEvents", "evt");
        eventFile.deleteOnExit();

        randomAccessFile =  new RandomAccessFile(eventFile, "rw");
        fileChannel = randomAccessFile.getChannel();
        doubleFile = new DoubleFile(fileChannel, "rwa");
    }

    /**
     * Closes the Events when it is collected, and deletes its file if it is the writable owner of
     * a temporary file; a read-only reader leaves the file to its owner. The weak tracking
     * references do not prevent this.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        close();
        if (!readOnly) {
            eventFile.delete();
        }
        System.err.println("Events finalized");

    }

    /**
     * Limits the reader to the first numberOfEvents * 8 bytes, for example 8000 bytes for 1000
     * events.
     */
    protected Events(File eventFile, int numberOfEvents) throws IOException {
        readOnly = true;
        this.eventFile = eventFile;
        fileInputStream = new FileInputStream(eventFile);
        fileChannel = fileInputStream.getChannel();

        // numberOfEvents could be larger than the actual number of events held in
        // the file; the length is taken back from the DoubleFile.
        doubleFile = new DoubleFile(fileChannel, 0, numberOfEvents * MemoryEvents.BYTES_PER_DOUBLE); 
        numberOfEvents = (int)doubleFile.getRelativeLength();
        track();
    }

    public Events readOnly() throws IOException {
        // Returns a read-only reader sized to the current event count.
        return new Events(eventFile, getNumberOfEvents());
    }

    public File getEventFile() {
        return eventFile;
    }

    public File getFile() {
        return getEventFile();
    }


    public File writeToDisk() throws IOException {
        flush();
        if (!readOnly) {
            // force(true) writes both file content and metadata to storage, after the flush has
            // handed the buffered values to the file. A read-only file has nothing to force.
            fileChannel.force(true);
        }
        return getEventFile();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double get(int eventNumber) throws IOException {
        return doubleFile.get(eventNumber);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getNumberOfEvents() {
        return (int)doubleFile.getRelativeLength(); 
    }

    public static Events[] createEventChannels(int numberOfChannels,
            int numberOfEvents) throws IOException {

        Events[] events = new Events[numberOfChannels];

        for (int channel = 0; channel < numberOfChannels; channel++) {
            events[channel] = new Events(numberOfEvents);
        }
        return events;
    }

    public void set(int eventNumber, double value) throws IOException {
        doubleFile.put(eventNumber, value);
    }

    public double get() throws IOException {
        return doubleFile.get();
    }

    public void put(double value) throws IOException {
        doubleFile.put(value);
    }

    public void setPosition(int eventNumber) throws IOException {
        // Only this method checks for a closed Events.
        if (closed) {
            throw new IOException("Closed. Position could not be set.");
        }
        doubleFile.setRelativePosition(eventNumber);
    }

    public double[] values() throws IOException {
        double[] results = new double[getNumberOfEvents()];
        values(results);
        return results;
    }

    public void values(double[] eventsArray) throws IOException {
        doubleFile.get(eventsArray);
    }

    public double[] sortedValues() throws IOException {
        double[] results = values();
        Arrays.sort(results);
        return results;
    }

    public void sortedValues(double[] eventsArray) throws IOException {
        values (eventsArray);
        Arrays.sort(eventsArray);
    }

    public void close() throws IOException {
        // Set first so that isClosed reports true even if one of the closes below throws.
        closed = true;
        doubleFile.close();

        if (fileChannel != null) {
            fileChannel.close();
            // Nulled so that a second close skips these handles.
            fileChannel= null;
        }
        if (fileInputStream != null) {
            fileInputStream.close(); 
            fileInputStream = null;
        }
        if (randomAccessFile != null) {
            randomAccessFile.close();
            randomAccessFile = null;
        }
        // A tracked reader is no longer reported as open.
        if (thisAsWeak != null) {
            untrack();
        }
    }

    public void flush() throws IOException {
        if (doubleFile != null) {
                doubleFile.flush();
        }
    }

    public long openedFor() {
        Long openedAt = openTime;
        // Untracked Events report 0.
        if (openedAt == null) {
            return 0;
        }
        else {
            return System.currentTimeMillis() - openedAt.longValue();
        }
    }

    public long eventsFileSize() {
        if (eventFile == null) {
            return 0;
        }
        else {
            return eventFile.length();
        }
    }

    public long memorySize() {
        return doubleFile.getAbsoluteBufferSize();
    }

    public String eventsFilePath() {
        if (eventFile == null) {
            return null;
        }
        else {
            return eventFile.getPath();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isWrapped() {
        return false;
    }

    protected void track() {
        openedByThreadId = getThreadId();
        // The same WeakReference instance is used for adding and removing. WeakReference compares
        // by identity, so a new one would not match.
        thisAsWeak =  new WeakReference<Events>(this);
        threadEvents = getThreadEvents(openedByThreadId);
        trackAsOpened();
        trackEventsToThread();
    }

    protected void trackAsOpened() {
        openTime = System.currentTimeMillis();
        synchronized (openEvents) {
            openEvents.add(thisAsWeak);
        }
    }

    protected void trackEventsToThread() {
        synchronized (threadEvents) {
            threadEvents.add(thisAsWeak);
        }
    }

    protected void untrack() {
        trackAsClosed();
        untrackEventsToThread();
    }
    
     protected void untrackEventsToThread() {
        synchronized (threadEvents) {
           threadEvents.remove(thisAsWeak);
        }
    }
    

    protected void trackAsClosed() {
        synchronized (openEvents) {
            openEvents.remove(thisAsWeak);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<Events ");
        sb.append(name);
        sb.append(" numberOfEvents: ");
        sb.append(getNumberOfEvents());
        sb.append(", size on disk: ");
        sb.append(eventsFileSize()/(double)1024);
        sb.append(" KB, memory size: ");
        sb.append(doubleFile.getAbsoluteBufferSize() /  (double)1000 );
        sb.append(" KB, readOnly: ");
        sb.append(readOnly);
        sb.append(", openedFor: ");
        sb.append(openedFor() / 1000);
        sb.append("s, openedByThreadId: ");
        // writable Events are not tracked, so the thread id may be null
        sb.append(openedByThreadId);
        sb.append(", path: ");
        sb.append(eventsFilePath());
        sb.append(">");
        return sb.toString();
    }

    /**
     * Creates an empty set for this thread if there is none. The count includes entries that are
     * already collected.
     */
    public static int numberOfOpenedEventsForThisThread () {
        long thisThreadId = getThreadId();
        int size;

        HashSet<WeakReference<Events>> threadEvents =  getThreadEvents(thisThreadId);

        synchronized (threadEvents) {
            size = threadEvents.size();
        }
        return size;
    }

    public static void closeAllEventsForThisThread () {
        long thisThreadId = getThreadId();
        try {
            int removed = 0;
            // The set is removed first so that later Events opened by this thread go into a new
            // set. Errors are printed, not thrown.
            HashSet<WeakReference<Events>> threadEvents =  removeThreadEvents(thisThreadId);

            if (threadEvents != null) {
                synchronized (threadEvents) {
                    for (Object object : threadEvents.toArray()) {
                        WeakReference<Events> ref = (WeakReference<Events>)object;
                        Events events = ref.get();

                        if (events != null && !events.isClosed()) {
                            events.close();
                            removed++;
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected static long getThreadId() {
        return Thread.currentThread().getId();
    }

    
    private static HashSet<WeakReference<Events>> getThreadEvents(long forThreadId) {
        HashSet<WeakReference<Events>> threadEvents;
        // Lookup and creation happen under one lock so that two callers cannot create two sets for
        // the same thread id.
        synchronized (eventsByThread) {
            threadEvents = eventsByThread.get(forThreadId);
            if (threadEvents == null) {
                threadEvents = new HashSet<WeakReference<Events>> ();
                eventsByThread.put(forThreadId, threadEvents);
            }
        }
        return threadEvents;
    }

    private static HashSet<WeakReference<Events>> removeThreadEvents(long forThreadId) {
        HashSet<WeakReference<Events>> set;
        synchronized (eventsByThread) {
            set = eventsByThread.remove(forThreadId);
        }
        return set;
    }

    /**
     * A snapshot taken under the lock. Elements are null where the Events has already been
     * collected.
     */
    public static Events[] openEvents () {

        synchronized (openEvents) {
            if (openEvents.size() <1) {
                return new Events[0];
            }

            Events[] results = new Events[openEvents.size()];
            Iterator<WeakReference<Events>> iterator = openEvents.iterator();

            for (int i=0;iterator.hasNext(); i++) {
                WeakReference<Events> weak = iterator.next();
                results[i] = weak.get();
            }
            return results;
        }
    }

    @Override
    public boolean isDependantOnOtherChannels() {
        return false;
    }

}
