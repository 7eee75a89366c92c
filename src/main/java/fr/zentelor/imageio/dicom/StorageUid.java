/*
 * Keeps a fixed table of storage UIDs in two static maps, one for image classes and one for
 * non-image classes. The static block fills both maps when the class is first used. After that,
 * register and unregister change the maps, and isKnown and isImage look UIDs up by exact string
 * key. The values are empty markers, and only whether a key is present is ever read. No method
 * here synchronizes on anything.
 */
package fr.zentelor.imageio.dicom;

import java.util.HashMap;

/**
 * Registry of storage UIDs. Each UID is known as either an image or a non-image class.
 * Instances carry no state; only the key sets of the two maps matter.
 */
final class StorageUid
{
   /**
    * Holds the UIDs registered with isImage true; this is the only map that isImage reads.
    */
   private static final HashMap<String,StorageUid> imageUids = new HashMap<>();
   /**
    * Holds the UIDs registered with isImage false; isKnown and unregister read it, but isImage
    * does not.
    */
   private static final HashMap<String,StorageUid> nonImageUids = new HashMap<>();
   /**
    * Runs once at class initialization, before any static method here can run, so the first lookup
    * already sees the full table. Every UID below is distinct and goes to one map only, so loading
    * prints no duplicate message and no UID starts out in both maps.
    */
   static
   {
      // Each call puts the UID in the image map (true) or in the non-image map (false). Order
      // matters only in that a repeated UID is reported on its second registration.
      register("1.2.840.10008.5.1.4.1.1.1", true);
      // Lookups match whole strings, so this UID and the one above it are separate entries. A
      // prefix of a registered UID is not found unless it was registered itself.
      register("1.2.840.10008.5.1.4.1.1.1.1", true);
      register("1.2.840.10008.5.1.4.1.1.1.1.1", true);
      register("1.2.840.10008.5.1.4.1.1.1.2", true);
      register("1.2.840.10008.5.1.4.1.1.1.2.1", true);
      register("1.2.840.10008.5.1.4.1.1.1.3", true);
      register("1.2.840.10008.5.1.4.1.1.1.3.1", true);
      register("1.2.840.10008.5.1.4.1.1.2", true);
      register("1.2.840.10008.5.1.4.1.1.2.1", true);
      register("1.2.840.10008.5.1.4.1.1.2.2", true);
      register("1.2.840.10008.5.1.4.1.1.3.1", true);
      register("1.2.840.10008.5.1.4.1.1.4", true);
      register("1.2.840.10008.5.1.4.1.1.4.1", true);
      // Registered as non-image, unlike the image UIDs around it, so isImage gives false for it
      // while isKnown gives true.
      register("1.2.840.10008.5.1.4.1.1.4.2", false);
      register("1.2.840.10008.5.1.4.1.1.4.3", true);
      register("1.2.840.10008.5.1.4.1.1.4.4", true);
      register("1.2.840.10008.5.1.4.1.1.6.1", true);
      register("1.2.840.10008.5.1.4.1.1.6.2", true);
      register("1.2.840.10008.5.1.4.1.1.7", true);
      register("1.2.840.10008.5.1.4.1.1.7.1", true);
      register("1.2.840.10008.5.1.4.1.1.7.2", true);
      register("1.2.840.10008.5.1.4.1.1.7.3", true);
      register("1.2.840.10008.5.1.4.1.1.7.4", true);
      register("1.2.840.10008.5.1.4.1.1.9.1.1", false);
      register("1.2.840.10008.5.1.4.1.1.9.1.2", false);
      register("1.2.840.10008.5.1.4.1.1.9.1.3", false);
      register("1.2.840.10008.5.1.4.1.1.9.2.1", false);
      register("1.2.840.10008.5.1.4.1.1.9.3.1", false);
      register("1.2.840.10008.5.1.4.1.1.9.4.1", false);
      register("1.2.840.10008.5.1.4.1.1.9.4.2", false);
      register("1.2.840.10008.5.1.4.1.1.9.5.1", false);
      register("1.2.840.10008.5.1.4.1.1.9.6.1", false);
      register("1.2.840.10008.5.1.4.1.1.9.6.2", false);
      register("1.2.840.10008.5.1.4.1.1.9.7.1", false);
      register("1.2.840.10008.5.1.4.1.1.9.7.2", false);
      register("1.2.840.10008.5.1.4.1.1.9.7.3", false);
      register("1.2.840.10008.5.1.4.1.1.9.7.4", false);
      register("1.2.840.10008.5.1.4.1.1.9.8.1", false);
      register("1.2.840.10008.5.1.4.1.1.11.1", false);
      register("1.2.840.10008.5.1.4.1.1.11.2", false);
      register("1.2.840.10008.5.1.4.1.1.11.3", false);
      register("1.2.840.10008.5.1.4.1.1.11.4", false);
      register("1.2.840.10008.5.1.4.1.1.11.5", false);
      register("1.2.840.10008.5.1.4.1.1.11.6", false);
      register("1.2.840.10008.5.1.4.1.1.11.7", false);
      register("1.2.840.10008.5.1.4.1.1.11.8", false);
      register("1.2.840.10008.5.1.4.1.1.11.9", false);
      register("1.2.840.10008.5.1.4.1.1.11.10", false);
      register("1.2.840.10008.5.1.4.1.1.11.11", false);
      register("1.2.840.10008.5.1.4.1.1.12.1", true);
      register("1.2.840.10008.5.1.4.1.1.12.1.1", true);
      register("1.2.840.10008.5.1.4.1.1.12.2", true);
      register("1.2.840.10008.5.1.4.1.1.12.2.1", true);
      register("1.2.840.10008.5.1.4.1.1.13.1.1", true);
      register("1.2.840.10008.5.1.4.1.1.13.1.2", true);
      register("1.2.840.10008.5.1.4.1.1.13.1.3", true);
      register("1.2.840.10008.5.1.4.1.1.13.1.4", true);
      register("1.2.840.10008.5.1.4.1.1.13.1.5", true);
      register("1.2.840.10008.5.1.4.1.1.14.1", true);
      register("1.2.840.10008.5.1.4.1.1.14.2", true);
      register("1.2.840.10008.5.1.4.1.1.20", true);
      register("1.2.840.10008.5.1.4.1.1.30", true);
      register("1.2.840.10008.5.1.4.1.1.66", false);
      register("1.2.840.10008.5.1.4.1.1.66.1", false);
      register("1.2.840.10008.5.1.4.1.1.66.2", false);
      register("1.2.840.10008.5.1.4.1.1.66.3", false);
      // These two 66-series UIDs go to the image map, although the rest of the 66 series is
      // non-image.
      register("1.2.840.10008.5.1.4.1.1.66.4", true);
      register("1.2.840.10008.5.1.4.1.1.66.5", true);
      register("1.2.840.10008.5.1.4.1.1.66.6", false);
      register("1.2.840.10008.5.1.4.1.1.67", false);
      register("1.2.840.10008.5.1.4.1.1.68.1", false);
      register("1.2.840.10008.5.1.4.1.1.68.2", false);
      register("1.2.840.10008.5.1.4.1.1.77.1.1", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.1.1", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.2", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.2.1", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.3", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.4", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.4.1", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.5.1", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.5.2", true);
      // This is one of two 77.1.5 entries registered as non-image; the rest of that series goes to
      // the image map.
      register("1.2.840.10008.5.1.4.1.1.77.1.5.3", false);
      register("1.2.840.10008.5.1.4.1.1.77.1.5.4", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.5.5", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.5.6", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.5.7", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.5.8", false);
      register("1.2.840.10008.5.1.4.1.1.77.1.6", true);
      register("1.2.840.10008.5.1.4.1.1.77.1.7", true);
      register("1.2.840.10008.5.1.4.1.1.78.1", false);
      register("1.2.840.10008.5.1.4.1.1.78.2", false);
      register("1.2.840.10008.5.1.4.1.1.78.3", false);
      register("1.2.840.10008.5.1.4.1.1.78.4", false);
      register("1.2.840.10008.5.1.4.1.1.78.5", false);
      register("1.2.840.10008.5.1.4.1.1.78.6", false);
      register("1.2.840.10008.5.1.4.1.1.78.7", false);
      register("1.2.840.10008.5.1.4.1.1.78.8", false);
      register("1.2.840.10008.5.1.4.1.1.79.1", false);
      register("1.2.840.10008.5.1.4.1.1.80.1", false);
      register("1.2.840.10008.5.1.4.1.1.81.1", false);
      register("1.2.840.10008.5.1.4.1.1.82.1", false);
      register("1.2.840.10008.5.1.4.1.1.88.11", false);
      register("1.2.840.10008.5.1.4.1.1.88.22", false);
      register("1.2.840.10008.5.1.4.1.1.88.33", false);
      register("1.2.840.10008.5.1.4.1.1.88.34", false);
      register("1.2.840.10008.5.1.4.1.1.88.35", false);
      register("1.2.840.10008.5.1.4.1.1.88.40", false);
      register("1.2.840.10008.5.1.4.1.1.88.50", false);
      register("1.2.840.10008.5.1.4.1.1.88.59", false);
      register("1.2.840.10008.5.1.4.1.1.88.65", false);
      register("1.2.840.10008.5.1.4.1.1.88.67", false);
      register("1.2.840.10008.5.1.4.1.1.88.68", false);
      register("1.2.840.10008.5.1.4.1.1.88.69", false);
      register("1.2.840.10008.5.1.4.1.1.88.70", false);
      register("1.2.840.10008.5.1.4.1.1.88.71", false);
      register("1.2.840.10008.5.1.4.1.1.88.72", false);
      register("1.2.840.10008.5.1.4.1.1.88.73", false);
      register("1.2.840.10008.5.1.4.1.1.88.74", false);
      register("1.2.840.10008.5.1.4.1.1.88.75", false);
      register("1.2.840.10008.5.1.4.1.1.90.1", false);
      register("1.2.840.10008.5.1.4.1.1.104.1", false);
      register("1.2.840.10008.5.1.4.1.1.104.2", false);
      register("1.2.840.10008.5.1.4.1.1.104.3", false);
      register("1.2.840.10008.5.1.4.1.1.104.4", false);
      register("1.2.840.10008.5.1.4.1.1.104.5", false);
      // Order does not matter to the maps, so registering 128.1 after 130 gives the same lookups
      // as numeric order.
      register("1.2.840.10008.5.1.4.1.1.128", true);
      register("1.2.840.10008.5.1.4.1.1.130", true);
      register("1.2.840.10008.5.1.4.1.1.128.1", true);
      register("1.2.840.10008.5.1.4.1.1.131", false);
      register("1.2.840.10008.5.1.4.1.1.200.2", false);
      register("1.2.840.10008.5.1.4.1.1.200.8", false);
      // This is the only UID of the 481 series in the image map; the other nineteen are non-image.
      register("1.2.840.10008.5.1.4.1.1.481.1", true);
      register("1.2.840.10008.5.1.4.1.1.481.2", false);
      register("1.2.840.10008.5.1.4.1.1.481.3", false);
      register("1.2.840.10008.5.1.4.1.1.481.4", false);
      register("1.2.840.10008.5.1.4.1.1.481.5", false);
      register("1.2.840.10008.5.1.4.1.1.481.6", false);
      register("1.2.840.10008.5.1.4.1.1.481.7", false);
      register("1.2.840.10008.5.1.4.1.1.481.8", false);
      register("1.2.840.10008.5.1.4.1.1.481.9", false);
      register("1.2.840.10008.5.1.4.1.1.481.10", false);
      register("1.2.840.10008.5.1.4.1.1.481.11", false);
      register("1.2.840.10008.5.1.4.1.1.481.12", false);
      register("1.2.840.10008.5.1.4.1.1.481.13", false);
      register("1.2.840.10008.5.1.4.1.1.481.14", false);
      register("1.2.840.10008.5.1.4.1.1.481.15", false);
      register("1.2.840.10008.5.1.4.1.1.481.16", false);
      register("1.2.840.10008.5.1.4.1.1.481.17", false);
      register("1.2.840.10008.5.1.4.1.1.481.18", false);
      register("1.2.840.10008.5.1.4.1.1.481.19", false);
      register("1.2.840.10008.5.1.4.1.1.481.20", false);
      // Not every entry shares the 1.2.840.10008.5.1.4.1.1 prefix, and no prefix is checked; the
      // key is simply the full string.
      register("1.2.840.10008.5.1.4.34.7", false);
      register("1.2.840.10008.5.1.4.34.10", false);
      // These four sit apart from their numeric neighbours above, but none repeats an earlier UID.
      // They add new keys rather than replacing entries.
      register("1.2.840.10008.5.1.4.1.1.5", true);
      register("1.2.840.10008.5.1.4.1.1.6", true);
      register("1.2.840.10008.5.1.4.1.1.3", true);
      register("1.2.840.10008.5.1.4.1.1.12.3", true);
      register("1.2.840.10008.5.1.4.38.1", false);
      register("1.2.840.10008.5.1.4.39.1", false);
      register("1.2.840.10008.5.1.4.43.1", false);
      register("1.2.840.10008.5.1.4.44.1", false);
      register("1.2.840.10008.5.1.4.45.1", false);
      register("1.2.840.10008.5.1.4.1.1.200.1", false);
      register("1.2.840.10008.5.1.4.1.1.200.3", false);
      register("1.2.840.10008.5.1.4.1.1.200.7", false);
   }

