package oracle.sysman.ccr.collector.collectionMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.util.FileSpec;

/**
 * The Collection object encapsulates the results for all of the collection
 * operations for a target such as a database host. A single time-stamp is used
 * for all of the collection results that are part of collection object. The
 * collection object can be serialized and deserialized for later use.
 */
public class CollectionResultList extends HashMap implements Serializable
{
  private static final long serialVersionUID = 3757688827981178926L;
  /**
   * Written with the map in deflate, so the target object must itself be serializable.
   */
  private Target m_targetInstance = null;
  private String m_strCollectionName = null;
  private String m_strMetadataVersion = null;
  /**
   * Written with the map in deflate, so inflate restores the collection time.
   */
  private Date m_dateCollection = new Date(); // collection time

  // used to append to serialized object when written to disk
  private static final String SERIALIZED_EXTENSION = ".ser";
  
  // use to format dates into appropriate strings
  private static final transient SimpleDateFormat s_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * The collection object for storing collection result object(s)
   * 
   * @param targetInstance
   *          Target - the target for the collection operation
   */
  public CollectionResultList(Target targetInstance, String strCollectionName, String strMetadataVersion)
  {
    m_targetInstance = targetInstance;
    m_strCollectionName = strCollectionName;
    m_strMetadataVersion = strMetadataVersion;
  }

  /**
   * Write this collection object to the specified directory from where we can
   * read it into an object on the other side
   * 
   * @param strDirPath -
   *          String which indicates where to write the object
   */
  public void deflate(String strDirPath)
  {
    FileOutputStream fos = null;
    // The file name is the target GUID, a dash, the collection name and ".ser". A GUID "ABC" and
    // collection "host" give "ABC-host.ser" under strDirPath, the form inflate is given back.
    File outFile = new File(FileSpec.catfile(new String[] {strDirPath, getSerializedObjectFilename(m_targetInstance,m_strCollectionName)}));

    try
    {
      fos = new FileOutputStream(outFile);
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(this);
    }
    catch (IOException ioe)
    {
      // Write failures are only printed; the caller gets no signal, and a file opened before the
      // failure stays on disk.
      ioe.printStackTrace();
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException ioe)
        {
          // ignored
        }
      }
    }
  }

  /**
   * Gets the collection name for this collection
   * 
   * @return String
   */
  public String getCollectionName()
  {
    return m_strCollectionName;
  }

  /**
   * Gets the collection time stamp as a string formatted as
   * yyyy-MM-dd HH:mm:ss with a time zone name appended at the end
   * 
   * @return String
   */
  public String getCollectionTSwTZ ()
  {
    // Formats with the JVM default time zone and appends the target's time zone name after one
    // space.
    String strTSTZ =  s_dateFormat.format(getCollectionTimestamp());   
    return new StringBuffer(strTSTZ).append(" ").append(m_targetInstance.getTimeZone()).toString();
  }
  
  /**
   * Gets the collection time stamp for this collection
   * @return Date
   */
  public Date getCollectionTimestamp()
  {
    // see if the target instance has a timestamp override
    Date dateCollection = m_targetInstance.getCollectionTimestampOverride();
    
    // An override from the target wins over the creation time recorded in this object.
    if (dateCollection == null)
    {
      dateCollection = m_dateCollection;
    }
    
    return dateCollection;
  }

  /**
   * Get the Metadata version associated with this collection
   * 
   * @return String
   */
  public String getMetadataVersion()
  {
    return m_strMetadataVersion;
  }

  /**
   * gets the base file name that can be used to write the object out
   * 
   * @return String - the base filename
   */
  public String getObjectBaseFilename()
  {
    return getObjectBaseFilename(m_targetInstance, m_strCollectionName);
  }
  
  /**
   * gets the base file name that can be used to write the object out
   * 
   * @param instance -
   *          Target instance
   * @param collectionName -
   *          collection name
   * 
   * @return String - the base filename
   */
  public static String getObjectBaseFilename(Target instance, String collectionName)
  {
    // GUID and collection name joined by a dash; getSerializedObjectFilename adds the extension to
    // this same form.
    StringBuffer sbFileName = new StringBuffer(instance.getGUID()).append("-").append(collectionName);

    return sbFileName.toString();
  }

  /**
   * Get the result for a metric from the collection object
   * 
   * @param strMetricName
   *          String for a previously registered collection name from the
   *          collection manager
   * 
   * @return CollectionResult
   */
  public CollectionResult getResult(String strMetricName)
  {
    // Keys are metric collection names; null when no result was stored under the name.
    return (CollectionResult) this.get(strMetricName);
  }

  /**
   * Gets the serialized object filename for this object
   * 
   * @param instance -
   *          Target instance
   * @param collectionName -
   *          collection name
   * 
   * @return String - the serialized object filename
   */
  public static String getSerializedObjectFilename(Target instance, String collectionName)
  {
    return new StringBuffer(getObjectBaseFilename(instance, collectionName)).append(SERIALIZED_EXTENSION).toString();
  }

  /**
   * returns the target for this collection object
   * 
   * @return Target
   */
  public Target getTargetInstance()
  {
    return m_targetInstance;
  }

  /**
   * Open up a serialized collection object and re-create its state
   * 
   * @param strFilename
   *          String - filename of serialized collection object
   * 
   * @return CollectionResultList
   * 
   * @throws FileNotFoundException
   * @throws IOException
   * @throws ClassNotFoundException
   */
  public static CollectionResultList inflate(String strFilename) throws FileNotFoundException, IOException, ClassNotFoundException
  {
    FileInputStream fis = null;
    CollectionResultList result = null;

    try
    {
      File fileIn = new File(strFilename);
      fis = new FileInputStream(fileIn);
      ObjectInputStream ois = new ObjectInputStream(fis);
      // Corrupt or unexpected stream data yields null after printing; other I/O errors and an
      // unknown class propagate to the caller.
      result = (CollectionResultList) ois.readObject();
    }
    catch (StreamCorruptedException sce)
    {
      sce.printStackTrace();
    }
    catch (OptionalDataException ode)
    {
      ode.printStackTrace();
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (IOException ioe)
        {
          // ignored
        }
      }
    }

    return result;
  }
}
