package org.dorvilin.fcs_files.events;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.DoubleBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Read-only, in-memory column of events whose double[] is borrowed from a shared pool through a
 * MemoryEventsArray. Several instances may share one array; it goes back to the pool once no
 * instance still references it.
 */
public class MemoryEvents implements IEvents {
	
	/**
	 * Log output.
	 */
  protected static final Logger logger = Logger.getLogger(MemoryEvents.class.getPackage().getName());
  
  protected File doubleFile;
  protected MemoryEventsArray memoryEventsArray;
  protected double[] events;
  protected int numberOfEvents = -1;
  
  protected String name;
  protected long openedAt = 0;
  // this is not in any way foolproof.
  // Once someone has used the events they have no way of knowing that the array does not see it anymore.
  // the invocation of the finalizer should close the MemoryEvents
  protected boolean reusedEventArray = false;
  
  // for gets
	protected int position = 0; //next position to read

  protected boolean closed = false;
  
  /**
   * creates an events array, reads data from the file, closes the file, updates the create date and returns.
   * 
   * @param doubleFile disk file to populate MemoryEvents with.
   * @throws IOException
   */
  public MemoryEvents(File doubleFile) throws IOException, MemoryEventsException {
    this.doubleFile = doubleFile;
    // The file holds raw 8-byte doubles with no header, so the event count is the byte length
    // divided by BYTES_PER_DOUBLE.
    numberOfEvents = (int)doubleFile.length() / BYTES_PER_DOUBLE;

    setupMemoryEventsArray(numberOfEvents);
    
    try (FileInputStream fileInputStream = new FileInputStream(doubleFile)) {
      FileChannel fileChannel = fileInputStream.getChannel();
      // The whole file is mapped read-only. asDoubleBuffer then decodes it with the buffer's
      // default big-endian byte order.
      MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, doubleFile.length());

      DoubleBuffer doubleBuffer = mappedByteBuffer.asDoubleBuffer();
      // This copies into the pooled array, which may be longer than numberOfEvents. Entries past
      // the count keep whatever they held before.
      doubleBuffer.get(events, 0, numberOfEvents);
      fileChannel.close();
      fileInputStream.close();
    } catch (IOException ioe) {
    	// On a read failure the file is closed and the borrowed array is detracked, so it can
    	// return to the pool before the exception propagates.
    	destroy();
      throw ioe;
    }

