/*
 * Contract for a component with a result, initialize/release, a flush that may throw IOException,
 * and reset. It also defines constants -1, 1 and 0.
 */
package com.telnevel.sdk.auth;

import java.io.IOException;

public interface Lifecycle {
  public static final int INT_MINUS_ONE = -1;
  public static final int INT_ONE = 1;
  public static final int INT_ZERO = 0;

  public Object getResult();
  
  public void initialize();

  public void release();

  public void flush() throws IOException;

  public void reset();
}
