/*
 * Holds one DICOM data element: a tag, its value, and a dictionary attribute that is looked up
 * from the tag only when first needed. format renders the value as text and puts the attribute
 * name or the tag in front; list values are rendered with nested DataSet dumps, and toString calls
 * it with no indent. getVR, hasUnknownVR and canBeWritten all rely on the same lookup. equals
 * compares values by content, so equal arrays match and numbers of different boxed types can
 * match.
 */
package fr.zentelor.imageio.dicom;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** A tagged value of a DICOM data set. */

public final class DataElement {
   public  final int          tag;
   /**
    * Dictionary entry for the tag. It is transient and left null by the two-argument constructor,
    * then filled on demand by getAttribute or getVR.
    */
   transient        Attribute       attribute;
   public  final Object       value;

   DataElement( int tag, Object value, Attribute attribute ) {
      this.tag       = tag;
      this.value     = value;
      this.attribute = attribute;
   }

   DataElement( int tag, Object value ) {
      this.tag       = tag;
      this.value     = value;
   }

   /**
    * Synchronized lazy lookup: the first call asks the dictionary and caches the result, and later
    * calls reuse it. A tag the dictionary doesn't know stays null, so it is looked up again on
    * each call.
    */
   final synchronized Attribute getAttribute() {
      if( attribute == null ) attribute = Dictionary.findAttribute( tag );
      return attribute;
   }

   final String format( String indent ) {
      String txt;

      if( value == null ) txt = "<null> ";

      else if( value.getClass().isArray() ) {
         StringBuilder sb = new StringBuilder();
         Object ob;

         for( int i = 0; i < Array.getLength( value ); i++ ) {
            if( i > 0 ) sb.append( ", " );
            // Caps the output at indexes 0 to 100. At index 101 the separator is already appended
            // and "..." follows it, so a 500-element array shows 101 values and then ", ...".
            if( i > 100 ) { sb.append( "..." ); break; }
            ob = Array.get( value, i );
            sb.append( (ob == null) ? "<null>" : ob.toString() );
         }

         txt = sb.toString();

      } else if( value instanceof List ) {
         StringBuilder sb = new StringBuilder( "[\n" );
         @SuppressWarnings("unchecked")
         List<Object> list = (List<Object>)value;
         
         Iterator it = list.iterator();
         Object ob;
         while( it.hasNext() ) {
            ob = it.next();
            if( ob instanceof DataSet ) {
               // Nested data sets are dumped one space deeper than the closing bracket's indent. A
               // " ---" line goes between consecutive data sets but not after the last one.
               sb.append( ((DataSet)ob).dump( indent + ' ' ) );
               if( it.hasNext() ) sb.append( indent ).append( " ---\n" );

            } else {
               sb.append( indent ).append( (ob == null) ? "<null>" : ob.toString() ).append( "\n" );
            }
         }

         txt = sb.append( indent ).append( ']' ).toString();

      } else {
         txt = value.toString();
      }

      Attribute attribute;

      // When no name is known, the tag is printed instead, so both branches give "label = value".
      if( (attribute = getAttribute()) != null && attribute.name != null )
         txt = attribute.name + " = " + txt;

      else
         txt = Tag.toString( tag ) + " = " + txt;

      return txt;
   }

   public final String getVR() {
      if( attribute == null ) attribute = Dictionary.findAttribute( tag );
      if( attribute == null ) return null;
      return attribute.VR;
   }

   public final int getTag() { return tag; }
   public final Object getValue() { return value; }


   /** Return true if the data element's VR is not known. */
   public final boolean hasUnknownVR() {
      return getVR() == null;
   }

   /** Returns whether the data element can be written; an element with an
       unknown VR must have a value that passes validation.
       @see #hasUnknownVR */
   public final boolean canBeWritten() {
      if( hasUnknownVR() ) {
         try {
            // Only elements whose VR can't be resolved are checked. A validation failure makes the
            // element unwritable instead of propagating the exception.
            ValueValidator.validate( tag, value );
         } catch( DicomException ex ) {
            return false;
         }
      }

      return true;
   }


	/** Returns true if this is a private data element
        (odd group number greater than 8). */
	public final boolean isPrivate() {
		// Group 0x0009 is odd and above 8, so it is private. Group 0x0007 is odd but not above 8,
		// and 0x0010 is even, so neither is private.
		long group = Tag.getGroupNumber( tag ) & 0xFFFF;

		if( (group & 1) == 1 && group > 8 )
			return true;    

		return false;
	}

   @Override
   public final String toString() {
      return format( "" );
   }

   @Override
   public final boolean equals( Object o ) {
      if( !(o instanceof DataElement) ) return false;
      DataElement other = (DataElement)o;
      if( other.tag != tag ) return false;

      if( value == null ) return other.value == null;
      // The branch taken depends on this element's value type. A Double value equals any Number
      // with the same double value; for example, Double 2.0 matches Integer 2.
      if( value instanceof Double  ) return other.value instanceof Number && ((Double)value).doubleValue() == ((Number)other.value).doubleValue();
      if( value instanceof Float   ) return other.value instanceof Number && ((Float)value).floatValue() == ((Number)other.value).floatValue();
      if( value instanceof byte[]  ) return other.value instanceof byte[]  && Arrays.equals( (byte[])value, (byte[])other.value );
      if( value instanceof short[] ) return other.value instanceof short[] && Arrays.equals( (short[])value, (short[])other.value );
      if( value instanceof int[]   ) return other.value instanceof int[]   && Arrays.equals( (int[])value, (int[])other.value );
      if( value instanceof long[]  ) return other.value instanceof long[]  && Arrays.equals( (long[])value, (long[])other.value );
      if( value instanceof char[]  ) return other.value instanceof char[]  && Arrays.equals( (char[])value, (char[])other.value );
      if( value instanceof boolean[] ) return other.value instanceof boolean[] && Arrays.equals( (boolean[])value, (boolean[])other.value );
      if( value instanceof float[]  ) return other.value instanceof float[]  && Arrays.equals( (float[])value, (float[])other.value );
      if( value instanceof double[] ) return other.value instanceof double[] && Arrays.equals( (double[])value, (double[])other.value );

      // Number arrays must have the same length and are then compared element by element through
      // doubleValue, with null matching only null. So Integer[]{1} equals Double[]{1.0}.
      if( value instanceof Number[] ) {
         if( !(other.value instanceof Number[]) ) return false;
         Number[] numbers1 = (Number[])value;
         Number[] numbers2 = (Number[])other.value;

         if( numbers1.length != numbers2.length ) return false;
         for( int i = 0; i < numbers1.length; i++ )
            if( numbers1[i] == null ) {
               if( numbers2[i] != null ) return false;

            } else {
               if( numbers2[i] == null ) return false;
               
               if( numbers1[i].doubleValue() != numbers2[i].doubleValue() ) return false;
            }

         return true;
      }

      // Other object arrays, including nested arrays, are compared deeply with Arrays.deepEquals.
      if( value instanceof Object[] ) return other.value instanceof Object[] && Arrays.deepEquals( (Object[])value, (Object[])other.value );

      return value.equals( other.value );
   }

   /** Only the tag is hashed, since equals lets values of different types match. */
   @Override
   public final int hashCode() {
      return tag;
   }
}
