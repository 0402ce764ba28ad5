/*
 * Stores variable-length byte records in a pair of files: a records file where each entry is a
 * 4-byte length followed by the data, and an index file of longs giving each entry's offset. A
 * record's number is its position in the index. New records wait in memory, already
 * length-prefixed, until flush appends them to both files and to the loaded index, which keeps the
 * numbers returned by addRecord stable. getRecord serves flushed numbers from disk and pending
 * ones from memory. fromConfig and newUnique pair a rec file with a rid file through DataFile.
 */
package com.almworks.tracklink.vcslinks.cache.impl;

import com.almworks.tracklink.codelinks.cache.impl.DataFile;
import com.almworks.tracklink.codelinks.cache.impl.DataInputStream;
import com.almworks.util.Log;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.LongArrayList;

import gnu.trove.TObjectIntHashMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Able to append length-prefixed records and read them back by number; the index file holds each record's offset.
 */
public class IndexedRecordList {

  private final File myRecords;
  private final File myIndex;
  /**
   * Offsets of flushed records, read from the index file in the constructor and extended by each
   * flush.
   */
  private LongArrayList myLoadedIndex;
  /**
   * Pending records, each already prefixed with its 4-byte length and numbered after all flushed
   * ones.
   */
  private final ArrayList<byte[]> myNewRecords = new ArrayList<byte[]>();

  private static final String REC_EXTENSION = "rec";
  private static final String RID_EXTENSION = "rid";

  public IndexedRecordList(File records, File index) throws IOException {
    myRecords = records;
    myIndex = index;
    // If either file is missing, both are recreated empty, so the index and records file start out
    // as a matching empty pair.
    if (!records.exists() || !index.exists())
      reset();
    ensureLoaded();
  }

  public int addRecord(byte[] data) {
    byte[] newRecord = new byte[data.length + 4];
    DataInputStream.intToBytes(data.length, newRecord);
    System.arraycopy(data, 0, newRecord, 4, data.length);
    myNewRecords.add(newRecord);
    // Example: with 3 flushed records and this one the first pending, the number is 3 + 1 - 1 = 3.
    return myLoadedIndex.size() + myNewRecords.size() - 1;
  }

  public int addUFT8String(String data) {
    byte[] bytes;
    try {
      bytes = data.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    return addRecord(bytes);
  }

  @Nullable
  public byte[]  getRecord(int ref) throws IOException {
    if (ref < 0)
      return null;
    // Numbers past the flushed range index into the pending list, and the stored copy loses its
    // 4-byte prefix before it is returned.
    if (ref >= myLoadedIndex.size()) {
      ref -= myLoadedIndex.size();
      if (ref >= myNewRecords.size())
        return null;
      byte[] bytes = myNewRecords.get(ref);
      byte[] res = new byte[bytes.length - 4];
      System.arraycopy(bytes, 4, res, 0, res.length);
      return res;
    } else {
      long l = myLoadedIndex.get(ref);
      // Each call opens the records file afresh, skips to the stored offset, then reads the length
      // prefix and that many bytes.
      FileInputStream recordStream = new FileInputStream(myRecords);
      try {
        byte[] data = new byte[4];
        if (recordStream.skip(l) != l) {
          Log.error("Wrong number of bytes skipped");
          return null;
        }
        if (recordStream.read(data) != 4) {
          Log.error("Wrong number of bytes read");
          return null;
        }
        int length = DataInputStream.bytesToInt(data);
        byte[] result = new byte[length];
        if (recordStream.read(result) == length)
          return result;
        Log.error("Wrong number of bytes read");
        return null;
      } finally {
        recordStream.close();
      }
    }
  }

  private void ensureLoaded() throws IOException {
    if (myLoadedIndex != null) return;
    myLoadedIndex = new LongArrayList();
    DataInputStream inputStream = new DataInputStream(FileUtil.loadFileBytes(myIndex));
    while (!inputStream.atEnd())
      myLoadedIndex.add(inputStream.readLong());
  }

  public void flush() throws FileNotFoundException {
    if (myNewRecords.isEmpty()) return;
    RandomAccessFile records = new RandomAccessFile(myRecords, "rwd");
    RandomAccessFile index = new RandomAccessFile(myIndex, "rwd");
    try {
      records.seek(records.length());
      index.seek(index.length());

      ByteArrayOutputStream recordsIndex = new ByteArrayOutputStream(myNewRecords.size() * 8);
      long[] recordIndex = new long[myNewRecords.size()];
      for (int i = 0; i < myNewRecords.size(); i++) {
        byte[] record = myNewRecords.get(i);
        // A record's offset is the records file's length just before it is written. Example: at
        // length 100, data of 5 then 2 bytes is stored as 9 and 6 bytes at offsets 100 and 109.
        long pos = records.length();
        recordIndex[i] = pos;
        DataInputStream.writeLong(recordsIndex, pos);
        records.write(record);
      }
      // All new offsets go to the index in one write once every record is in place. The pending
      // records then join the loaded index in the same order, so their numbers do not change.
      index.write(recordsIndex.toByteArray());
      myNewRecords.clear();
      if (myLoadedIndex != null)
        for (long newIndex : recordIndex)
          myLoadedIndex.add(newIndex);
    } catch (IOException e) {
      // Once the files are open, I/O failures surface as RuntimeException; only opening them
      // throws FileNotFoundException.
      throw new RuntimeException(e);
    } finally {
      try {
        records.close();
        index.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }


  public void reset() {
    try {
      myRecords.delete();
      myRecords.getParentFile().mkdirs();
      myRecords.createNewFile();
    } catch (IOException e) {
    }
    try {
      myIndex.delete();
      myIndex.getParentFile().mkdirs();
      myIndex.createNewFile();
    } catch (IOException e) {
    }
  }

  /**
   * Only flushed records are read, one by one from disk. If function yields the same key twice,
   * the later number replaces the earlier.
   */
  public <T>  TObjectIntHashMap<T> loadToIdMap(Function<byte[], T> function) throws IOException {
    TObjectIntHashMap<T> map = new TObjectIntHashMap<T>();
    for (int i = 0; i < myLoadedIndex.size(); i++) {
      byte[] data = getRecord(i);
      T tag = function.fun(data);
      map.put(tag, i);
    }
    return map;
  }

  public String getReferenceName() {
    String name = myRecords.getName();
    assert name.endsWith(REC_EXTENSION);
    // The file name without its extension, which fromConfig appends again.
    return name.substring(0, name.length() - REC_EXTENSION.length());
  }

  public static IndexedRecordList fromConfig(String referenceName, File folder, @NonNls String prefix) throws IOException {
    File recs = DataFile.fileFromConfig(referenceName, folder, prefix, REC_EXTENSION);
    File ids = DataFile.fileFromConfig(referenceName, folder, prefix, RID_EXTENSION);
    return new IndexedRecordList(recs, ids);
  }

  public static IndexedRecordList newUnique(File folder, @NonNls String prefix, int n) throws IOException {
    File records = DataFile.newUniquFile(folder, prefix, REC_EXTENSION, n);
    File ids = DataFile.newUniquFile(folder, prefix, RID_EXTENSION, n);
    return new IndexedRecordList(records, ids);
  }

  public static final Function<byte[], String> UTF8_STRING_LOADER = new Function<byte[], String>() {
    public String fun(byte[] bytes) {
      try {
        return new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
    }
  };
}
