package com.dordanor.persistent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

///
/// Implements a persistent priority queue by wrapping a PriorityBlockingQueue.
/// After every Remove call, appends a PersistentQueueDeleteMarker to the end of
/// the file. The file is re-written every X remove call and only contains all
/// non-deleted elements then.
///
/// Case not handled: two threads opening the same file for
/// appending or defragmenting
///
/// Only behavior changes from PriorityBlockingQueue:
///   * Peek/Remove return null instead of throwing exception on empty queue
///
public class PersistentPriorityBlockingQueue<E extends Serializable> {

  private Comparator<E> comparator;
  
  // Default number of remove() calls between file defragmentation
  private static final int DEFAULT_DEFRAGMENT_INTERVAL = 50;

  // The priority queue managed through this class
  private PriorityBlockingQueue<E> list;

  // File name used for persistence
  private final String filename;

  // Number of successive calls to remove() to allow
  // before re-writing contents to disk.
  private final int defragmentInterval;

  // Number of remove() calls since last defragment() call
  private int removesSinceDefragment;

  // Temp file name used to defragment persistence file
  private static final String TEMPFILE_NAME_POSTFIX = ".temp";

  ///
  /// Constructor. If the state file does not exist, creates it.
  ///
  ///   @param inFilename is the full path of the state file
  ///   @param inDefragmentInterval is the number of remove() calls
  ///                 to allow until defragmenting the file
  ///   @param comparator is a Comparator<E> utilized to prioritize the elements in the queue
  /// 
  public PersistentPriorityBlockingQueue(String inFilename,
      int inDefragmentInterval,
      Comparator<E> comparator) throws IOException {

    // A null comparator leaves this field null and uses natural ordering, so elements must then be
    // Comparable.
    filename = inFilename;
    defragmentInterval = inDefragmentInterval;
    removesSinceDefragment = 0;
    
    if (comparator != null) {
      this.comparator = comparator;
      this.list = new PriorityBlockingQueue<E>(20, this.comparator);
    } else {
      this.list = new PriorityBlockingQueue<E>(20);
    }
    
    // Any read failure, including a truncated last entry, discards every stored element and starts
    // with an empty file, so the constructor only fails if the delete or create fails.
    if (new File(filename).exists() == true) {
      try {
        readStateFromFile(filename);
      } catch (IOException e) {
        // The state file could not be read - start over with an empty file

        list.clear();
        deleteFile(filename);
        createEmptyFile(filename);
      }
    } else {
      createEmptyFile(filename);
    }
  }

  
  ///
  /// Constructor. If the state file does not exist, creates it.
  /// Uses the default defragment interval.
  ///
  ///   @param inFilename is the full path of the state file
  ///   @param comparator is a Comparator<E> utilized to prioritize the elements in the queue
  /// 
  public PersistentPriorityBlockingQueue(String inFilename, Comparator<E> comparator) throws IOException {
    
    // The default interval is 50 removes between rewrites.
    this(inFilename, DEFAULT_DEFRAGMENT_INTERVAL, comparator);
    
  } // end public PersistentPriorityBlockingQueue

  
  ///
  /// Thread-safe clear method. Blocks until completed. Delegates to
  /// underlying PriorityBlockingQueue::clear. Defragments file contents
  /// as a coincidence.
  ///
  public synchronized void clear() throws IOException {
    list.clear();
    // This rewrites the state file as zero bytes, so a reload yields an empty queue.
    defragmentFile();
    removesSinceDefragment = 0;
  }

  
  ///
  /// Thread-safe isEmpty method. Blocks until completed. Delegates to
  /// underlying PriorityBlockingQueue::size.
  ///
  public synchronized boolean isEmpty() {
    return (list.size() == 0);
  }

  ///
  /// Thread-safe size method. Blocks until completed. Delegates to
  /// underlying PriorityBlockingQueue::size.
  ///
  public synchronized int size() {
    return (list.size());
  }

  
  ///
  /// Thread-safe peek method. Blocks until completed. Delegates to
  /// underlying PriorityBlockingQueue::peek. Returns head of queue
  /// or null if empty
  ///
  public synchronized E peek() {
    E result;
    
    if (list.size() == 0) {
      result = null;
    } else {
      result = list.peek();
    }

    return (result);
  }
  
  
  ///
  /// Removes and returns the head of the queue, or null if the queue is
  /// empty. Records the removal in the state file.
  ///
  public synchronized E remove() throws IOException {

    E result;
    
    // An empty queue returns null without writing a marker.
    if (list.size() == 0) {
      result = null;
    } else {

      E element = list.poll();

      removesSinceDefragment += 1;
      // An interval of 1 or less rewrites the file on every remove.
      if (removesSinceDefragment >= defragmentInterval) {

        // The rewrite stores the list after the poll, so no delete marker is needed for this
        // element.
        defragmentFile();
        removesSinceDefragment = 0;
        
      } else {

        // TODO: optimize by not reopening the file each time
        appendEntryToFile(filename, new PersistentQueueDeleteMarker());

      }

      result = element;
    }

    return (result);
    
  } // end public synchronized E remove()

