/*
 * Checks on a background thread whether the device can record audio. run opens the audio capture
 * player, records about one second into an in-memory stream, and passes the check when any bytes
 * were committed. The finally block releases the record control, the stream and the player, then
 * reports the result to the SetupScreen, so the listener gets an answer even when a step throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class AudioCaptureTest extends Thread implements PlayerListener {
   private final SetupScreen listener;
   private boolean audioDetected;

   public AudioCaptureTest(SetupScreen listener) {
      this.listener = listener;
      this.audioDetected = false;
   }

   public final void run() {
      Player cap = null;
      ByteArrayOutputStream out = null;
      RecordControl rc = null;

      try {
         cap = Manager.createPlayer("capture://audio");
         cap.realize();
         rc = (RecordControl)((Controllable)cap).getControl("RecordControl");
         out = new ByteArrayOutputStream();
         rc.setRecordStream(out);
         rc.startRecord();
         cap.start();
         // The one-second pause is the whole recording window; stopRecord and commit must follow
         // it so that the captured bytes reach out before its size is read.
         Thread.sleep(1000L);
         rc.stopRecord();
         rc.commit();
         this.audioDetected = out.toByteArray().length > 0;
      } catch (Throwable e) {
         BaseScreen.app.log(this, "failed checking audio stream record", e);
      } finally {
         if (rc != null) {
            try {
               rc.reset();
            } catch (Throwable ignored) {
            }
         }

         if (out != null) {
            try {
               out.close();
            } catch (Throwable ignored) {
            }
         }

         if (cap != null) {
            try {
               cap.deallocate();
            } catch (Throwable ignored) {
            }

            try {
               cap.close();
            } catch (Throwable ignored) {
            }
         }

         this.listener.onAudioCheckComplete(this.audioDetected);
      }
   }

   public final void playerUpdate(Player player, String s, Object obj) {
   }
}