   /**
    * The duplicate check covers only the map chosen by isImage. Registering the same UID once as
    * true and once as false puts it in both maps with no message, and isImage then returns true.
    * A repeat in the same map replaces the entry and logs the UID.
    */
   static void register(final String uid, final boolean isImage)
   {
      // Each call makes a new marker. Its identity is never compared, so replacing one on a repeat
      // changes no lookup result.
      final StorageUid storageUid = new StorageUid();
      // HashMap.put returns the value it replaced, so a non-null result means the key was already
      // present. The put still takes effect before the message is printed.
      if(isImage ? imageUids.put(uid, storageUid) != null : nonImageUids.put(uid, storageUid) != null)
         System.err.println("Storage UID already added: " + uid);
   }

   /**
    * Removes the UID from both maps, so a UID that had been registered in both becomes unknown. A
    * UID that is absent from both maps leaves them unchanged.
    */
   static void unregister(final String uid)
   {
      imageUids.remove(uid);
      nonImageUids.remove(uid);
   }

   /**
    * True for image and non-image UIDs alike. A UID never registered, or unregistered, gives
    * false.
    */
   static boolean isKnown(final String uid)
   {
      // The order of the two checks does not change the answer. A null UID gives false unless null
      // itself was registered, since HashMap accepts a null key.
      return imageUids.containsKey(uid) || nonImageUids.containsKey(uid);
   }

   /**
    * A known non-image UID gives false, as does an unknown one. Use isKnown to tell the
    * two apart.
    */
   static boolean isImage(final String uid)
   {
      // Example: after register(u, false) followed by unregister(u), both isImage(u) and
      // isKnown(u) are false.
      return imageUids.containsKey(uid);
   }

   /**
    * Private, so register is the only place that creates instances.
    */
   private StorageUid()
   {
   }

}
