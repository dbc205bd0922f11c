package com.inet.viewer;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import com.inet.viewer.messages.Messages;

/**
 * Progress task that exports a report document to one or more files.
 */
public class ExportWorker extends Progress
{
   
   /**
    * Created on first use by getExporter(), so run() and cancel() work on the same instance.
    */
   private ReportDocument exporter;
   
   private final ReportDocument source;
   
   private Properties exportOptions;
   
   /**
    * A byte buffer that is used to assemble the results of optional format on reading it
    */
   private byte[] buffer;
   
   /**
    * An internal counter representing the next position in the buffer to read as integer.
    */
   private int currentpos;
   /**
    * An internal counter representing the next count of valid bytes in the buffer.
    */
   private int count;
   
   private ArrayList<String> exportedFiles;
   
   /**
    * Creates an export worker for the given viewer.
    * @param viewer the viewer that receives the status messages
    * @param doc the document to export
    * @param exportOptions the export settings
    */
   public ExportWorker( ReportViewer2 viewer, ReportDocument doc, Properties exportOptions )
   {
      super( viewer, TYPE_TERTIARY );
      setIndeterminate( true );
      updateMessage( null, false );
      this.source = doc;
      this.exportOptions = exportOptions;
   }
   
   ExportWorker( Component context, ViewerListener mainListener, ReportDocument doc, Properties exportOptions )
   {
      super( context, mainListener, TYPE_TERTIARY );
      updateMessage( null, false );
      this.source = doc;
      this.exportOptions = exportOptions;
   }
   
