/*
 * Runs a phone application that offers two remote images in a menu and shows the chosen one on a
 * ScrollCanvas. Choosing an entry sets image_url, shows a progress form and starts a thread
 * running run(). run() builds the canvas only when the URL differs from oldImage, so an image
 * already on the canvas is shown again without reloading. It then shows the canvas or an error
 * alert. Cancel clears the thread field, and each running loader compares it with itself, so a
 * cancelled load does nothing further.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class ViewPngThread
  extends MIDlet
  implements CommandListener, Runnable
{ 
  private Display    display;       // the handle to the display
  private TextBox    tbMain;    // The text box
  private Alert      alStatus;
  private Form      fmViewPng;
  private Command    cmExit;
  private Command    cmView;
  private Command    cmBack;
  private Command    cmCancel;
  private Command   cmZoomIn;
  private Command   cmZoomOut;
  /**
   * Tracks which zoom command the canvas carries; false means Zoom(+), the one run() adds first.
   */
  private boolean zoomOutShown = false;
  private ScrollCanvas scrollCanvas;
  private static final int ALERT_DISPLAY_TIME = 1000;
  Image im=null;
  private List list=new List("Menu:",List.IMPLICIT);
  private Gauge progressGauge;
  private Form progressForm;  

  String image_url;
  private Thread thread;
  /**
   * Path of the image on the current canvas; ScrollCanvas reads it as its load path.
   */
  public String oldImage="";

  //--------------------------------------------
  public ViewPngThread()
  {
    display = Display.getDisplay(this);

    cmExit   = new Command("Exit",  Command.EXIT, 1);
    cmView = new Command("View", Command.SCREEN, 2);
    
    cmBack = new Command("Back",Command.BACK, 1);
    cmCancel = new Command("Cancel",Command.CANCEL, 1);
    cmZoomIn = new Command("Zoom(+)",Command.SCREEN, 1);
    cmZoomOut = new Command("Zoom(-)", Command.SCREEN, 1);

    list.append("1.Anh may ve tinh - asia",null);
    list.append("2.Anh may toan cau",null);
    list.addCommand(cmExit);
    list.setCommandListener(this);
  }
  
  //--------------------------------------------
  public void startApp(){ 
   display.setCurrent(list);
  } 
  //--------------------------------------------
  public void pauseApp(){} 
  //--------------------------------------------
  public void destroyApp(boolean unconditional){}
  //--------------------------------------------
  public void commandAction(Command c, Displayable d)
  {
   if(c == cmExit){
    destroyApp(false);
    notifyDestroyed(); 
   } else if (c == cmView) {
   } else if (c == List.SELECT_COMMAND) {
    String selected = list.getString(list.getSelectedIndex());    
    // Entries are matched by their text prefix, so changing the list labels here needs the same
    // change in these tests.
    if(selected.startsWith("1.Anh may ve tinh")){
     display.setCurrent(genProgress(selected));
     image_url = "http://agora.ex.nii.ac.jp/digital-typhoon/region/SEasia/1/images/640x480/latest.jpg";
     thread = new Thread(this);
     thread.start();
    } else if(selected.startsWith("2.Anh may toan cau")){
     display.setCurrent(genProgress(selected));
     image_url = "http://agora.ex.nii.ac.jp/digital-typhoon/latest/globe/512x512/vis.jpg";
     thread = new Thread(this);
     thread.start();
    }
   } else if (c == cmBack) { 
    display.setCurrent(list);
   } else if (c == cmCancel) {
    // A loader still running sees it no longer owns thread and returns without touching the
    // display.
    thread=null;
    // Clearing this makes the next selection load again rather than reuse a canvas.
    oldImage="";
    showAlert("Loading images cancelled.", false, list);
   } else if (c == cmZoomIn || c == cmZoomOut) {
    // Both commands call the same method; the direction comes from the sign of the canvas's Zxy,
    // which the select key flips together with the command label.
    scrollCanvas.zoom();
   }
  }  
  //--------------------------------------------
  public void showImage(boolean found)
  {
    if (!found) {
      showAlert("Download Failure !", true, list);
    } else {
     display.setCurrent( scrollCanvas );
    }
  }
  
  //--------------------------------------------  
  public void showAlert(String text, boolean isErr, Displayable next)
  {
    alStatus = new Alert("Status", text, null, AlertType.INFO);

    if (isErr) {
      // don't auto-dismiss since this means the request failed
      alStatus.setTimeout(Alert.FOREVER);
    } else {
      alStatus.setTimeout(ALERT_DISPLAY_TIME);
    }

    // The alert is shown first, and the given screen follows once it is dismissed.
    display.setCurrent(alStatus, next);
  } 

  //--------------------------------------------
  private Screen genProgress(String title){
    // A single form is reused across loads, so only the title and gauge are reset later.
    if (progressForm == null) {
      progressForm = new Form(title);
      progressForm.addCommand(cmCancel);
      progressForm.setCommandListener(this); 
      // Non-interactive gauge with a maximum of 9, starting at 0.
      progressGauge = new Gauge("Loading images...", false, 9, 0);
      progressForm.append(progressGauge);
    } else {
      // reset the progress meter and title
      progressGauge.setValue(0);
      progressForm.setTitle(title);
    }
    return progressForm;
  }

  //--------------------------------------------  
  public void run()
  {
   Thread currentThread = Thread.currentThread();
   try {
    if (!oldImage.equals(image_url)) {
     // Set before building the canvas because its constructor loads whatever path this holds.
     oldImage=image_url;
     ScrollCanvas canvas = new ScrollCanvas(this);
     // Checked after the slow load so a cancelled or replaced request never installs its canvas.
     if (this.thread != currentThread) return;
     scrollCanvas = canvas;
     // A new canvas carries Zoom(+), so the flag is reset to match it.
     zoomOutShown = false;
     scrollCanvas.addCommand(cmBack);
     scrollCanvas.addCommand(cmZoomIn);
     scrollCanvas.setCommandListener(this);
    }
   } catch (Exception e) {  
    System.err.println("Msg: " + e.toString());
   }   
   if (this.thread != currentThread) return;
   if (scrollCanvas == null || scrollCanvas.bigImage == null) {//Loi khong lay duoc anh
    // Cleared so that choosing the same entry again retries the download.
    oldImage="";
    showImage(false);
   } else {
    showImage(true);
   }
  }
  //--------------------------------------------  
  public void switchZoomCommand()
  {
   // Swaps the two commands so the canvas always carries just one zoom label, the one matching the
   // current direction.
   zoomOutShown=!zoomOutShown;
   if(zoomOutShown){
    scrollCanvas.removeCommand(cmZoomIn);
    scrollCanvas.addCommand(cmZoomOut);
   }else{
    scrollCanvas.removeCommand(cmZoomOut);
    scrollCanvas.addCommand(cmZoomIn);
   }
  }
}
