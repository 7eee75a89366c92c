/*
 * Reassembles DICOM messages that arrive as PDV items on an Association. Command fragments are
 * joined in memory and parsed into dataSet when the last one arrives. A data set that arrives in
 * one fragment becomes an in-memory stream, while one split over several fragments is spooled to a
 * temporary file that is then reopened for reading. readDataSet and toReceivedObject parse the
 * stored bytes with the presentation context's transfer syntax. release closes the streams and
 * deletes the file once no parsed value still reads from them.
 */
package fr.zentelor.imageio.dicom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

final class DataSetReceiver {
   /**
    * Supplies the presentation contexts that map a PDV item's context ID to its transfer syntax.
    */
   private final Association  association;

   /**
    * Command set parsed from the last complete command fragment sequence.
    */
   DataSet                    dataSet;

                              /**
                               * Transfer syntax of the context named in the final data fragment;
                               * readDataSet uses it to parse the stored bytes.
                               */
                              private TransferSyntax        transferSyntax;
                              
   /* Accumulated fragments of a command */
                              private byte[]                fragmentBuffer;

                              /**
                               * Spool file for a data set split over several fragments. It is set
                               * from the first such fragment until release.
                               */
                              private File                  tempFile;
                              /**
                               * Open only while fragments are being appended; it is closed and
                               * cleared at the last fragment.
                               */
                              private FileOutputStream      tempOutput;
                              /**
                               * Stream over the complete data set, either in memory or over
                               * tempFile. It is null until a data set is complete, and null again
                               * after release.
                               */
                              private ImageInputStream      dataStream;

   /** Set once the received data has been handed to a ReceivedObject */
   
   boolean                    dataReady = false;

   DataSetReceiver( Association association ) {
      this.association = association;
   }

   /** Receive a PDV, and return true once a complete command or data set has been received */
   final boolean receivePdv( Pdu.DataPdu pdv )
      throws
         IOException
   {
      // A payload under 6 bytes can't hold one item header (4-byte length, context ID byte,
      // control byte), so it is ignored.
      if( pdv.payloadLength < 6 ) return false;

      int contextId, length;
      byte header;

      for( int i = 0; i < pdv.payloadLength;  ) {
         if( pdv.payloadLength - i < 4 ) {
            release();
            throw new DicomException( "ProtocolViolation", "Invalid PDV item length received" );
         }

         long itemLength = Pdu.readUnsignedInt( pdv.payload, i );
         // The item must fit in what follows its length field. For example, with pdv.payloadLength 20 and
         // i 0, an item can be at most 16 bytes.
         if( itemLength < 0 || itemLength > pdv.payloadLength - i - 4 ) {
            release();
            throw new DicomException( "ProtocolViolation", "Invalid PDV item length received" );
         }

         // Items of length 0 or 1 carry no control byte and are simply skipped by the advance at
         // the end of the loop.
         length = (int)itemLength;
         if( length > 1 ) {
            // Control byte that follows the context ID: bit 0 set marks a command fragment, and
            // bit 1 set marks the last fragment of the command or data set.
            header = pdv.payload[i+5];
            if( (header & 0x01) == 0x01 ) {
               //Command fragment: accumulate it
               if( fragmentBuffer == null ) {
                  // Fragment bytes start 6 bytes into the item and are length - 2 long, because
                  // length counts the context ID and control byte. For example, an item of length
                  // 10 at i 0 carries payload bytes 6 to 13.
                  fragmentBuffer = new byte[length - 2];
                  System.arraycopy( pdv.payload, i+6, fragmentBuffer, 0, length - 2 );
               } else {
                  // Each further fragment grows the buffer: the old bytes are copied and the new
                  // ones appended.
                  byte[] next = new byte[fragmentBuffer.length + length - 2];
                  System.arraycopy( fragmentBuffer, 0, next, 0, fragmentBuffer.length );
                  System.arraycopy( pdv.payload, i+6, next, fragmentBuffer.length, length - 2 );

                  fragmentBuffer = next;
               }

               if( (header & 0x02) == 0x02 ) {
                  //Last fragment: parse the command

                  ByteArrayImageStream bais = new ByteArrayImageStream( fragmentBuffer );
                  DicomStreamReader parser = new DicomStreamReader( new Input.FromImageInputStream( bais ) );

                  try {
                     dataSet = parser.readDataSet();

                     // Command Data Set Type (0000,0800) == 0x0101: no data set follows
                     if( dataSet.getInt( Tag.DataSetType ) == 257 )
                        return true;

                  } catch( DicomException ex ) {
                     // A DicomException from the parser passes through unchanged; any other I/O
                     // error is reported as a corrupted data set.
                     throw ex;
                  } catch( IOException ex ) {
                     throw new DicomException( "ProtocolViolation", "Received data set is corrupted", ex );
                  }
               }
            } else {
               //Data PDV
               if( tempFile == null ) {
                  //A data set in a single fragment is kept in memory,
                  //otherwise it is streamed to a temporary file

                  if( (header & 0x02) == 0x02 ) {
                     //Complete data set in memory
                     contextId = pdv.payload[i+4] & 0xFF;
                     // The context ID is taken from the final fragment's item. An unknown context,
                     // or one with no transfer syntax, is a protocol error.
                     PresentationContext pc = association.contextsById.get( contextId );
                     if( pc == null || pc.transferSyntax == null )
                        throw new DicomException("ProtocolViolation", "Invalid Presentation ID received" );

                     transferSyntax = pc.transferSyntax;

                     //Copy the fragment out of the PDV buffer
                     byte[] data = new byte[length - 2];
                     System.arraycopy( pdv.payload, i+6, data, 0, length - 2 );
                     dataStream = new ByteArrayImageStream( data );

                     return true;
                  }

                  try {
                     // Once tempFile is set, later data fragments of the same data set take the
                     // append path below instead of the in-memory path.
                     tempFile = File.createTempFile( "dcm", null );
                     tempFile.deleteOnExit();
                     tempOutput = new FileOutputStream( tempFile );

                  } catch( IOException ex ) {
                     // failTempFile releases everything and throws, so the write below never runs
                     // without an open output.
                     failTempFile( ex );
                  }
               }

               try {
                  tempOutput.write( pdv.payload, i+6, length - 2 );

               } catch( IOException ex ) {
                  failTempFile( ex );
               }

               if( (header & 0x02) == 0x02 ) {
                  try {
                     // Writing must end before the file is reopened for reading through
                     // TempFileImageInputStream.
                     tempOutput.close();

                  } catch( IOException ex ) {
                     failTempFile( ex );
                  }
                  tempOutput = null;

                  // Data in file: switch to read-only file access
                  contextId = pdv.payload[i+4] & 0xFF;
                  PresentationContext pc = association.contextsById.get( contextId );
                  if( pc == null || pc.transferSyntax == null ) {
                     release();
                     throw new DicomException("ProtocolViolation", "Invalid Presentation ID received" );
                  }

                  transferSyntax = pc.transferSyntax;

                  try {
                     dataStream = new TempFileImageInputStream( tempFile );

                  } catch( IOException ex ) {
                     failTempFile( ex );
                  }

                  return true;
               }
            }
         }

         // Skip the 4-byte length field plus the item body. The bounds check above keeps each item
         // inside payloadLength.
         i += length + 4;
      }

      // Every item was consumed without completing a message, so more PDVs are needed.
      return false;
   }

