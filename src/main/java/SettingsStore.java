import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
   private static String storeName = "BAC";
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
         String storedKey;
         if ((storedKey = (String)keys.elementAt(i)).equals(key)) {
            return (byte[])values.elementAt(i);
         }
      }
      
      return null;
   }
   
   public static int getInt(String key) {
      int result = 0;
      byte[] data;
      if ((data = getBytes(key)) != null) {
         int i1 = data[0] < 0 ? data[0] + 256 : data[0];
         int i2 = data[1] < 0 ? data[1] + 256 : data[1];
         int i3 = data[2] < 0 ? data[2] + 256 : data[2];
         int i4 = data[3] < 0 ? data[3] + 256 : data[3];
         int i5 = data[4] < 0 ? data[4] + 256 : data[4];
         int actualCheckValue;
         if ((actualCheckValue = 15 - (i1 & 15) + (64 - (i2 & 15)) + (32 - (i3 & 15)) + (15 - (i4 & 15))) != i5) {
            System.out.println("CRC-fail in variable '" + key + "'");
            result = 0;
         } else {
            result = (i1 << 24) + (i2 << 16) + (i3 << 8) + i4;
         }
      }
      
      return result;
   }
   
   public static void saveKey(String key) {
      key = key.toLowerCase();
      try {
         RecordStore rs = RecordStore.openRecordStore(storeName, true);
         int count = rs.getNumRecords();
         
         for (int i = 0; i < count / 2; i++) {
            if (keys.elementAt(i).equals(key)) {
               byte[] k = ((String)keys.elementAt(i)).getBytes();
               byte[] value = (byte[])values.elementAt(i);
               rs.setRecord((i << 1) + 1, k, 0, k.length);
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
      byte i1 = (byte)(value >>> 24);
      byte i2 = (byte)(value >> 16 & 255);
      byte i3 = (byte)(value >> 8 & 255);
      byte i4 = (byte)(value & 255);
      byte checkValue = (byte)(15 - (i1 & 15) + (64 - (i2 & 15)) + (32 - (i3 & 15)) + (15 - (i4 & 15)) & 255);
      byte[] buffer = new byte[] { i1, i2, i3, i4, checkValue };
      putBytes(key, buffer);
   }
   
   public static void putBytes(String key, byte[] value) {
      key = key.toLowerCase();
      
      for (int i = 0; i < keys.size(); i++) {
         String storedKey;
         if ((storedKey = (String)keys.elementAt(i)).equals(key)) {
            values.setElementAt(value, i);
            return;
         }
      }
      
      keys.addElement(key);
      values.addElement(value);
   }
}
