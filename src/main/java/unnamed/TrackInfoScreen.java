/*
 * Shows details for one track, driven by the state number in selection. onStatus switches the
 * state and sets the title, while paint, onKeyPressed, getTickRate and onTick branch on the same
 * number. loadTrack takes the track from the static pendingTrack and enters state 0, which starts
 * a TrackInfoTask with a request built from the track, genre and artist ids. From the list in
 * state 1, handleCommand maps item ids to info text, which showMoreInfo lays out in pages, or to
 * artist pictures, which come from picturesByUrl or from an ArtistPictureDownloader started in
 * state 10.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackInfoScreen extends BaseScreen {
   Hashtable artistInfoByCommand;
   /**
    * Keyed by the artists' art values; a value is either an Image for a loaded picture or a
    * Boolean, which handleCommand treats as no picture. refresh replaces the table.
    */
   Hashtable picturesByUrl;
   String genreInfoText;
   String trackInfoText;
   ContentItem currentTrack;
   private LayoutNode scrollLayer;
   private TableLayout scrollState;
   private LayoutNode listView;
   ItemList selectionModel;
   private LayoutNode moreInfoPanel;
   private LayoutNode pageIndicator;
   private int pageIndex;
   private int pageCount;
   private LayoutNode noDetailsLabel;
   private LayoutNode errorLabel;
   private LayoutNode trackProgressView;
   private LayoutNode connectingLabel;
   private LayoutNode pictureLoadingLabel;
   private LayoutNode noPictureLabel;
   /**
    * The artist index 0-19 taken from a picture command (command - 48); state 10 reads it to pick
    * whose picture to fetch.
    */
   private int selectedIndex;
   Image artistPicture;
   private TrackInfoTask infoTask;
   private ArtistPictureDownloader pictureTask;
   private String pendingInfo;
   /**
    * Must be set before loadTrack, which copies it into currentTrack and reads its artists.
    */
   public static ContentItem pendingTrack;

   protected final void onStatus(int status) {
      // Every state change goes through here and ends with a repaint, including the state that
      // goes back.
      this.selection = status;
      switch(status) {
      case 0:
         this.setTitleResource((short)17166);
         ((BaseCanvas)this.display).putAttribute("{progress-info}", app.getText((short)16402));
         // Example request: track 7 in genre 3 with artists 11 and 12 gives
         // track:7;genre:3;peoplePerson:11;peoplePerson:12. The genre part is added only when
         // Ref.isValid accepts parentGenre.
         StringBuffer sb = new StringBuffer();
         sb.append("track").append(":").append(this.currentTrack.id);
         if (Ref.isValid(this.currentTrack.parentGenre)) {
            sb.append(";").append("genre").append(":").append(this.currentTrack.parentGenre.recordId);
         }

         Vector participants = this.currentTrack.artists;
         if (participants != null && participants.size() > 0) {
            for(int i = 0; i < participants.size(); ++i) {
               Artist participant = (Artist)participants.elementAt(i);
               sb.append(";").append("peoplePerson").append(":").append(participant.id);
            }
         }

         String uri = sb.toString();
         this.infoTask = new TrackInfoTask(this, uri);
         this.infoTask.start();
         break;
      case 1:
         this.setTitleResource((short)17166);
         this.resetAnimation();
         break;
      case 2:
         this.setTitleResource((short)17171);
         break;
      case 4:
         this.setTitleResource((short)17173);
         this.showMoreInfo(this.trackInfoText);
         break;
      case 5:
         String subject = app.getText((short)17174);
         int pos;
         // Only the first {genre} in the title text is replaced with the genre's label.
         if ((pos = subject.indexOf("{genre}")) > -1) {
            subject = subject.substring(0, pos) + this.currentTrack.parentGenre.label + subject.substring(pos + "{genre}".length());
         }

         this.setTitle(subject);
         this.showMoreInfo(this.genreInfoText);
         break;
      case 6:
         this.setTitleResource((short)17166);
         break;
      case 7:
      case 13:
         this.setTitleResource((short)17159);
         this.errorLabel.relayout(((BaseCanvas)this.display).attributes);
         break;
      case 8:
         this.setTitleResource((short)17166);
         this.showMoreInfo(this.pendingInfo);
         break;
      case 9:
         app.goBack();
         break;
      case 10:
         this.setTitleResource((short)17172);
         // The old picture is dropped before the download starts; selectedIndex must already point
         // at the chosen artist.
         this.artistPicture = null;
         this.resetAnimation();
         Artist selectedNote = (Artist)this.currentTrack.artists.elementAt(this.selectedIndex);
         this.pictureTask = new ArtistPictureDownloader(this, selectedNote.art);
         this.pictureTask.start();
         break;
      default:
         break;
      }

      this.display.requestRepaint();
   }

   public final void refresh() {
      super.showScreen((short)17166);
      // Any pictures fetched during the previous showing are discarded here.
      this.picturesByUrl = new Hashtable(1);
      this.scrollLayer = ((BaseCanvas)this.display).getResourceWithCache((short)5121);
      this.scrollState = this.scrollLayer.findTable();
      this.scrollState.scrollDelay = 10;
      this.scrollState.scrollSpeed = 2;
      this.listView = ((BaseCanvas)this.display).getResourceWithCache((short)5249);
      this.selectionModel = this.listView.findList();
      this.moreInfoPanel = ((BaseCanvas)this.display).getResource((short)5263);
      this.pageIndicator = ((BaseCanvas)this.display).getResource((short)5381);
      this.noDetailsLabel = ((BaseCanvas)this.display).getResource((short)5255);
      this.errorLabel = ((BaseCanvas)this.display).getResource((short)4864);
      this.trackProgressView = ((BaseCanvas)this.display).getResource((short)4229);
      this.connectingLabel = ((BaseCanvas)this.display).getResource((short)5250);
      this.pictureLoadingLabel = ((BaseCanvas)this.display).getResource((short)5252);
      this.noPictureLabel = ((BaseCanvas)this.display).getResource((short)5251);
      // shown anew (Back after a number key): fill its track in again
      if (this.currentTrack != null) {
         pendingTrack = this.currentTrack;
         this.loadTrack();
      }
   }

   /**
    * Only the two loading states and the list ask for ticks: states 0 and 10 at rate 3, the list
    * at 10.
    */
   public final int getTickRate() {
      switch(this.selection) {
      case 0:
      case 10:
         return 3;
      case 1:
         return 10;
      default:
         return 0;
      }
   }

   public final void onTick(long tick) {
      switch(this.selection) {
      case 0:
      case 10:
         this.advanceDot();
         break;
      case 1:
         // The list moves one scroll step per tick, and only while its table reports that it needs
         // scrolling.
         if (this.scrollState.needsScroll) {
            this.scrollState.updateScroll();
         }
      }

   }

   public final void paint(Graphics g) {
      this.listItem.paintWith(g, ((BaseCanvas)this.display).attributes);
      switch(this.selection) {
      case 0:
         this.drawPageDots(g);
         this.trackProgressView.paintWith(g, ((BaseCanvas)this.display).attributes);
         if (this.isActive()) {
            this.backItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         }
         break;
      case 1:
         this.pageItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         this.footerItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         this.scrollLayer.paintWith(g, ((BaseCanvas)this.display).attributes);
         this.listView.paintWith(g, ((BaseCanvas)this.display).attributes);
         // Each arrow icon shows only where the selection can move: the first when an item above
         // exists, the second when one below exists.
         this.drawOverlayIcons(g, this.selectionModel.selected > 0, this.selectionModel.selected < this.selectionModel.items.size() - 1);
         break;
      case 2:
      case 4:
      case 5:
      case 8:
         this.headerItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         this.moreInfoPanel.paintWith(g, ((BaseCanvas)this.display).attributes);
         // A single page of text shows no page indicator and no paging icons.
         if (this.pageCount > 1) {
            this.pageIndicator.paintWith(g, ((BaseCanvas)this.display).attributes);
            this.drawOverlayIcons(g, this.pageIndex > 0, this.pageIndex < this.pageCount - 1);
         }
         break;
      case 6:
         this.noDetailsLabel.paintWith(g, ((BaseCanvas)this.display).attributes);
         this.headerItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         break;
      case 7:
      case 13:
         this.errorLabel.paintWith(g, ((BaseCanvas)this.display).attributes);
         this.headerItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         break;
      case 10:
         if (this.display.isProgressActive()) {
            this.pictureLoadingLabel.paintWith(g, ((BaseCanvas)this.display).attributes);
            this.backItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         } else {
            this.connectingLabel.paintWith(g, ((BaseCanvas)this.display).attributes);
         }

         this.drawPageDots(g);
         break;
      case 11:
         this.noPictureLabel.paintWith(g, ((BaseCanvas)this.display).attributes);
         this.headerItem.paintWith(g, ((BaseCanvas)this.display).attributes);
         break;
      case 12:
         int y = ScreenCanvas.contentTop + ScreenCanvas.contentHeight / 2;
         // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centres the picture in the
         // content area.
         g.drawImage(this.artistPicture, ((Displayable)this.display).getWidth() / 2, y, 3);
         this.headerItem.paintWith(g, ((BaseCanvas)this.display).attributes);
      }

   }

   public final boolean onKeyPressed(int keyCode, int gameAction) {
      // Soft right and Back act as command 16641 in every state, the loading states included.
      if (keyCode == ((BaseCanvas)this.display).softRightKey || keyCode == ((BaseCanvas)this.display).backKey) {
         this.handleCommand(0, 0, (short)16641);
         return true;
      } else if (this.selection != 0 && this.selection != 10) {
         // Digit keys 0-9 and * go to the base class before any handling for the current state.
         if (keyCode >= 48 && keyCode <= 57 || keyCode == 42) {
            return super.onKeyPressed(keyCode, gameAction);
         }

         short command;
         switch(this.selection) {
         case 1:
            // In the list, soft left counts as FIRE. UP and DOWN move the selection, and FIRE also
            // runs the selected item's command.
            if (keyCode == ((BaseCanvas)this.display).softLeftKey) {
               gameAction = 8;
            }

            // Other keys leave the switch, pass the paging checks with no effect and reach the
            // base class.
            if (gameAction != 8 && gameAction != 6 && gameAction != 1) {
               break;
            }

            if (this.selectionModel.move(gameAction)) {
               this.display.requestRepaint();
            }

            if (gameAction == 8) {
               command = this.selectionModel.getSelectedId();
               this.handleCommand(0, 0, command);
            }

            return true;
         case 2:
         case 4:
         case 5:
         case 8:
            break;
         default:
            if (keyCode == ((BaseCanvas)this.display).softLeftKey) {
               command = 16642;
               this.handleCommand(0, 0, command);
               return true;
            } else {
               return super.onKeyPressed(keyCode, gameAction);
            }
         }

         // On info pages, UP and DOWN page within 0..pageCount-1; at either end the key falls
         // through to the soft-left check and then the base class.
         if (gameAction == 1) {
            if (this.pageIndex > 0) {
               --this.pageIndex;
               this.showPage(this.pageIndex, this.pageCount);
               this.display.requestRepaint();
               return true;
            }
         } else if (gameAction == 6 && this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
            this.showPage(this.pageIndex, this.pageCount);
            this.display.requestRepaint();
            return true;
         }

         if (keyCode == ((BaseCanvas)this.display).softLeftKey) {
            command = 16642;
            this.handleCommand(0, 0, command);
            return true;
         } else {
            return super.onKeyPressed(keyCode, gameAction);
         }
      } else {
         return true;
      }
   }

   /**
    * Command 16641 backs out one level and 16642 confirms. In the list, 16642 becomes the selected
    * item's id and is handled by the id ranges below.
    */
   public final boolean handleCommand(int keyCode, int action, short command) {
      switch(command) {
      case 16641:
         switch(this.selection) {
         case 0:
            if (this.isActive()) {
               // The info task is cancelled only while the progress indicator runs; otherwise Back
               // does nothing here.
               this.cancelThread(this.infoTask);
            }
            break;
         case 1:
            ((BaseCanvas)this.display).flashAttribute((short)16641);
            app.goBack();
            break;
         case 2:
         case 4:
         case 5:
         case 8:
         case 11:
         case 12:
         case 13:
            this.onStatus(1);
            break;
         case 10:
            if (this.display.isProgressActive()) {
               this.cancelThread(this.pictureTask);
            }
            break;
         default:
            break;
         }

         return true;
      case 16642:
         if (this.selection != 1) {
            ((BaseCanvas)this.display).flashAttribute((short)16642);
            switch(this.selection) {
            case 2:
            case 4:
            case 5:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
               this.onStatus(1);
               break;
            case 6:
            case 7:
               app.goBack();
               break;
            default:
               break;
            }

            return true;
         }

         // There is no break, so the list's confirm leaves the switch and goes through the id
         // ranges below.
         command = this.selectionModel.getSelectedId();
      }

      // Ids 16-35 show artist info keyed by Short(id), 48-67 show the picture of artist id - 48,
      // and 80-82 open track, genre and pending info. Other ids in 16-82 only update the
      // selection.
      if (command >= 16 && command <= 82) {
         this.selectionModel.selectById(command);
         ((BaseCanvas)this.display).flashAttribute((short)16642);
         if (command >= 16 && command < 36) {
            this.showMoreInfo((String)this.artistInfoByCommand.get(new Short(command)));
            this.onStatus(2);
         } else if (command >= 48 && command < 68) {
            this.selectedIndex = command - 48;
            Artist note = (Artist)this.currentTrack.artists.elementAt(this.selectedIndex);
            // A cached Image is shown at once (state 12) and a cached Boolean goes to the
            // no-picture state 11; anything else starts a download in state 10.
            Object obj = this.picturesByUrl.get(note.art);
            if (obj != null) {
               if (obj instanceof Image) {
                  this.artistPicture = (Image)obj;
                  this.onStatus(12);
                  return true;
               }

               if (obj instanceof Boolean) {
                  this.onStatus(11);
                  return true;
               }
            }

            this.onStatus(10);
         } else {
            switch(command) {
            case 80:
               this.onStatus(4);
               break;
            case 81:
               this.onStatus(5);
               break;
            case 82:
               this.onStatus(8);
            }
         }

         return true;
      } else {
         return super.handleCommand(keyCode, action, command);
      }
   }

   public final void loadTrack() {
      // pendingInfo is reset to empty, so state 8 starts from empty text for the new track.
      this.currentTrack = pendingTrack;
      this.pendingInfo = "";
      this.artistInfoByCommand = new Hashtable(this.currentTrack.artists.size());
      // The height returned by prepareItems becomes the list's y position.
      int listHeight = this.prepareItems(this.currentTrack, this.scrollState, this.scrollLayer, true);
      this.selectionModel.owner.setY(listHeight);
      this.onStatus(0);
   }

   private void showMoreInfo(String text) {
      ((BaseCanvas)this.display).putAttribute("{moreinfo}", text);
      this.moreInfoPanel.relayout(((BaseCanvas)this.display).attributes);
      // Pages are counted after the relayout so they match the new text, and the view restarts on
      // page 0.
      this.pageCount = this.countPages(this.moreInfoPanel);
      this.pageIndex = 0;
      this.showPage(this.pageIndex, this.pageCount);
   }

   protected final boolean isActive() {
      boolean active;
      if (active = super.isActive()) {
         // In state 0 the screen counts as active only while the progress indicator runs; this
         // controls both painting the Back item and cancelling the info task.
         if (this.selection == 0 && !this.display.isProgressActive()) {
            active = false;
         }
      }

      return active;
   }
}
