package com.dordanor.persistent;

import java.io.Serializable;

///
/// Object appended to the state file to record that the head
/// of the queue was removed.
///
public class PersistentQueueDeleteMarker implements Serializable {
  
  /**
   * A fixed serialVersionUID keeps markers in existing state files readable after recompiling.
   */
  private static final long serialVersionUID = 5343551883329859823L;
  
}
