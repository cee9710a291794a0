/*
 * A listener that reports progress as a current count out of a total.
 */
package com.garsatro.apdk.listeners;

import java.util.EventListener;

public abstract interface IProgressListener
  extends EventListener
{
  public abstract void onProgress(int current, int total);
}