   /**
    * Passes a status message to the event listener of the viewer, if there is a viewer.
    * @param message the message to show
    * @param isError true, if the message reports an error
    */
   @SuppressWarnings("deprecation")
   private void updateMessage( String message, boolean isError )
   {
      ReportViewer2 contextComponent = getContext();
      if( contextComponent != null )
      {
         contextComponent.getDocumentManager().getViewerEventListener().onEvent( contextComponent, message, isError );
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public final String getName()
   {
      return "Export Progress";
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void cancel()
   {
      // May create the exporter via getExporter() if run() has not yet done so.
      getExporter().stop();
      setStatus( STATUS_CANCELED );
   }
   
   /**
    * Runs the export and writes the result files.
    */
   public void run()
   {
      // Recreated on each run; getExportedFiles() returns null until run() has started.
      exportedFiles = new ArrayList<String>();
      try
      {
         final ReportDocument exporter = getExporter();
         
         String fmt = exportOptions.getProperty( "export_fmt" );
         int chunkCount = exporter.getExportChunkCount( exportOptions );
         
         setIndeterminate( false );
         // A chunk count of 0 means the count is unknown. Integer.MAX_VALUE makes the loops run
         // until the exporter returns a null chunk or an end marker.
         if( chunkCount == 0 )
         {
            chunkCount = Integer.MAX_VALUE;
         }
         setTotal( chunkCount );
         String filename = exportOptions.getProperty( "file" );
         File exportFile;
         if( fmt.startsWith( "htm" ) )
         {
            exportFile = exportMultiFile( fmt, filename );
         }
         else if( fmt.startsWith( "svg" ) )
         {
            exportFile = exportMultiFile( fmt, filename );
         }
         else if( fmt.equals( "jpg" ) || fmt.equals( "gif" ) || fmt.equals( "png" ) || fmt.equals( "bmp" ) )
         {
            exportFile = exportImage( filename, chunkCount );
         }
         else
         {
            exportFile = new File( filename );
            exportedFiles.add( exportFile.getPath() );
            FileOutputStream out = new FileOutputStream( exportFile );
            // A null chunk ends the file early, even when fewer than chunkCount chunks arrived.
            for( int i = 1; i <= chunkCount; i++ )
            {
               byte[] data = exporter.getNextExportChunk();
               if( data == null )
               {
                  break;
               }
               out.write( data );
               setProgress( i );
            }
            out.close();
         }
         updateMessage( Messages.getMsg( "export.finished" ), false );
         setStatus( STATUS_FINISHED );
         
         // exportFile is null when the multi-file data starts with the end marker, so nothing is
         // opened then.
         if( exportOptions.getProperty( "exportInApplication", "false" ).equals( "true" ) && exportFile != null )
         {
            openFile( exportFile );
         }
      }
      catch( Throwable e )
      {
         Log2.printStackTrace( e );
         // A failure seen after cancel() has set STATUS_CANCELED is reported as a cancellation, and
         // the status stays STATUS_CANCELED.
         if( getStatus() == STATUS_CANCELED )
         {
            Log2.log( "Export: Export canceled by user" );
            updateMessage( Messages.getMsg( "export.canceled" ), false );
            return;
         }
         handleError( e );
         updateMessage( Messages.getMsg( "export.failed" ), true );
         setStatus( STATUS_FAILED );
      }
      finally
      {
         cleanUp();
      }
   }
   
   /**
    * @return Returns the exportedFiles.
    */
   public ArrayList<String> getExportedFiles()
   {
      return exportedFiles;
   }
   
   /**
    * Opens the supplied file with its associated application. If the desktop
    * action is not available, a fallback is used.
    * @param file the file to be opened
    */
   private final void openFile( File file )
   {
      try
      {
          if( !Log2.invokeDesktop( "open", file ) )
          {
              Log2.openBrowser( file );
          }
      }
      catch( Throwable t )
      {
         handleError( new ReportException( Messages.getMsg( "export.inApplicationFailed" ), t ) );
      }
   }
   
   /**
    * Read an int from Buffer at position ix
    * 
    * @param b
    *           the buffer
    * @param ix
    *           int position in Buffer
    * @return the 32bit int found at ix
    */
   private int readInt( byte[] b, int ix )
   {
      // The value is little-endian, with b[ix] as the lowest byte. The top byte is not masked, but
      // shifting it by 24 puts its sign bit in bit 31 either way. So FF FF FF FF reads as -1 and
      // 05 00 00 00 reads as 5.
      return ((b[ix + 0] & 0xFF) + ((b[ix + 1] & 0xFF) << 8) + ((b[ix + 2] & 0xFF) << 16) + ((b[ix + 3]) << 24));
   }
   
   /**
    * Ensure that the internal buffer has ready the specified count of bytes. A
    * check is done if the next count of bytes is already in the buffer, if
    * not the filling is endured and the buffer flipped first calling
    * {@link ReportDocument#getNextExportChunk()}. The fill of the buffer will be accumulated,
    * which means that a new byte array will be created with the appropriate
    * count of bytes.<br>
    * If the chunk retrieved by the document {@link ReportDocument#getNextExportChunk()} is
    * <code>null</code> and the parameter required is <code>true</code> an
    * exception will be thrown as the buffer could never be filled up to the
    * required count of bytes.
    * 
    * @param needed
    *           the count of bytes required in the buffer
    * @param required
    *           true, if the data is required in the buffer
    * @return false, if the data did not container the required size
    * @throws ReportException
    *            if required chunk could not be acquired
    */
   private boolean fillBuffer( int needed, boolean required ) throws ReportException
   {
      // rest is the count of unread bytes between currentpos and count. At most one chunk is
      // fetched per call.
      int rest = count - currentpos;
      if( rest < needed )
      {
         byte[] b = getExporter().getNextExportChunk();
         // Every fetched chunk counts as one progress step. exportMultiFile compares this progress
         // with getTotal() to see whether chunks remain.
         setProgress( getProgress() + 1 );
         if( b == null )
         {
            if( required )
            {
               throw new ReportException( Messages.getMsg( "error.export.unexpected_end" ) );
            }
            else
            {
               return false;
            }
         }
         // The first chunk becomes the buffer itself; later chunks are appended behind the unread
         // rest.
         if( buffer == null )
         {
            buffer = b;
            currentpos = 0;
            count = b.length;
         }
         else
         {
            byte[] r;
            // Example: a buffer of length 100 holds 10 unread bytes. An 80-byte chunk fits once
            // the rest is moved to the front; a 95-byte chunk needs a new array of 105 bytes.
            if( buffer.length - rest < b.length )
            {
               r = new byte[rest + b.length];
               System.arraycopy( buffer, currentpos, r, 0, rest );
               buffer = r;
            }
            else
            {
               // System.arraycopy copies overlapping ranges of one array correctly, so the unread
               // rest can be moved to the front in place.
               System.arraycopy( buffer, currentpos, buffer, 0, rest );
            }
            currentpos = 0;
            count = rest;
            System.arraycopy( b, 0, buffer, count, b.length );
            count += b.length;
         }
      }
      return true;
   }
   
   /**
    * Fetch all chunks from the exporter and create for each a file. Thereby the
    * parent directory of the selected exported files will be created recursive
    * if not present.
    * 
    * @param fmt
    *           the export format, reported if the data is wrong.
    * @param filename
    *           name where to start the export
    * @return the main exported file
    * @throws IOException
    *            an IO error occurred
    * @throws ReportException
    *            the source of data could not be read
    */
   private File exportMultiFile( final String fmt, String filename ) throws IOException
   {
      int datalength = 0;
      boolean fdone = false;
      boolean dirCreated = false;
      String filenameWOExt = "";
      File retFile = null;
      
      // Reading starts at the front of the buffer; count is 0 on a fresh worker.
      currentpos = 0;
      
      // Each entry is a 4-byte name length, the UTF-8 name, a 4-byte data length and the data. The
      // loop ends on a name length of -1, or when no unread bytes and no chunks remain. With an
      // unknown chunk count, only the -1 marker or an exception ends it.
      while( (count > currentpos) || (getTotal() > getProgress()) )
      {
         fillBuffer( 4, true );
         int length;
         length = readInt( buffer, currentpos );
         if( length == -1 ) // end of data
         {
            break;
         }
         
         // A name longer than 512 bytes is taken as corrupt data; the buffered bytes are attached
         // to the exception as text.
         if( length > 512 )
         {
            String data = new String( buffer, 0, count );
            throw new ReportException( 0, Messages.getMsg( "error.export.data_wrong" ), fmt, null, null, null, 0, data );
         }
         
         currentpos += 4;
         // The first entry names the main file; every later entry goes into a subfolder beside it.
         fillBuffer( length, true );
         // create a filestream with the name of the first entry in the chunk with the extension of the Filename from ExportDialog
         String chunkFilename = new String( buffer, currentpos, length, "UTF8" );
         FileOutputStream out;
         if( !fdone ) //on first run create the Directory next to the File
         {
            // Both the chosen file name and the first entry's name must contain a '.', since the
            // extension is cut at lastIndexOf('.'). Example: entry "report.htm" with chosen file
            // "/out/x.html" becomes "/out/report.html".
            if( exportOptions.getProperty( "layout" ) == null ) //only without a layout option
            {
               //replace the chunk Filename Extension with the extension of the filename
               if( !filename.substring( filename.lastIndexOf( '.' ) ).equals( chunkFilename.substring( chunkFilename.lastIndexOf( '.' ) ) ) )
               {
                  chunkFilename = chunkFilename.substring( 0, chunkFilename.lastIndexOf( '.' ) ) + filename.substring( filename.lastIndexOf( '.' ) );
               }
               // Only '/' counts as a separator. Without one, exportDir is empty, which
               // checkInside treats as the current directory.
               String exportDir = filename.substring( 0, filename.lastIndexOf( '/' ) + 1 );
               filename = exportDir + chunkFilename;
               // Rejects entry names that resolve outside the export directory, such as names
               // holding "../".
               checkInside( exportDir, filename );
            }
            retFile = new File( filename );
            retFile.getParentFile().mkdirs();
            exportedFiles.add( retFile.getPath() );
            out = new FileOutputStream( retFile );
            // Later entries go into a folder named after the main file without its extension, e.g.
            // "/out/report/" for "/out/report.html".
            filenameWOExt = chunkFilename.substring( 0, chunkFilename.lastIndexOf( '.' ) );
            fdone = true;
         }
         else
         {
            // filename now holds the main file's path, so parentDir is the main file's directory.
            String parentDir = filename.substring( 0, filename.lastIndexOf( '/' ) + 1 );
            StringBuffer newfile = new StringBuffer( parentDir ); //set a subfolder to the given filename
            newfile.append( filenameWOExt );
            String subDir = newfile.toString();
            checkInside( parentDir, subDir );
            // The folder is prepared only once. A plain file in its place is deleted by
            // ensureDirectory.
            if( !dirCreated )
            {
               ensureDirectory( newfile.toString() );
               dirCreated = true;
            }
            newfile.append( '/' );
            newfile.append( chunkFilename );
            chunkFilename = newfile.toString();
            // Checks the entry name against the subfolder, so an entry cannot leave it.
            checkInside( subDir, chunkFilename );
            exportedFiles.add( chunkFilename );
            out = new FileOutputStream( chunkFilename );
         }
         currentpos += length;
         
         fillBuffer( 4, true );
         datalength = readInt( buffer, currentpos );
         currentpos += 4;
         
         // there have to be datalength bytes to read...
         while( datalength > 0 )
         {
            // The data may span several chunks. Each pass writes what is buffered, up to the
            // remaining datalength.
            fillBuffer( 1, true );
            int needed = Math.min( count - currentpos, datalength );
            out.write( buffer, currentpos, needed );
            currentpos += needed;
            datalength -= needed;
         }
         out.close();
      }
      return retFile;
   }
   
   /**
    * Verifies that the given path lies within the given base directory.
    * @param baseDir the base directory, may be empty for the current directory
    * @param path the path to verify
    * @throws IOException if the path resolves to a location outside the base directory
    */
   private static void checkInside( String baseDir, String path ) throws IOException
   {
      // Canonical paths resolve ".." and symbolic links before the comparison.
      File base = new File( baseDir.length() == 0 ? "." : baseDir ).getCanonicalFile();
      File target = new File( path ).getCanonicalFile();
      String basePath = base.getPath();
      // The trailing separator keeps "/out/a" from accepting "/out/ab/x". The base itself is also
      // accepted as a target.
      String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
      if( !target.equals( base ) && !target.getPath().startsWith( prefix ) )
      {
         throw new IOException( "Invalid file name in export data: " + path );
      }
   }
   
   /**
    * Open the file, either as on file or in a ZIP file.
    * @param filename the plain filename
    * @param parts the count of parts
    * @return File the created file
    * @throws IOException if the file could not be created
    */
   private File exportImage( String filename, int parts ) throws IOException
   {
      // get first part
      final ReportDocument exporter = getExporter();
      // Data starting with 0x50 0x4B, the ZIP signature "PK", is written under a ".zip" name,
      // unless the chosen name already ends with ".zip".
      byte[] data = exporter.getNextExportChunk();
      // does this look like a ZIP file?
      if( data.length > 2 && data[0] == 0x50 && data[1] == 0x4B && !filename.endsWith( ".zip" ) )
      {
         // add a zip extension to trigger the ZIP export
         String zipName = filename + ".zip";
         // Avoids overwriting an existing file: if "a.png.zip" is taken the name becomes
         // "a.png(1).zip", then "a.png(2).zip" and so on.
         int number = 1;
         while( new File( zipName ).exists() )
         {
            zipName = filename + "(" + number + ").zip";
            number++;
         }
         filename = zipName;
      }
      // normal export to one file
      File file = new File( filename );
      exportedFiles.add( file.getPath() );
      OutputStream out = new FileOutputStream( file );
      for( int i = 1; i <= parts; i++ )
      {
         if( data == null )
         {
            break;
         }
         out.write( data );
         setProgress( 1 );
         // The first chunk was already read above, so a new chunk is fetched only while parts
         // remain.
         if( i < parts )
         {
            data = exporter.getNextExportChunk();
         }
      }
      out.close();
      return file;
   }
   
   /**
    * Control the presence of the directory. If a file is present there, it is
    * deleted and the directory created. If it is present as directory no action will be done.
    * 
    * @param dirname
    *           the directory name
    */
   private void ensureDirectory( String dirname )
   {
      // A plain file at dirname is deleted and replaced by a directory. If it cannot be deleted, a
      // RuntimeException ends the export.
      File dir = new File( dirname );
      if( !dir.exists() )
      {
         dir.mkdirs();
      }
      else if( !dir.isDirectory() )
      {
         if( dir.delete() )
         {
            dir.mkdirs();
         }
         else
         {
            throw new RuntimeException( "\n" + Messages.getMsg( "error.export.cannot_delete" ) + " " + dirname );
         }
      }
   }
   
   /**
    * Logical thread-safe access to the exporter field.
    * @return Returns the exporter.
    */
   private synchronized ReportDocument getExporter()
   {
      // Synchronized so that run() and cancel(), called from different threads, get the same
      // instance.
      if( exporter == null )
      {
         exporter = source.getCopy();
      }
      return exporter;
   }
}
