/*
 * Passes the result of a StreamInfoTask lookup to the radio screen for display; on an error it
 * only stores the HTML, and only for failure codes -3 and -1.
 */
package com.lanlevan.podcast;

final class ShoutcastResultListener implements StreamInfoTask.ResultListener
{
   final Radio257197 radio;
   final AudioItem item;
   
   ShoutcastResultListener(Radio257197 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onResult(ShoutcastInfo info) { radio.showTrackInfo(item, info); }
   
   @Override
   public final void onError(String html, int failureCode)
   {
      if ( (failureCode == -3) || (failureCode == -1) )
      {
         radio.lastBadHtml = html;
      }
   }
}
