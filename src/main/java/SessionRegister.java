import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

// Class to keep track of the client sessions and their creation times

public class SessionRegister
{

  // declare table, will contain all ids of sessions and their creationtime
  public Hashtable reg;


  public SessionRegister()
  {
    // create the table with default initial capacity = 11
    reg = new Hashtable();

  }

  public SessionRegister(int initialCapacity)
  {
    // create the table with initial capacity
    reg = new Hashtable(initialCapacity);

  }

  public synchronized void addSession(String id, Date starttime)
  {
    // Hashtable throws NullPointerException for a null id or starttime.
    reg.put(id,starttime);
  }

  public synchronized void removeSession(String id)
  {
    reg.remove(id);
  }

  public synchronized boolean containsSession(String id)
  {
    return reg.containsKey(id);
  }

  public synchronized Date getCreationTime(String sessid)
  {
    return (Date) reg.get(sessid);
  }

  public synchronized Enumeration sessIds()
  {
    // The enumeration is not a snapshot; sessions added or removed while iterating may show up.
    return reg.keys();
  }

  /**
   * Not synchronized here, but Hashtable.size is itself synchronized.
   */
  public int Size()
  {
    return reg.size();
  }

}
