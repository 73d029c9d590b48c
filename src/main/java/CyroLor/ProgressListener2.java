/*
 * Callback that receives a single integer progress value.
 */
package CyroLor;

public interface ProgressListener2
{
   void onProgress(int val);
}