    openedAt = System.currentTimeMillis();
  }
  
  public MemoryEvents(int size) throws MemoryEventsException {
    numberOfEvents = size;
    doubleFile = null;
    setupMemoryEventsArray(numberOfEvents);
    openedAt = System.currentTimeMillis();
  }

  public MemoryEvents(IEvents source) throws IOException, MemoryEventsException {
    numberOfEvents = source.getNumberOfEvents();
    
    // Another MemoryEvents shares its array instead of copying it. This instance registers as an
    // extra owner, so the array stays out of the pool while either one lives.
    if (source instanceof MemoryEvents) {
      MemoryEvents memoryEventsSource = (MemoryEvents)source;
      // this guy tracks everything and such...
      this.memoryEventsArray = memoryEventsSource.memoryEventsArray;
      this.events = memoryEventsArray.getEvents(this);
      reusedEventArray = true;
    } else {
      setupMemoryEventsArray(numberOfEvents);
      // The position is reset first because the source may have been read from already.
      source.setPosition(0);
      source.values(events);
    }

    doubleFile = source.getEventFile();
    name = source.getName();

    openedAt = System.currentTimeMillis();
  }
  
  /**
   * Sets up member variable memoryEventsArray with a valid element.
   * 
   * @param size the number of elements required
   */
  protected void setupMemoryEventsArray(int size) throws MemoryEventsException {
    // Fetching registers this instance as an owner of the array, and the pool is chosen by event
    // count.
    memoryEventsArray = fetchEventArray(numberOfEvents);
    this.events = memoryEventsArray.getEvents(this);
  }
  
  /**
   * Creates a new IEvents that is identical to this and opened in a read only state.
   * This may be a different thing depending on who and whether someone else has this file(s) opened.
   * @return a read only IEvents
   * @throws IOException
   */
  public IEvents readOnly() throws IOException {
  	// Every MemoryEvents is read-only already, so a fresh instance is enough.
  	return openNew();
  }
  
  /** 
   * Returns the file object which contains the events.
   * Returns null if this is not backed by a file.
   * @return file object which contains the events
   */
  public File getEventFile() {
    return doubleFile;
  }
  
  /**
   * public method to get the File object.
   * @return the underlying File object or null
   */
  public File getFile() {
  	return doubleFile;
  }
  
  /**
   * MemoryEvents cannot be written to disk; always throws.
   * 
   * @return never returns normally
   * @throws IOException always
   */
  public File writeToDisk() throws IOException {
  	throw new IOException("MemoryEvents cannot be written to disk");
  }
  
  /**
   * Returns the name of the event.  
   * @return name of the event
   */
  public String getName() {
    return name;
  }
  
  /**
   * Sets the name of the event.  
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Gets an event from the provided index.
   * @param eventNumber
   * @return the event value at the index provided
   * @throws IOException, if the event could not be read
   */
  public double get(int eventNumber) throws IOException {
    // No bounds check here. Indexes between numberOfEvents and the pooled array length return
    // stale pool data instead of throwing.
    return events[eventNumber];
  }
  
  /**
   * Whether or not this IEvents supports overwrites.
   * If isReadOnly() returns true, an attempt to overwrite will generate an exception.
   * 
   * @return true if this data set is read only. In that case it cannot be written to.
   */
  public boolean isReadOnly() {
  	return true;
  }
  
  /**
   * @return number of events
   */
  public int getNumberOfEvents() {
  	return numberOfEvents;
  }
  
  /**
   * MemoryEvents are read only; always throws.
   * @param eventNumber index of the event to update
   * @param value
   * @throws IOException always
   */
  public void set(int eventNumber, double value) throws IOException {
  	throw new IOException("MemoryEvents cannot be set.");
  }
    
  /**
   * Returns an event at the current position.  Increments the position by one.
   * @return the event at the current position
   * @throws IOException
   */
  public double get() throws IOException {
    // The cursor advances even if the read throws.
    return events[position++];
  }
  
  /**
   * MemoryEvents are read only; always throws.
   * @param value
   * @throws IOException always
   */
  public void put(double value) throws IOException {
  	throw new IOException("MemoryEvents cannot be set.");
  }

  /**
   * Sets the position as event number.  
   * @param eventNumber
   * @throws IOException
   */
  public void setPosition(int eventNumber) throws IOException {
    this.position = eventNumber;
  }

  /**
   * Returns all the event data in a double array.
   * @throws IOException, if the events cannot be accessed
   */
  public double[] values() throws IOException {
    // read everything
    double[] result = new double[numberOfEvents];
    values(result);
    return result;
  }

  /**
   * Gets the events into the events array passed in.  
   * WARNING: this cannot be used if another thread will be using it.
   * Use values() instead.
   * 
   * @param eventsArray 
   * @throws IOException, if the events cannot be accessed for any
   * reason.
   */
  public void values(double[] eventsArray) throws IOException {
    // eventsArray must hold at least numberOfEvents entries, and only that many are copied even
    // though the backing array may be longer.
    System.arraycopy(events, 0, eventsArray, 0, numberOfEvents);
  }

  /**
   * This returns the shared pooled array itself. Writes through it are seen by every instance
   * sharing it, and after release it may be reused by an unrelated instance.
   */
  public double[] getLiveEvents(){
	  return events;
  }

  /**
   * Returns all the event data in a double array
   * sorted in order of ascending event value.
   * @throws IOException 
   */
  public double[] sortedValues() throws IOException {
    double[] results = values();
    sortedValues(results);
    return results;
  }
  
  /**
   * Gets the Sorted events into the events array passed in.  
   * WARNING: this cannot be used if another thread will be using it.
   * Use sortedValues() instead.
   * @param eventsArray 
   * @throws IOException, if the events cannot be accessed for any
   * reason.
   */
  public void sortedValues(double[] eventsArray) throws IOException {
    values(eventsArray);
    Arrays.sort(eventsArray);
  }
  
  /**
   * Closes the event file.  Further calls to this data 
   * are undefined.
   * @throws IOException, if the event could not be closed
   */
  public void close() throws IOException { 
  	// Closing does not free anything directly. The instance is queued for the close thread, which
  	// writes the data to disk and drops this owner.
  	closed = true;
  	// queue for write-out unless it is already on disk
  	if (memoryEventsArray.getOnDisk() == null) {
  		synchronized (closedMemoryEvents) {
  			closedMemoryEvents.add(this);
  		}
  	}
  }
  
  /**
   * drops the events and stops tracking the shared events array so it can be released.
   */
  public synchronized void destroy() {
  	closed = true;
  	// Dropping the events first means a later openNew takes the on-disk path. The array holder
  	// is kept, since it records that file.
  	events = null;
  	if (memoryEventsArray != null) {
    	memoryEventsArray.detrack(this);
  	}
  }
  
  /**
   * Flushes and writes data to the disk
   * @throws IOException, if the event could not be flushed
   */
  public void flush() throws IOException {
    // no-op, this guy does nothing.
  }

  /**
   * millis this IEvents has been opened for.
   * @return millis file has been opened for
   */
  public long openedFor() {
    return System.currentTimeMillis() - openedAt;
  }
  
  /**
   * Gets the size of the event file, in bytes.
   * @return returns the size of the file.
   */
  public long eventsFileSize() {
    return 0;
  }
  
  public long memorySize() {
    return BYTES_PER_DOUBLE * numberOfEvents;
  }
  
  /**
   * Gets the name/path of the events file.
   * @return the file name / path
   */
  public String eventsFilePath() {
  	if (doubleFile == null) {
  		return null;
  	}
    return doubleFile.getPath();
  }
  
  /**
   * Creates a new Event instance (a new MemoryEvent, Events)
   * that contains the same data from this events file.
   *
   * @return the opened new instance of Events
   * @throws IOException
   */
  public synchronized IEvents openNew() throws IOException, MemoryEventsException {
    // if the data is in memory, do the copy thing
    if (events != null) {
      // With the data still in memory, the new instance shares the same pooled array.
      return new MemoryEvents(this);
    }

    // the live data has been written to disk.
    try {
      // load the raw double data back from disk
      return new MemoryEvents(memoryEventsArray.getOnDisk());
    } catch (IOException ioe) {
      // Darn.  It was not available.
      // fallback to Events
      return new Events(memoryEventsArray.getOnDisk());
    }
  }
  
  /**
   * Returns whether events data has been closed.
   * @return true if the file has been closed, false otherwise
   */
  public synchronized boolean isClosed() {
    return closed;
  }

  /**
   * returns true if this is a wrapped IEvents instance.
   *
   * @return true if this is a wrapped IEvents instance
   */
  public boolean isWrapped() {
    return false;
  }


  /**
   * Closes the events and frees up resources when object is garbage collected
   */
  public void finalize() {
  	// If an instance is collected without close, this still detaches it from the shared array, so
  	// the array can go back to the pool.
  	destroy();
  }

  // writes the events to a temporary file and records it on the memoryEventsArray
  protected synchronized boolean writeOut() {
  	if (memoryEventsArray == null) {
  		return false;
  	}
  	
  	File memoryEventsArrayOnDisk = null;
  	
  	// This locks the shared array so two owners cannot both write it out. A non-null onDisk marks
  	// it as already written.
  	synchronized (memoryEventsArray) {
    	memoryEventsArrayOnDisk = memoryEventsArray.getOnDisk();
    	
      if (memoryEventsArrayOnDisk != null || events == null) {
        return false;
      }

      RandomAccessFile randomAccessFile = null;
      FileChannel fileChannel = null;
      try {
        // The file length is numberOfEvents * 8, in the same raw double layout the File
        // constructor reads.
        memoryEventsArrayOnDisk = File.createTempFile("memoryEventsArrayOnDisk", "evt");
        memoryEventsArrayOnDisk.deleteOnExit();
        randomAccessFile = new RandomAccessFile(memoryEventsArrayOnDisk, "rw");
        // get data
        fileChannel = randomAccessFile.getChannel();
        MappedByteBuffer mappedByteBuffer
            = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, numberOfEvents * BYTES_PER_DOUBLE);
        DoubleBuffer doubleBuffer = mappedByteBuffer.asDoubleBuffer();
        doubleBuffer.put(events, 0, numberOfEvents);
        mappedByteBuffer.force();
        fileChannel.close();
        randomAccessFile.close();

        // Recording the file on the shared array makes every owner see it in close() and
        // openNew().
        memoryEventsArray.setOnDisk(memoryEventsArrayOnDisk);
      } catch (IOException ioe) {
        logger.log(Level.INFO, "::::: Failed to write out MemoryEventsArray :::::", ioe);
        if (memoryEventsArrayOnDisk != null) {
          memoryEventsArrayOnDisk.delete();
          memoryEventsArrayOnDisk = null;
        }
        return true;
      } finally {
        // Closing the file also closes its channel; after a successful write this does nothing.
        if (randomAccessFile != null) {
          try {
            randomAccessFile.close();
          } catch (IOException e) {}
        }
        // delete the file, if there was one that did not get recorded
        if (memoryEventsArrayOnDisk != null && memoryEventsArray.getOnDisk() == null) {
          memoryEventsArrayOnDisk.delete();
        }
      }
      
      return true;
    }
  }
  
  /**
   * if this events are dependant on other channel events for their values of if they
   * depend purely on their own linearization.
   *
   * Examples:
   * Derived values are dependant on other channel events.
   * Some equations depend on events of other channels. Derived channel events do.
   * <p/>
   * Compensation is not considered dependant on other channels.
   * Compensation matrices are guaranteed to exist before any channel values are accessed.
   * <p/>
   * Linearization is also not considered to be dependant on other channels.
   *
   * @return true if this channel events are dependant on other channel events.
   */
  public boolean isDependantOnOtherChannels() {
  	return false;
  }
  
  /**
   * return a String representing essential characteristics of this MemoryEvents.
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("<MemoryEvents ");
      sb.append(name);
      sb.append(" numberOfEvents: ");
      sb.append(getNumberOfEvents());
      sb.append(", size on disk: ");
      sb.append((double)eventsFileSize() / 1024d);
      sb.append(" KB, memory size: ");
      sb.append(memorySize());
      sb.append(" KB, readOnly: ");
      sb.append(true);
      sb.append(", openedFor: ");
      sb.append(openedFor() / 1000L);
      sb.append("s, path: ");
      sb.append(eventsFilePath());
      sb.append(">");
      return sb.toString();
  }

    /**
     * create a block of MemoryEvents for each provided, each with number of events
     * @param numberOfEvents the number of events each MemoryEvents should have
     * @param numberOfMemoryEvents the number of MemoryEvents to produce
     * @return MemoryEvents matching params
     * @throws IOException
     */
    public static MemoryEvents[] getBlockOfMemoryEvents(int numberOfEvents, int numberOfMemoryEvents) throws IOException {
      MemoryEvents[] results = new MemoryEvents[numberOfMemoryEvents];
      // The multiplication is done in int before widening to long, so very large products wrap.
      long totalNumberOfEvents = numberOfEvents * numberOfMemoryEvents;
      System.err.println(
          "Creating a block of memory events.  Number of memory events: "
              + numberOfMemoryEvents
              + ", events/MemoryEvents: "
              + numberOfEvents
              + ", total number of events: "
              + totalNumberOfEvents);
      try {
        for (int memoryEventsNumber = 0; memoryEventsNumber < numberOfMemoryEvents; memoryEventsNumber++) {
          MemoryEvents memoryEvents = new MemoryEvents(numberOfEvents);
          results[memoryEventsNumber] = memoryEvents;
        }
      } catch (IOException ioe) {
        // drat! release them all
        for (MemoryEvents memoryEvents : results) {
          if (memoryEvents != null) {
            memoryEvents.destroy();
          }
        }
        throw ioe;
      }

      return results;
    }

    /**
     * See if we can find an available memory event array
     * @return a MemoryEventsArry instance if one is available
     */
    protected static MemoryEventsArray fetchEventArray(int size) throws MemoryEventsException{
      double[] result = null;
      GenericObjectPool owningPool = null;

      // Sizes up to 220000 use the medium pool and sizes up to 8000000 use the large pool.
      // Anything bigger is rejected, so an array's length can exceed the requested size.
      if (size <= MEDIUM_EVENT_ARRAY_SIZE) {
        owningPool = mediumEventArrayPool;
      } else if (size <= LARGE_EVENT_ARRAY_SIZE) {
        owningPool = largeEventArrayPool;
      } else {
        throw new MemoryEventsException("Event array requestd of " + size
                + " is bigger than the max available of " + LARGE_EVENT_ARRAY_SIZE );
      }

      System.err.println("Borrwing events arrays object pool for " + size + " events.");
      // borrow one
      try {
        // Any borrow failure, including an exhausted pool with WHEN_EXHAUSTED_FAIL, leaves result
        // null and becomes a MemoryEventsException below.
        result = (double[])owningPool.borrowObject();
        System.err.println("Finished. size: " + result.length);
      } catch (Exception e) {

      }

      if (result == null) {
        // Alas, nothing available in the pool.
        throw new MemoryEventsException("MemoryEvents not available.");
      }

      MemoryEventsArray memoryEventsArray = new MemoryEventsArray(result, owningPool);

      // Every handed-out array is tracked, so the cleanup thread can return it once all its owners
      // are gone.
      referencedMemoryEventsArrays.add(memoryEventsArray);

      return memoryEventsArray;
    }

    public final static int CLEANUP_INTERVAL = 1000;

    protected static Thread cleanupThread;

    protected static Thread closeThread;
    
    /**
     * keep track of all MemoryEventsArray instances referenced by clients
     * so they can be released when their owners are all gone.
     */
    protected static Vector<MemoryEventsArray> referencedMemoryEventsArrays = new Vector();
    
    public static final int BYTES_PER_DOUBLE = 8;
    public static final int THOUSAND = 1000;
    public static final int MILLION = THOUSAND * THOUSAND;
    
    /**
     * With the fail-when-exhausted policy, the pool never waits.
     */
    public static final int MAX_WAIT_MS = 0;
    /**
     * no limit on idle objects
     */
    public static final int MAX_IDLE_MS = -1;

    public static final int MEDIUM_EVENT_ARRAY_SIZE = 220 * THOUSAND;

    public static final int LARGE_EVENT_ARRAY_SIZE = 8 * MILLION;

    /**
     * These are the maximum arrays each pool may hand out at once. Beyond this, fetchEventArray
     * throws.
     */
    public static final int MEDIUM_EVENT_ARRAY_BUFFERS = 187;
    public static final int LARGE_EVENT_ARRAY_BUFFERS = 20;

    // pools of preallocated (and reused) MemoryEventsArray's of specific size
    protected static final GenericObjectPool mediumEventArrayPool;
    protected static final GenericObjectPool largeEventArrayPool;

    // pools by name
    protected static final HashMap<String, GenericObjectPool> poolsByName = new HashMap();

    
    static {
    	EventArrayPoolableObjectFactory mediumEventArrayPoolableObjectFactory
    	= new EventArrayPoolableObjectFactory(MEDIUM_EVENT_ARRAY_SIZE);
    	EventArrayPoolableObjectFactory largeEventArrayPoolableObjectFactory
    	= new EventArrayPoolableObjectFactory(LARGE_EVENT_ARRAY_SIZE);

    	// Arrays are created lazily by the factories up to the limits, and the positional true is
    	// passed as the pool's test-on-borrow setting.
    	mediumEventArrayPool = new GenericObjectPool(mediumEventArrayPoolableObjectFactory,
    			MEDIUM_EVENT_ARRAY_BUFFERS, GenericObjectPool.WHEN_EXHAUSTED_FAIL, MAX_WAIT_MS, MAX_IDLE_MS, true, false);
    	largeEventArrayPool = new GenericObjectPool(largeEventArrayPoolableObjectFactory,
    			LARGE_EVENT_ARRAY_BUFFERS, GenericObjectPool.WHEN_EXHAUSTED_FAIL, MAX_WAIT_MS, MAX_IDLE_MS, true, false);

    	poolsByName.put("Medium Event Array Pool ( " + MEDIUM_EVENT_ARRAY_SIZE +" doubles)", mediumEventArrayPool);
    	poolsByName.put("Large Event Array Pool ( " + LARGE_EVENT_ARRAY_SIZE +" doubles)", largeEventArrayPool);

    	// Both background threads start once, when the class is first loaded.
    	startMonitor();
    	startCloseThread();
    }
    
    protected static void startCloseThread() {
    	if (closeThread != null) {
    		return;
    	}

    	closeThread = new Thread("MemoryEventsArray Closed events Writeout") {
    		public void run() {
    			logger.info(getName() + " Started");

    			while (true) {
    				try {
    					int numberOfCleanedUpMemoryEventsWrittenOut = 0;
        			MemoryEvents[] closedMemoryEventsToWriteOut = null;
        			synchronized (closedMemoryEvents) {
            	 // The queue is snapshotted and cleared under its lock, so close() callers are
            	 // never blocked during disk writes.
            	 closedMemoryEventsToWriteOut = new MemoryEvents[closedMemoryEvents.size()];
            	 closedMemoryEventsToWriteOut = MemoryEvents.closedMemoryEvents.toArray(closedMemoryEventsToWriteOut);
            	 MemoryEvents.closedMemoryEvents.clear();
        			}

    					for (MemoryEvents memoryEventToWriteOut : closedMemoryEventsToWriteOut) {
    						if (memoryEventToWriteOut != null) {
    							// true means the write was attempted. The owner is then marked
    							// closed and detached, so the array may be released.
    							if (memoryEventToWriteOut.writeOut()) {
    								// ensure that though someone might still have that reference once
    								// this has been set it must close.
    								memoryEventToWriteOut.closed = true;
    								// drop this owner's reference so the events array can be released
    								memoryEventToWriteOut.memoryEventsArray.detrack(memoryEventToWriteOut);
    								numberOfCleanedUpMemoryEventsWrittenOut++;
    							}

                	try {
                		// The short pause between writes yields to other threads.
                		Thread.sleep(1);
                	} catch (Throwable t) {}
    						}
    					}
    					if (numberOfCleanedUpMemoryEventsWrittenOut > 0){
    						logger.info("::::: Closed MemoryEvents writtent to disk: " + numberOfCleanedUpMemoryEventsWrittenOut + " :::::");
    					}
    				} catch (Throwable t) {
    					logger.log(Level.INFO, "Problem in MemoryEventsArray close Thread loop", t);
    				}
    				
    				try {
    					// An interrupt during the sleep ends the thread for good, and it is not
    					// restarted.
    					Thread.sleep(CLEANUP_INTERVAL);
    				} catch (Throwable t ) {
    					logger.log(Level.INFO, getName() + " exiting. " + t.toString());
    					// something fishy happened.
    					return;
    				}
    			}
    		}
    	};
    	// Daemon threads do not keep the JVM alive.
    	closeThread.setDaemon(true);
    	closeThread.start();
    }

    protected static void startMonitor() {
      if (cleanupThread != null) {
        return;
      }

      cleanupThread = new Thread("MemoryEventsArray Cleanup") {
          public void run() {
            logger.info(getName() + " Started");

            int lastNumberOfReferencedMemoryEventsArrays = -1;

            while (true) {
              try {
                int numberOfReferencedMemoryEventsArrays = 0;
                int numberOfCleanedUpMemoryEventsArrays = 0;

                // iterate over a copy to avoid concurrent modification
                MemoryEventsArray[] referencedMemoryEventsArraysCopy = new MemoryEventsArray[referencedMemoryEventsArrays.size()];
                // Iterating a copy lets entries be removed from the Vector inside the loop.
                referencedMemoryEventsArraysCopy = MemoryEvents.referencedMemoryEventsArrays.toArray(referencedMemoryEventsArraysCopy);

                for (MemoryEventsArray referencedMemoryEventsArray : referencedMemoryEventsArraysCopy) {
                  // released arrays are no longer tracked
                  if (referencedMemoryEventsArray.releaseIfNotReferenced()) {

                  	// Released arrays are dropped from tracking so they are not checked again.
                  	referencedMemoryEventsArrays.remove(referencedMemoryEventsArray);

                  	numberOfCleanedUpMemoryEventsArrays++;
                  } else {
                    numberOfReferencedMemoryEventsArrays++;
                  }

                }

                // This logs only when the active count changes or something was cleaned up, which
                // keeps the one-second loop quiet.
                if (((numberOfReferencedMemoryEventsArrays > 0)
                        && (numberOfReferencedMemoryEventsArrays != lastNumberOfReferencedMemoryEventsArrays))
                        || (numberOfCleanedUpMemoryEventsArrays > 0)) {
                  logger.info("::::: Number of active MemoryEventsArray: "
                          + numberOfReferencedMemoryEventsArrays
                          + " Cleaned up: " + numberOfCleanedUpMemoryEventsArrays
                          + " :::::");
                }
                lastNumberOfReferencedMemoryEventsArrays = numberOfReferencedMemoryEventsArrays;

                for (String poolName : poolsByName.keySet()) {
                  GenericObjectPool pool = poolsByName.get(poolName);
                  int numberOfIdleEvents = pool.getNumIdle();
                  int numberOfActiveEvents = pool.getNumActive();
                  int numberOfMaxEvents = pool.getMaxActive();
                  // must have some activity before any print-out
                  if (numberOfActiveEvents > 0) {
                    logger.info(
                      "::::: "
                      + poolName
                      + " Number of active memory event arrays: "
                      + numberOfActiveEvents
                      + "/" + numberOfMaxEvents
                      + " Idle: " + numberOfIdleEvents
                      + " :::::");
                  }
                }

              } catch (Throwable t) {
                logger.log(Level.INFO, "Problem in MemoryEventsArray Cleanup Thread loop", t);
              }

              try {
                Thread.sleep(CLEANUP_INTERVAL);
              } catch (Throwable t ) {
                logger.log(Level.INFO, getName() + " exiting. " + t.toString());
                // something fishy happened.
                return;
              }

            }
          }
        };

      cleanupThread.setDaemon(true);
      cleanupThread.start();
    }

    /**
     * keep track of all MemoryEvents instances that have been closed so they can
     * be written out.
     */
    protected static final HashSet<MemoryEvents> closedMemoryEvents = new HashSet<MemoryEvents>();
}
