/*
 * Keeps, for each sink name, four file lists (all, new, updated, deleted) and a
 * filename-to-fingerprint map in an HBase table, one row per sink and one column family per list.
 * update() merges changes into in-memory maps keyed by sink name, loading a sink's "all" list from
 * HBase the first time that sink is touched. commit() then writes one Put per buffered sink at the
 * shared timestamp and clears every buffer. setFiles() skips the buffers and writes a full row at
 * once. The getters read one cell at a timestamp and decode it, giving an empty collection when
 * the cell is absent.
 */
package edu.princeton.function.troilkatt.tables;

import edu.princeton.function.troilkatt.TroilkattProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class SinkTable extends Table {

   // Buffered updates, written to Hbase when commit() is called (in order to reduce the number of writes to Hbase)
   HashMap<String, ArrayList<TroilkattFile>> cachedAllFiles = new HashMap<String, ArrayList<TroilkattFile>>(); 
   HashMap<String, ArrayList<TroilkattFile>> cachedNewFiles = new HashMap<String, ArrayList<TroilkattFile>>(); 
   HashMap<String, ArrayList<TroilkattFile>> cachedUpdatedFiles  = new HashMap<String, ArrayList<TroilkattFile>>(); 
   HashMap<String,ArrayList<TroilkattFile>> cachedDeletedFiles = new HashMap<String, ArrayList<TroilkattFile>>(); 
   /**
    * Fingerprints are merged per sink across update() calls, so a later call overwrites an earlier
    * value for the same filename.
    */
   HashMap<String,HashMap<String, String>> cachedFPs = new HashMap<String, HashMap<String,String>> (); 
   /**
    * A value of -1 means nothing is buffered. The first update() fixes the timestamp, and commit()
    * resets it to -1 so the next batch may use a new one.
    */
   long cachedTimestamp = -1; 
   
   /**
    * Create table object or Hbase table if it does not exist.
    */
   public SinkTable(Configuration hdfsConfig, HBaseConfiguration hbConfig, TroilkattProperties troilkattProperties) {
      super(hdfsConfig, hbConfig, "sink", troilkattProperties.get("troilkatt.sink.table"), troilkattProperties);

      // Check if table exists. and create otherwise 
      HBaseAdmin hbAdm = getHBAdm();		
      HTableDescriptor[] tables = getTablenames(hbAdm); 


      if (tableInList(tableName, tables)) {	
         logger.finest("Using existing sink table: " + tableName);
      }
      else {
         logger.fine("Creating new sink table: " + tableName);

         // These five family names must match the strings used in update(), commit(), setFiles()
         // and the getters, since cells are addressed by family name with no qualifier.
         HColumnDescriptor[] hbCols = new HColumnDescriptor[5];

         hbCols[0] = new HColumnDescriptor(Bytes.toBytes("all"));
         hbCols[1] = new HColumnDescriptor(Bytes.toBytes("new"));
         hbCols[2] = new HColumnDescriptor(Bytes.toBytes("updated"));
         hbCols[3] = new HColumnDescriptor(Bytes.toBytes("deleted"));
         hbCols[4] = new HColumnDescriptor(Bytes.toBytes("fingerprints"));

         createTable(hbAdm, tableName, hbCols);
      }	

      try {
         // The HTable is opened whether the table already existed or was just created. An
         // IOException here makes the constructor fail with a RuntimeException.
         table = new HTable(hbConfig, tableName); 
      }
      catch (IOException e) {
         logger.severe("Could not create sink table: " + tableName);
         throw new RuntimeException("Could not create sink table");
      }			
   }

   /**
    * Update file list of sink, and add fingerprints in one commit since they always 
    * cmomes in one commit. Cache update locally until commit() is called. 
    */
   public void update(String sinkName, ArrayList<TroilkattFile> newFiles, 
         ArrayList<TroilkattFile> updatedFiles, 
         ArrayList<TroilkattFile> deletedFiles, 
         HashMap<String, String> fingerprints, 
         long timestamp) {

      logger.info("Update sink: " + sinkName + " at " + timestamp);

      // Buffered updates must use the same timestamp in Hbase, so a changed
      // timestamp without a prior commit() is an error
      if (cachedTimestamp != -1 && cachedTimestamp != timestamp) {
         logger.severe("Multiple timestamps for cached file lists. Commit() must be called before changing timestamp.");
         logger.severe("Cached timetamp != argument timestamp: " + cachedTimestamp + " != " + timestamp);
         throw new RuntimeException("Pipeline table update error"); 
      }
      cachedTimestamp = timestamp; 

      ArrayList<TroilkattFile> sinkAllFiles; 

      // The first time a sink appears in a batch, its "all" list is seeded from the stored cell,
      // read with -1 as the timestamp. Later calls in the same batch reuse the cached list instead
      // of reading HBase again.
      sinkAllFiles = cachedAllFiles.get(sinkName); 
      if (sinkAllFiles == null) {
         // If new module, read "all" files from Hbase
         sinkAllFiles = new ArrayList<TroilkattFile>();
         // The empty list is registered before the stored files are added, so addToCache appends
         // to this same list.
         cachedAllFiles.put(sinkName, sinkAllFiles);
         ArrayList<TroilkattFile> oldFiles = getFiles(sinkName, "all", -1);
         addToCache(sinkName, cachedAllFiles, oldFiles);         
      }  

      // New files go to both the "new" list and the "all" list.
      addToCache(sinkName, cachedNewFiles, newFiles); 
      addToCache(sinkName, cachedAllFiles, newFiles);
      
      // Each updated file is removed from "all" and then appended, so an equal entry is replaced
      // rather than duplicated. Example: all=[a,b] with updated=[b'] equal to b gives [a,b'].
      // removeFromCache cannot fail here because the "all" entry was created above.
      addToCache(sinkName, cachedUpdatedFiles, updatedFiles); 
      removeFromCache(sinkName, cachedAllFiles, updatedFiles);
      addToCache(sinkName, cachedAllFiles, updatedFiles);
      
      // Deleted files leave "all" and are appended to "deleted". A file that is both new and
      // deleted in one batch stays in "new" but not in "all".
      removeFromCache(sinkName, cachedAllFiles, deletedFiles); 
      addToCache(sinkName, cachedDeletedFiles, deletedFiles); 
      
      HashMap<String, String> sinkFPs = cachedFPs.get(sinkName); 
      if (sinkFPs == null) {
         // If new module, create empty hashmap
         sinkFPs = new HashMap<String, String>();
         cachedFPs.put(sinkName, sinkFPs); 
      }
      
      for (String filename : fingerprints.keySet()) {
         sinkFPs.put(filename, fingerprints.get(filename)); 
      }
      // Deletions are applied after the new fingerprints, so a filename that is in both arguments
      // ends up with no fingerprint.
      for (TroilkattFile hbf : deletedFiles) {
         sinkFPs.remove(hbf.filename);
      }

   }

   /**
    * Commit updates to Hbase. 
    */
   public void commit() {
      logger.info("Commit cached updated to sink table in Hbase at: " + cachedTimestamp);
      logger.fine("Sinks to be updated: " + cachedAllFiles.size()); 

      // Write cached value to Hbase
      for (String rowKey: cachedAllFiles.keySet()) {
         logger.finest("Commit updated for sink: " + rowKey);
         logger.finest(String.format("Size for a, n, u, d: %d, %d, %d, %d", 
               cachedAllFiles.get(rowKey).size(),
               cachedNewFiles.get(rowKey).size(),
               cachedUpdatedFiles.get(rowKey).size(),
               cachedDeletedFiles.get(rowKey).size()));

         // Filelist rows are read as a whole when beign used, so they should never change.
         // Since they should not change they should be written once and commited at 
         // commit()

         // Put new filelist in same commit as fingerprints
         Put update = new Put(Bytes.toBytes(rowKey)); 
         // Every list is written at the one cached timestamp, so a read at that timestamp sees all
         // of a sink's lists together.
         update.add(Bytes.toBytes("all"), null, cachedTimestamp, TroilkattFile.troilkattfilearray2bytes(cachedAllFiles.get(rowKey)));
         
         // new, updated and deleted may be updated between commits, so we cannot assume they exist
         if (cachedNewFiles.containsKey(rowKey))
            update.add(Bytes.toBytes("new"), null, cachedTimestamp, TroilkattFile.troilkattfilearray2bytes(cachedNewFiles.get(rowKey)));
         if (cachedUpdatedFiles.containsKey(rowKey))
            update.add(Bytes.toBytes("updated"), null, cachedTimestamp, TroilkattFile.troilkattfilearray2bytes(cachedUpdatedFiles.get(rowKey)));
         if (cachedDeletedFiles.containsKey(rowKey))
            update.add(Bytes.toBytes("deleted"), null, cachedTimestamp, TroilkattFile.troilkattfilearray2bytes(cachedDeletedFiles.get(rowKey)));
         
         // update() always creates a fingerprint entry for each sink key it adds to
         // cachedAllFiles.
         update.add(Bytes.toBytes("fingerprints"), null, cachedTimestamp, fpDict2bytes(cachedFPs.get(rowKey))); 
      
         try {
            // A failed put throws before the buffers are cleared below, so they keep their
            // contents. Rows put earlier in this loop stay written.
            table.put(update); 
         } catch (IOException e) {
            logger.severe("Could not commit sink update to Hbase");
            throw new RuntimeException(e); 
         }
      }

      // Empty cached values
      cachedAllFiles.clear();
      cachedNewFiles.clear(); 
      cachedUpdatedFiles.clear(); 
      cachedDeletedFiles.clear();
      cachedFPs.clear(); 
      cachedTimestamp = -1; 
   }

   /**
    * Set file list of sink and fingerprints, all in one commit.
    */
   public void setFiles(String sinkName, ArrayList<TroilkattFile> allFiles, ArrayList<TroilkattFile> newFiles, 
         ArrayList<TroilkattFile> updatedFiles, ArrayList<TroilkattFile> deletedFiles, 
         HashMap<String, String> fingerprints,
         long timestamp) {
      logger.info("Set filelists for sink " + sinkName + " at: " + timestamp);

      // Put new filelist in same commit as fingerprints
      Put update = new Put(Bytes.toBytes(sinkName)); 
      update.add(Bytes.toBytes("all"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(allFiles));
      update.add(Bytes.toBytes("new"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(newFiles));
      update.add(Bytes.toBytes("updated"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(updatedFiles));
      update.add(Bytes.toBytes("deleted"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(deletedFiles));
      update.add(Bytes.toBytes("fingerprints"), null, timestamp, fpDict2bytes(fingerprints)); 

      try {
         table.put(update); 
      } catch (IOException e) {
         logger.severe("Could not commit sink update to Hbase");
         throw new RuntimeException(e); 
      }
   }

   /**
    * Reads the named family with an empty qualifier. The bytes are decoded to strings, then to
    * TroilkattFile objects, using the configured HDFS root directory.
    */
   public ArrayList<TroilkattFile> getFiles(String sinkName, String listName, long timestamp) {
      byte[] cellValue = readCell(sinkName, listName, "", timestamp); 

      // Empty list if module does not exist
      if (cellValue == null)
         return new ArrayList<TroilkattFile>();

      return TroilkattFile.strlist2troilkattfilearray(bytes2strlist(cellValue), 
            troilkattProperties.get("troilkatt.hdfs.rootdir"), null, logger);
   }

   public ArrayList<TroilkattFile> getAllFiles(String sinkName, long timestamp) {
      return getFiles(sinkName, "all", timestamp); 
   }

   public ArrayList<TroilkattFile> getNewFiles(String sinkName, long timestamp) {
      return getFiles(sinkName, "new", timestamp); 
   }

   public ArrayList<TroilkattFile> getUpdatedFiles(String sinkName, long timestamp) {
      return getFiles(sinkName, "updated", timestamp); 
   }

   public ArrayList<TroilkattFile> getDeletedFiles(String sinkName, long timestamp) {
      return getFiles(sinkName, "deleted", timestamp); 
   }

   /**
    * Decoded with bytes2FPDict, the reverse of fpDict2bytes used on write.
    */
   public HashMap<String, String> getFingerprints(String sinkName, long timestamp) {
      byte[] cellValue = readCell(sinkName, "fingerprints", "", timestamp);

      // Empty map if module does not exist
      if (cellValue == null) {
         logger.finest("Creating new fingerprint map");
         return new HashMap<String, String>();
      }
      
      return bytes2FPDict(cellValue); 
   }

   /**
    * Creates the list even when files is empty, so every sink passed to update() gets entries in
    * the new, updated and deleted maps as well.
    */
   private void addToCache(String key, HashMap<String, ArrayList<TroilkattFile>> map, ArrayList<TroilkattFile> files) {
      ArrayList<TroilkattFile> v = map.get(key); 
      if (v == null) {
         v = new ArrayList<TroilkattFile>(files.size());  
         map.put(key, v); 
      }
      
      for (TroilkattFile f : files) { 
         v.add(f);             
      }
   }
   
   /**
    * ArrayList.remove(Object) drops only the first equal element. Files not in the list are
    * ignored, while a missing key throws.
    */
   private void removeFromCache(String key, HashMap<String, ArrayList<TroilkattFile>> map, ArrayList<TroilkattFile> files) {
      ArrayList<TroilkattFile> v = map.get(key);
      if (v == null)
         throw new RuntimeException("Key not found in hashmap: " + key); 
      
      for (TroilkattFile f : files) {
         v.remove(f); 
      }
   }
}
