package org.dorvilin.fcs_files.events;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * MemoryEventsArray manages an in memory array of doubles for use by MemoryEvents
 * instances.  It aslo manages MemoryEvents' references to the event array.
 * When a MemoryEvents detaches from the hosted MemoryEventsArray, this will release
 * the array if it is the last one.
 */
class MemoryEventsArray {

  public final static int REFERENCES_STARTING_CAPACITY = 5;

  protected static final Logger logger = Logger.getLogger(MemoryEventsArray.class.getPackage().getName());

  /**
   * Weak references let an owner that was never closed be collected. Its cleared reference then
   * stops counting as a user.
   */
  protected Vector<WeakReference<Object>> references = new Vector(REFERENCES_STARTING_CAPACITY);
  
  // the pool this MemoryEventsArray came from and is returned to on release
  protected GenericObjectPool owningObjectPool;
 
  protected double[] events;
  
  protected File onDisk = null;
  
  /**
   * create a live instance.
   */
  public MemoryEventsArray(double[] events, GenericObjectPool owningObjectPool) {
    this.events = events;
    this.owningObjectPool = owningObjectPool;
  }
  
  public synchronized double[] getEvents(Object eventOwner) {
    // lazy creation of the WeakReference
    if ((events != null) && (referenceForOwner(eventOwner) == null)) {
      references.add(new WeakReference(eventOwner));
    }
    return events;
  }
  
  /**
   * not very exciting or optimal.  But much easier to understand
   */
  protected WeakReference<Object> referenceForOwner(Object eventOwner) {
    WeakReference<Object> result = null;
    for (WeakReference<Object> weakReference : references) {
      // Owners are matched by identity, not equals.
      if (weakReference.get() == eventOwner) {
        result = weakReference;
        break;
      }
    }
    return result;
  }
  
  public synchronized void detrack(Object eventOwner) {
    WeakReference<Object> toRemove = referenceForOwner(eventOwner);
    if (toRemove != null) {
      references.remove(toRemove);
    }
    // Detaching the last live owner returns the array to the pool straight away.
    releaseIfNotReferenced();
  }
  
  public File getOnDisk() {
    return onDisk;
  }
  
  public void setOnDisk(File onDisk) {
    this.onDisk = onDisk;
  }
  
  /**
   *
   * @return true if released, false otherwise.
   */
  public synchronized boolean releaseIfNotReferenced() {
    // Already released, so the array is not returned to the pool a second time.
    if (events == null) {
      return true;
    }

    // Any owner still reachable keeps the array. Cleared references count as gone.
    for (WeakReference<Object> reference : references) {
      Object referenced = reference.get();
      if (referenced != null) {
        return false;
      }
    }
    
    // Noone else is referencing this array (and perhaps these MemoryEvents)
    try {
      // A failed return is only logged. The array is still marked released so it is not retried.
      owningObjectPool.returnObject(events);
    } catch (Exception e) {
      logger.log(Level.SEVERE, ":::::   MemoryEventsArray releasing FAILED! ::::", e);
    }
    events = null;

    return true;
  }
}
