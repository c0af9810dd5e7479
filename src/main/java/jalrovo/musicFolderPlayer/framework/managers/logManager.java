package jalrovo.musicFolderPlayer.framework.managers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

//Contains methods to log in local file
public class logManager
{
  // ---------------------------------------------------------------------------------------------------------------------
  // New + Get instance
  // ---------------------------------------------------------------------------------------------------------------------
  private static logManager mInstanceOfLogManager = null;
  /**
   * Only the first call creates the instance; later calls return it and ignore their context.
   * getInstance returns null until this has run, so callers must come after it.
   */
  public static logManager newInstance(Context applicationContext)
  {
    if (mInstanceOfLogManager == null)
    {
      mInstanceOfLogManager = new logManager(applicationContext);
    }
     
    return mInstanceOfLogManager;
  }
  public static logManager getInstance()
  {
    return mInstanceOfLogManager;
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Var
  // ---------------------------------------------------------------------------------------------------------------------  
  private int nbLines = 0;
  private String logString = "";
  private String TAG = "Log Manager";
  // ---------------------------------------------------------------------------------------------------------------------  
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Constructor
  // ---------------------------------------------------------------------------------------------------------------------  
  private Context mApplicationContext;
  private logManager(Context applicationContext)
  {
    mApplicationContext = applicationContext;
  }
  // ---------------------------------------------------------------------------------------------------------------------  
     

  // ---------------------------------------------------------------------------------------------------------------------
  // method hold on 20 lines and display it to Android LOG (if we are in dev mode)
  // ---------------------------------------------------------------------------------------------------------------------  
  public void trace(String classe, String message)
  {
    Calendar calendrier = Calendar.getInstance();
    // Fields are not zero-padded, so 9:03:07 on the 5th of the month gives "5 9:3:7  classe:
    // message" followed by CRLF.
    this.logString += calendrier.get(Calendar.DAY_OF_MONTH) + " " + calendrier.get(Calendar.HOUR_OF_DAY) + ":" + calendrier.get(Calendar.MINUTE) + ":" + calendrier.get(Calendar.SECOND) + "  " + classe + ": " + message + "\r\n";
    nbLines++;
    // Lines stay in memory until the 21st arrives, which flushes all 21 to the file. Anything
    // still buffered is lost unless writeLog() is called.
    if (nbLines > 20)
    {
      writeLog();
    }
 
    if (dataManager.DEV_MODE)
    {
      Log.i(TAG, classe + ": " + message);
    }    
  }     
  // ---------------------------------------------------------------------------------------------------------------------  
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Write log datas to local file
  // ---------------------------------------------------------------------------------------------------------------------
  public void writeLog()
  {
    // The buffer and counter are reset even when the write failed, since writeLog(String) swallows
    // every error.
    writeLog(logString);
    nbLines = 0;
    logString = "";  
  }
    
  private void writeLog(String data)
  {
    // On ouvre le fichier de données
    OutputStreamWriter osw = null;
    FileOutputStream fOut = null;
     
    try
    {
      File file = new File( mApplicationContext.getFilesDir() + "/" + dataManager.appName + ".log");
      // Too big file is overwritten, otherwise data is appended
      if ((dataManager.DEV_MODE && file.length() > 138000) || (!dataManager.DEV_MODE && file.length() > 8000))
      {
        fOut = mApplicationContext.openFileOutput(dataManager.appName + ".log", Context.MODE_PRIVATE);
      }
      else
      {
        fOut = mApplicationContext.openFileOutput(dataManager.appName + ".log", Context.MODE_APPEND); 
      }
      osw = new OutputStreamWriter(fOut);
      osw.write(data);
      osw.flush();
    }
    catch (Exception ex)
    {
      Log.i(TAG,"trace not saved");
    }
    finally
    {
      //FERMETURE DE LA STREAM
      try
      {
        osw.close();
        fOut.close();
      }
      catch (NullPointerException ex)
      {
        Log.i(TAG,"NullPointerException trace not saved");      
      }
      catch (IOException ex)
      {
        Log.i(TAG,"IOException trace not saved");  
      }
    }
  }
  // ---------------------------------------------------------------------------------------------------------------------  
   
   
  // ---------------------------------------------------------------------------------------------------------------------
  // Move log file directly on the SD Card
  // ---------------------------------------------------------------------------------------------------------------------
  public boolean moveLogFileOnSDCARD()
  {
    boolean result = false;
    InputStream in = null;
    FileOutputStream save = null;
    String externalPath = Environment.getExternalStorageDirectory() + "/" + dataManager.appName + ".log";
    String internalPath = mApplicationContext.getFilesDir() + "/" + dataManager.appName + ".log";
    File externalFile = new File(externalPath);
    // Any earlier copy on external storage is removed first, so the result holds only the current
    // internal log.
    if (externalFile.exists())
    {
      externalFile.delete();
    }
     
    try
    {
      in = new FileInputStream(internalPath);
         
      // La taille du fichier
      int size = in.available();

      // Creation d'un buffer d'octet de la taille du fichier
      byte[] buffer = new byte[size];

      // Écriture du contenu du fichier dans le buffer
      in.read(buffer);

      // Fermeture de la lecture du fichier
      in.close();
         
      save = new FileOutputStream(externalPath);

      // Ecriture du contenu du buffer dans le fichier a sauvegarder
      save.write(buffer);

      // Fermeture du buffer d'écriture
      save.flush();
      save.close();
         
      // suppression du fichier log dans la memoire interne
      File file = new File(internalPath);
      // The internal log is deleted only after the copy was written. On an I/O error it stays, and
      // the method returns false.
      file.delete();         
         
      result = true;
    }
    catch (FileNotFoundException e){}
    catch (IOException e){}
    finally
    {
      // Closes what an I/O error left open; closing again after success does nothing.
      try
      {
        if (in != null) in.close();
        if (save != null) save.close();
      }
      catch (IOException e){}
    }

    return result;
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Read log datas from local file
  // ---------------------------------------------------------------------------------------------------------------------  
  public String readLog()
  {
    FileInputStream fIn;
    int chunkSize = 255; // how big the string is to be
    char[] inputBuffer = new char[chunkSize];
    String data = "";
     
    try
    {
      fIn = mApplicationContext.openFileInput(dataManager.appName + ".log");
      InputStreamReader isr = new InputStreamReader(fIn);
      // A single read into a 255-char buffer, so at most the first 255 characters are returned. An
      // empty string is returned if the file cannot be opened or is empty.
      int count = isr.read(inputBuffer);
      isr.close();
      data = new String(inputBuffer, 0, Math.max(count, 0));
    }
    catch (Exception e)
    {
      Log.i(TAG,"can't read datas");
    } 
     
    return data;
  }
  // ---------------------------------------------------------------------------------------------------------------------
   
}