   /**
    * Cleans up any partial spool before reporting the failure, so no stream or file is left
    * behind.
    */
   private void failTempFile( IOException cause ) throws DicomException {
      release();
      throw new DicomException( "EnvironmentError", "Cannot access temporary file", cause );
   }

   final DataSet readDataSet( boolean rawValues, boolean lenient, AttributeSink attributeSink, List<WeakReference<DataSetReceiver>> recorderReleases )
      throws
         DicomException
   {
      if( dataStream == null ) return null;

      try {
         // Rewinding lets the same stored data be parsed again on a later call.
         dataStream.seek( 0 );

         Input input = new Input.FromImageInputStream( dataStream );
         TransferSyntax ts = transferSyntax;

         // A deflated data set is inflated as it is read and then parsed as explicit little
         // endian.
         if( ts == TransferSyntaxes.DEFLATED_EXPLICIT_LITTLE_ENDIAN ) {
            input = new Input.FromDeflatedInput( input, 0 );
            ts    = TransferSyntaxes.EXPLICIT_LITTLE_ENDIAN;
         }

         DicomStreamReader parser = new DicomStreamReader( input, ts, attributeSink, rawValues, lenient );
         DataSet ds = parser.readDataSet();
         input.close();

         // Deferred values are read from the stream later, so it must stay open. Only file-backed
         // streams are registered, through a weak reference, for the caller to release later.
         if( parser.isValueDeferred() ) {
            //Values still refer to the stream: keep it and register it for a later release
            if( recorderReleases != null && dataStream instanceof TempFileImageInputStream )
               recorderReleases.add( new WeakReference<DataSetReceiver>( this ) );

         } else {
            //No deferred operation: buffers can be released
            release();
         }

         return ds;

      } catch( DicomException ex ) {
         throw ex;

      } catch( IOException ex ) {
         throw new DicomException( "EnvironmentError", "Cannot read temporary file " + tempFile, ex );
      }
   }

   final ReceivedObject toReceivedObject( String remoteTitle, String localTitle, boolean rawValues, String sopClass, String sopInstance, InetAddress peerAddress, int peerPort )
      throws
         DicomException
   {
      AttributeRecorder recorder = new AttributeRecorder();
      // No release list is passed, so a stream kept for deferred values stays with this receiver,
      // which the ReceivedObject holds.
      DataSet ds = readDataSet( rawValues, false, recorder, null );
      // dataStream is still set here only when readDataSet kept it for deferred values.
      if( dataStream != null ) dataReady = true;

      return new ReceivedObject( this, ds, recorder, remoteTitle, localTitle, transferSyntax, sopClass, sopInstance, peerAddress, peerPort );
   }

   final void release() {
      try {
         // Close errors are ignored so that the fields are still cleared and the file deleted.
         if( tempOutput != null ) tempOutput.close();
         if( dataStream != null ) dataStream.close();
      } catch( IOException ex ) {}
      tempOutput = null;
      dataStream = null;

      if( tempFile != null ) {
         tempFile.delete();
         tempFile = null;
      }
   }

   @Override
   protected final void finalize()
      throws
         Throwable
   {
      super.finalize();

      // Deletes the file only when no read stream is open on it, such as a data set still being
      // spooled.
      if( tempFile != null && dataStream == null ) tempFile.delete();
   }
}
