/*
 * Keeps settings as a key-to-bytes map in two parallel Vectors and persists them to a record store
 * as key/value record pairs. load fills the map from the store, putInt and putBytes change only
 * memory, and save or saveKey write memory back. Integers are stored as four big-endian bytes plus
 * a check byte that getInt verifies. Keys are lower-cased on every put and get, so lookups ignore
 * case.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
   private static String storeName = "BAC";
   /**
    * keys and values share indexes: the value for keys.elementAt(i) is values.elementAt(i).
    */
   private static Vector keys = new Vector();
   private static Vector values = new Vector();
   
   public static boolean load() {
      boolean exists = false;
      String[] recordStores = RecordStore.listRecordStores();
      
      if (recordStores != null) {
         for (int i = 0; i < recordStores.length; i++) {
            if (storeName.equals(recordStores[i])) {
               exists = true;
               break;
            }
         }
      }
      
      if (!exists) {
         return false;
      }
      
      try {
         RecordStore rs = RecordStore.openRecordStore(storeName, true);
         int count = rs.getNumRecords();
         
         // Record ids start at 1, so pair i sits at records 2i+1 (key) and 2i+2 (value). Pair 0
         // uses records 1 and 2, pair 1 uses 3 and 4, and a trailing odd record is ignored.
         for (int i = 0; i < count >> 1; i++) {
            putBytes(new String(rs.getRecord((i << 1) + 1)), rs.getRecord((i << 1) + 1 + 1));
         }
         
         rs.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }
   
   public static void save() {
      try {
         RecordStore rs = RecordStore.openRecordStore(storeName, true);
         // Pairs already in the store are overwritten in place, then the pairs beyond them are
         // appended in order, which keeps the 2i+1/2i+2 layout.
         int count = rs.getNumRecords() / 2;
         
         for (int i = 0; i < count; i++) {
            byte[] key = ((String)keys.elementAt(i)).getBytes();
            byte[] value = (byte[])values.elementAt(i);
            rs.setRecord((i << 1) + 1, key, 0, key.length);
            rs.setRecord((i << 1) + 1 + 1, value, 0, value.length);
         }
         
         for (int i = 0; i < keys.size() - count; i++) {
            byte[] key = ((String)keys.elementAt(i + count)).getBytes();
            byte[] value = (byte[])values.elementAt(i + count);
            rs.addRecord(key, 0, key.length);
            rs.addRecord(value, 0, value.length);
         }
         
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
      }
   }
   
   public static byte[] getBytes(String key) {
      key = key.toLowerCase();
      
      for (int i = 0; i < keys.size(); i++) {
         if (((String)keys.elementAt(i)).equals(key)) {
            return (byte[])values.elementAt(i);
         }
      }
      
      return null;
   }
   
   public static int getInt(String key) {
      int result = 0;
      byte[] data;
      if ((data = getBytes(key)) != null) {
         int b0 = data[0] < 0 ? data[0] + 256 : data[0];
         int b1 = data[1] < 0 ? data[1] + 256 : data[1];
         int b2 = data[2] < 0 ? data[2] + 256 : data[2];
         int b3 = data[3] < 0 ? data[3] + 256 : data[3];
         int check = data[4] < 0 ? data[4] + 256 : data[4];
         // Rebuilds the check from the low four bits of each byte. On a mismatch the value reads
         // as 0, and a missing key also reads as 0.
         if (15 - (b0 & 15) + (64 - (b1 & 15)) + (32 - (b2 & 15)) + (15 - (b3 & 15)) != check) {
            System.out.println("CRC-fail in variable '" + key + "'");
            result = 0;
         } else {
            result = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
         }
      }
      
      return result;
   }
   
   public static void saveKey(String key) {
      key = key.toLowerCase();
      try {
         RecordStore rs = RecordStore.openRecordStore(storeName, true);
         int count = rs.getNumRecords();
         
         // Only pairs already in the store are scanned, so a key that save has not yet written is
         // not stored here.
         for (int i = 0; i < count / 2; i++) {
            if (keys.elementAt(i).equals(key)) {
               byte[] keyBytes = ((String)keys.elementAt(i)).getBytes();
               byte[] value = (byte[])values.elementAt(i);
               rs.setRecord((i << 1) + 1, keyBytes, 0, keyBytes.length);
               rs.setRecord((i << 1) + 1 + 1, value, 0, value.length);
            }
         }
         
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e);
         return;
      }
   }
   
   public static void putInt(String key, int value) {
      byte b0 = (byte)(value >>> 24);
      byte b1 = (byte)(value >> 16 & 255);
      byte b2 = (byte)(value >> 8 & 255);
      byte b3 = (byte)(value & 255);
      // Example: putInt(1) gives bytes 0,0,0,1 and a check of 15+64+32+14 = 125. The sum always
      // lies between 66 and 126, so it fits in a byte without turning negative.
      byte checkValue = (byte)(15 - (b0 & 15) + (64 - (b1 & 15)) + (32 - (b2 & 15)) + (15 - (b3 & 15)) & 255);
      putBytes(key, new byte[] { b0, b1, b2, b3, checkValue });
   }
   
   public static void putBytes(String key, byte[] value) {
      key = key.toLowerCase();
      
      for (int i = 0; i < keys.size(); i++) {
         if (((String)keys.elementAt(i)).equals(key)) {
            // An existing key keeps its position, so its record pair in the store stays the same.
            values.setElementAt(value, i);
            return;
         }
      }
      
      keys.addElement(key);
      values.addElement(value);
   }
}
