package org.dorvilin.fcs_files.events;

import java.io.File;
import java.io.IOException;

/**
 * The interface that provides access to a single 
 * column of data.  Gives read/write access to the
 * data on disk.  Also provides an in memory representation
 * of the data.
 */
public interface IEvents {
  
  /**
   * Creates a new IEvents that is identical to this and opened in a read only state.
   * This may be a different thing depending on who and whether someone else has this file(s) opened.
   * assumably, the caller will close the returned instance of it.
   *  
   * @return a read only IEvents
   * @throws IOException
   */
  public IEvents readOnly() throws IOException;
  
  /** 
   * Returns the file object which contains the events.
   * Returns null if this is not backed by a file.
   * @return file object which contains the events
   */
  public File getEventFile();
    
  /**
   * get the underlying file or return null.
   * 
   * @return File or null
   * @see IEvents#getEventFile()
   */
  public File getFile();
  
  /**
   * Forces the IEvents in-memory data stuffs to be put to disk and returns the File that it was written to.
   * If this already has a File backing it then this is essentially a no-op.
   * 
   * @return the file that holds the events
   * @throws IOException
   */
  public File writeToDisk() throws IOException;
  
  /**
   * Returns the name of the event.  
   * @return name of the event
   */
  public String getName();
    
  /**
   * Sets the name of the event.  
   * @param name
   */
  public void setName(String name);
    
  /**
   * Gets an event from the provided index.
   * @param eventNumber
   * @return the event value at the index provided
   * @throws IOException, if the event could not be read
   */
  public double get(int eventNumber) throws IOException;
  
  /**
   * Whether or not this IEvents supports overwrites.
   * If isReadOnly() returns true, an attempt to overwrite will generate an exception.
   * 
   * @return true if this data set is read only. In that case it cannot be written to.
   */
  public boolean isReadOnly();
  
  /**
   * @return number of events
   */
  public int getNumberOfEvents();
  
  /**
   * Updates one event
   * @param eventNumber index of the event to update
   * @param value
   * @throws IOException
   */
  public void set(int eventNumber, double value) throws IOException;
    
  /**
   * Returns an event at the current position.  Increments the position by one.
   * Throws an exception if the position goes beyond the end of the file.
   * @return the event at the current position
   * @throws IOException 
   */
  public double get() throws IOException;
  
  /**
   * Updates the event at the current position.  Increments the position by one.
   * Throws an exception if the position goes beyond the end of the file.
   * @param value
   * @throws IOException 
   */
  public void put(double value) throws IOException;
  
  /**
   * Sets the position as event number.  
   * @param eventNumber
   * @throws IOException 
   */
  public void setPosition(int eventNumber) throws IOException;

  /**
   * Returns all the event data in a double array.
   * @throws IOException 
   */
  public double[] values() throws IOException;
  
  /**
   * Gets the events into the events array passed in.  
   * @param eventsArray 
   * @throws IOException 
   */
  public void values(double[] eventsArray) throws IOException;
  
  /**
   * Returns all the event data in a double array
   * sorted in order of ascending event value.
   * @throws IOException 
   */
  public double[] sortedValues() throws IOException;
  
  /**
   * Gets the Sorted events into the events array passed in.  
   * @param eventsArray 
   * @throws IOException, if the events cannot be accessed for any
   * reason.
   */
  public void sortedValues(double[] eventsArray) throws IOException;
      
  /**
   * Closes the event file.  Further calls to this data 
   * are undefined.
   * @throws IOException 
   */
  public void close() throws IOException;
  
  /**
   * Flushes and writes data to the disk
   * @throws IOException
   */
  public void flush() throws IOException;

  /**
   * millis this IEvents has been opened for.
   * @return millis file has been opened for
   */
  public long openedFor();
  
  /**
   * Gets the size of the event file, in bytes.
   * @return returns the size of the file.
   */
  public long eventsFileSize();
  
  /**
   * Get the size of memory the events consume, in bytes
   * @return the size of memory the events consume, in bytes
   */
  public long memorySize();
  
  /**
   * Gets the name/path of the events file.
   * @return the file name / path
   */
  public String eventsFilePath();
  
  /**
   * Creates a new Event instance (a new MemoryEvent, Events)
   * that contains the same data from this events file.
   * If there is some other instance of this entity that must be in a write mode, an exception
   * will be thrown.
   *
   * @return the opened new instance of Events
   * @throws IOException
   */
  public IEvents openNew() throws IOException;

  /**
   * whether this IEvents has been closed or not.
   *
   * @return true if closed, false otherwise.
   */
  public boolean isClosed();

  /**
   * returns true if this is a wrapped IEvents instance.
   *
   * @return true if this is a wrapped IEvents instance
   */
  public boolean isWrapped();

  /**
   * if this events are dependant on other channel events for their values of if they
   * depend purely on their own linearization.
   *
   * Examples:
   *   Derived values are dependant on other channel events.
   *   Some equations depend on events of other channels. Derived channel events do.
   *
   *   Compensation is not considered dependant on other channels.
   *   Compensation matrices are guaranteed to exist before any channel values are accessed.
   *
   *   Linearization is also not considered to be dependant on other channels.
   *
   *
   * @return true if this channel events are dependant on other channel events.
   */
  public boolean isDependantOnOtherChannels();
}
