package fr.zentelor.imageio.dicom;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Static tables loaded once, when the class is initialized: attributes by tag, repeating groups,
 * and names of UIDs. Lookups synchronize on the class.
 */
public class Dictionary
{

   /**
    * The standard attributes
    */
   private static HashMap<Integer,Attribute> attributes;

   /**
    * The repeating groups resolution
    */
   private static ArrayList<RepeatingGroup> repeatingGroups;

   /**
    * The UID names
    */
   private static HashMap<String,String> uidNames;

   /**
    * Tag (0042,0011) and the Overlay Data tags
    */
   static final HashSet<Integer> overlayTags;

   /**
    * Static initializations.
    */
   static
   {
      // Tag (0042,0011) and the Overlay Data tags of groups 6000-601E
      overlayTags = new HashSet<>();
      // Worked values: 0x6000_3000 is group 0x6000, element 0x3000. The step of 0x0002_0000 adds 2
      // to the group, giving 0x6000 to 0x601E, 16 tags in all.
      overlayTags.add(0x0042_0011);
      for(int tag = Tag.OverlayData; tag < 0x601F_0000; tag += 0x0002_0000)
         overlayTags.add(tag);

      // Create standard attributes
      InputStream stream;
      // The full dictionary is preferred. The stripped one is read only when the full resource is
      // absent.
      if((stream = Dictionary.class.getResourceAsStream("dicom.dic.ser")) == null)
         stream = Dictionary.class.getResourceAsStream("dicom.dic.stripped.ser");

      if (stream == null)
         System.err.println("Serialized DICOM dictionary not found");
      else
      {
         try
         {
            final ObjectInputStream ois;
            // The reads must follow the order in which the objects were written: the attribute map
            // first, then the repeating group list.
            attributes = (HashMap<Integer, Attribute>) (ois = new ObjectInputStream(stream)).readObject();
            repeatingGroups = (ArrayList<RepeatingGroup>) ois.readObject();
            stream.close();
         }
         catch (final Exception ex)
         {
            ex.printStackTrace();
         }
      }

      // Create UID names dictionary
      if ((stream = Dictionary.class.getResourceAsStream("uid.dic.ser")) == null)
         uidNames = new HashMap<>();
      else
         try
         {
            // A missing UID resource gives an empty map, so UID lookups then return null instead
            // of failing.
            uidNames = (HashMap<String, String>) new ObjectInputStream(stream).readObject();
            stream.close();
         }
         catch (final Exception ex)
         {
            ex.printStackTrace();
         }
   }

   /**
    * Store an attribute.
    *
    * @param tag       the tag
    * @param attribute the attribute
    */
   private static synchronized void store(final int tag, final Attribute attribute)
   {
      // Synchronized like the readers, so an entry added at run time is seen whole. An entry with
      // the same tag is replaced.
      attributes.put(tag, attribute);
   }

   /**
    * Learn new attribute.
    *
    * @param tag       its tag
    * @param VR        its Value Representation
    * @param shortName a short name
    * @param name      a long name
    */
   public static void learn(final int tag, final String VR, final String shortName, final String name)
   {
      final Attribute attribute = new Attribute();
      attribute.tag = tag;
      attribute.VR = VR;
      attribute.name = name;
      attribute.shortName = shortName;
      store(tag, attribute);
   }

   /**
    * Learn new attribute (the name is also used as short name).
    *
    * @param tag  its tag
    * @param VR   a Value Representation
    * @param name its name
    */
   public static void learn(final int tag, final String VR, final String name)
   {
      Dictionary.learn(tag, VR, name, name);
   }

   /**
    * Learn a new UID.
    *
    * @param uid  the UID
    * @param name its name
    */
   public static synchronized void learnUID(final String uid, final String name)
   {
      // An existing name for the same UID is replaced.
      uidNames.put(uid, name);
   }

   /**
    * Check whether this attribute is known from the dictionary.
    *
    * @param tag the tag
    * @return true if this attribute is known
    */
   public static synchronized boolean contains(final int tag)
   {
      return attributes.containsKey(tag);
   }

   /**
    * Get the name of a known attribute.
    *
    * @param tag id of attribute
    * @return null if attribute is unknown, otherwise the name of this attribute
    */
   public static synchronized String getName(final int tag)
   {
      final Attribute attr = findAttribute(tag);
      if (attr == null)
         return null;
      return attr.name;
   }

   /**
    * Get the short name (keyword) of a known attribute.
    *
    * @param tag id of attribute
    * @return null if attribute is unknown, otherwise the short name of this attribute
    */
   public static synchronized String getKeyword(final int tag)
   {
      final Attribute attr = findAttribute(tag);
      if (attr == null)
         return null;
      return attr.shortName;
   }

   /**
    * Get the readable name of an UID.
    *
    * @param uid the UID
    * @return its name or null if it is unknown.
    */
   public static synchronized String getUIDName(final String uid)
   {
      return uidNames.get(uid);
   }

   /**
    * Get the VR of a known attribute.
    *
    * @param tag id of attribute
    * @return null if attribute is unknown, otherwise the VR of the attribute
    */
   public static synchronized String getVR(final int tag)
   {
      final Attribute attr = findAttribute(tag);
      if (attr == null)
         return null;
      return attr.VR;
   }

   /**
    * Find attribute (including the attributes of the repeating groups).
    *
    * @param tag tag
    * @return the attribute or null
    */
   static synchronized Attribute findAttribute(final int tag)
   {
      // An exact tag match wins over any repeating group. Otherwise the first group in list order
      // whose parity and ranges all fit is returned, so list order decides overlaps.
      Attribute attr;
      if ((attr = Dictionary.attributes.get(tag)) != null)
         return attr;
      else
      {
         // repeating groups
         final int group = Tag.getGroupNumber(tag);
         final int element = Tag.getElementNumber(tag);
         for (final RepeatingGroup rg : Dictionary.repeatingGroups)
         {
            // Type 1 rejects even numbers and type 2 rejects odd ones. Any other value accepts
            // both parities.
            if ((rg.gtype == 1) && ((group % 2) == 0))
               continue;
            if ((rg.gtype == 2) && ((group % 2) == 1))
               continue;
            if ((rg.etype == 1) && ((element % 2) == 0))
               continue;
            if ((rg.etype == 2) && ((element % 2) == 1))
               continue;

            // Both range bounds are inclusive.
            if ((group < rg.group1) || (rg.group2 < group))
               continue;
            if ((element < rg.element1) || (rg.element2 < element))
               continue;

            return rg.attribute;
         }
      }
      return null;
   }

   /**
    * Repeating group resolution table.
    *
    */
   final static class RepeatingGroup implements Serializable
   {

      int group1, group2, element1, element2;
      /**
       * Both fields default to even only.
       */
      int gtype = 2, etype = 2; /* 1=odd only, 2=even only */
      Attribute attribute;

      RepeatingGroup()
      {
         // Each group built with this constructor joins the static list, which must already exist.
         // Deserialized groups skip this constructor, because Java serialization runs only the
         // no-arg constructor of the first superclass that is not serializable.
         Dictionary.repeatingGroups.add(this);
      }

   }

}
