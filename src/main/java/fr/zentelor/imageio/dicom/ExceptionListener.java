package fr.zentelor.imageio.dicom;

/**
 * The listener interface for receiving exceptions that occur during
 * communication (if you want to log these exceptions, for example).
 */
@FunctionalInterface
public interface ExceptionListener
{

   /**
    * This method is called when an exception occurs.
    *
    * @param ex the exception
    */
   void exceptionOccurred(final Exception ex);

}