  ///
  /// Appends the element to the state file, then adds it to the queue.
  ///
  public synchronized void add(E inElement) throws IOException {

    // TODO: optimize by not reopening the file each time
    appendEntryToFile(filename, inElement);

    // The file write happens first, so a failed write leaves the element out of the in-memory
    // queue.
    list.add(inElement);
    
  } // end public synchronized void add(E inElement)
  
  ///
  /// Creates a new empty queue file.
  ///
  private void createEmptyFile(String inFilename) throws IOException {
  
    if (new File(inFilename).createNewFile() == false) {
      throw new IOException("Could not create new file: " + inFilename);
    }
    
  } // end private void createEmptyFile(String inFilename)
  
  ///
  /// Deletes the given file. Throws appropriate error if this fails.
  ///
  private void deleteFile(String inFilename) throws IOException {

    File fileToDelete = new File(inFilename);
    
    if (fileToDelete.delete() == false) {
      throw new IOException("Could not delete file: " + inFilename);
    }
  } // end private void deleteFile(String inFilename) throws IOException
  
  ///
  /// Populates internal state (PriorityBlockingQueue). Called by constructor.
  ///
  private synchronized void readStateFromFile(String inFilename) throws IOException {
    FileInputStream fis;
    ObjectInputStream ois;

    fis = new FileInputStream(inFilename);

    try {
      // Clear the list first, or else we get one new element + n old ones
      list.clear();

      // Entries are read until the stream is exhausted, so a file of zero bytes gives an empty
      // queue.
      while (fis.available() > 0) {
        // Each entry was written with its own stream header. The object
        // stream is not closed here, as that would also close fis.
        ois = new ObjectInputStream(fis);

        E element;

        // Get the element we saved to the file
        try {
          // Read errors are rethrown as IOException so that the constructor discards the file.
          element = (E) ois.readObject();

        } catch (ClassNotFoundException e) {
          throw new IOException(e.toString());
        } catch (ClassCastException e) {
          throw new IOException(e.toString());
        } catch (StreamCorruptedException e) {
          throw new IOException(e.toString());
        }

        // Replaying adds and markers in their original order rebuilds the same queue, so each
        // marker removes the element that was removed originally. This relies on the same
        // comparator being used on reload.
        if (element instanceof PersistentQueueDeleteMarker) {
          // If we found a PersistentQueueDeleteMarker, just remove the
          // topmost element
          list.poll();
          
        } else {
          try {
            list.add(element);
            
          } catch (ClassCastException e) {
            throw new IOException(e.toString());
          }
        }

      } // end while (fis.available() > 0)
    } finally {
      // Clean up
      fis.close();
    }
    
  } // end private synchronized void readStateFromFile(String inFilename)

  ///
  /// Writes the element to the end of the file with the given name. Opens
  /// the file for appending.
  ///
  private synchronized void appendEntryToFile(String inFilename,
                                              Serializable inElement)
      throws IOException {
    FileOutputStream fos;
    ObjectOutputStream oos;

    fos = new FileOutputStream(inFilename, true);
    // A fresh stream header is written for each entry, which matches the
    // one-ObjectInputStream-per-entry layout that readStateFromFile expects.
    oos = new ObjectOutputStream(fos);
    oos.writeObject(inElement);

    // Clean up
    oos.flush();
    oos.close();
    fos.flush();
    fos.close();
    
  } // end private synchronized void appendEntryToFile()

  ///
  /// Writes the contents of list to the file with the given filename
  ///
  private synchronized void writeListFile(String inFilename)
      throws IOException {
    FileOutputStream fos;
    ObjectOutputStream oos;
    
    // Without the append flag this truncates any existing temp file.
    fos = new FileOutputStream(inFilename);

    // An empty list leaves a zero-byte file, which reads back as an empty queue.
    if (list.isEmpty() == true) {

      // Special case for empty list - just flush the file output stream
      fos.flush();
      fos.close();

    } else {

      oos = null;

      // The queue's iterator is not in priority order, but order on disk does not matter because
      // reloading re-adds each element into the heap.
      for (E element : list) {
        // Each element gets its own header, so the rewritten file has the same format as appended
        // entries.
        oos = new ObjectOutputStream(fos);
        oos.writeObject(element);
      } // end foreach(E element : list)

      // Clean up
      oos.flush();
      oos.close();
      fos.flush();
      fos.close();
    }
    
  } // end private synchronized void writeListFile()

  ///
  /// Defragments the contents of the persistence file. Writes the contents of
  /// list to a temp file, then renames the file onto the original name
  ///
  private synchronized void defragmentFile() throws IOException {

    // 1. Write the contents of list to a temp file
    String tempFilename = filename + TEMPFILE_NAME_POSTFIX;

    // The temp file is complete before the original is touched.
    writeListFile(tempFilename);

    // 2. Delete the original file
    File tempFile = new File(tempFilename);
    File originalFile = new File(filename);
    // renameTo may not replace an existing file on every platform, so the original is removed
    // first. The result of the delete is not checked.
    originalFile.delete();

    // 3. Rename the temp file to the original filename
    if (tempFile.renameTo(originalFile) == false) {
      throw new IOException("Unable to rename " + tempFilename + " to " + filename);
    }
    
  } // end private synchronized void defragmentFile()

  
} // end public class PersistentPriorityBlockingQueue<E extends Serializable>
