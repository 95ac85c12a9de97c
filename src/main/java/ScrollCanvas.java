/*
 * Shows a remote or bundled image on a canvas that the user can pan with the arrow or number keys
 * and resize in steps. The constructor loads the image named by the owning MIDlet's oldImage field
 * and shrinks wide images to the screen height. That scaled copy is kept as baseImage, and every
 * zoom rescales it afresh. keyReleased moves the draw offsets within bounds, or on the select key
 * flips the zoom direction and asks the MIDlet to swap its zoom command. paint then draws bigImage
 * at those offsets.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//==============================================
//               Scroll Canvas class
//==============================================
public class ScrollCanvas extends Canvas {
  private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
  public Image  bigImage;
  private Image baseImage;
  /**
   * Current target size of bigImage; zoom() grows or shrinks these and rescales baseImage to them.
   */
  private int new_X, new_Y;
  /**
   * Draw offsets of the image's top-left corner; they are zero or negative so the image slides
   * under the screen.
   */
  private int imgX=0;
  private int imgY=0;
  /**
   * Zoom step in pixels of width; its sign gives the direction and is flipped by the select key.
   */
  private int Zxy=40;
  private ViewPngThread midlet;

  //----------------------------------------------
  public ScrollCanvas(ViewPngThread midlet){
   this.midlet=midlet;
   try{
    // The path comes from the MIDlet, so oldImage must be set before this canvas is built; any
    // failure leaves bigImage null, which ViewPngThread.run treats as a download failure.
    this.bigImage = createImage(midlet.oldImage);
    this.new_X=bigImage.getWidth();
    this.new_Y=bigImage.getHeight();
    if(bigImage.getWidth() > this.getWidth()){
     new_Y=this.getHeight(); 
     // Keeps the aspect ratio at screen height, e.g. 640x480 on a 240x320 canvas gives 320*640/480
     // = 426, so 426x320.
     new_X=new_Y*bigImage.getWidth()/bigImage.getHeight();
     bigImage=zoomImage(bigImage,new_X,new_Y);
    }
    // Zooming always starts from this copy, so repeated rescaling does not pile up loss.
    baseImage=bigImage;
   }catch(Exception e){
    // Image is unavailable
   }
  }
  //----------------------------------------------
   public void paint( Graphics g ) {
   g.setColor(0);
   g.fillRect(0,0,getWidth(),getHeight());
   g.drawImage(bigImage, imgX, imgY,TOP_LEFT);
  }
  //----------------------------------------------
  /**
   * Move the image when the user clicks up, down, left, or right arrows.
   */
  public void keyReleased(int key) {
   int gameAction = getGameAction(key);
   int imgWidth=bigImage.getWidth();
   int imgHeight=bigImage.getHeight();
   int v_Width=getWidth();
   int v_Height=getHeight();
   
   int step=20;
   if (gameAction == Canvas.UP || key == Canvas.KEY_NUM2) {
     // Allows the move only while the top edge stays at or above the screen top, e.g. imgY -20
     // becomes 0, but at -10 the step is refused.
     if (imgY + step <= 0)
      imgY +=step;
   } else if (gameAction == Canvas.LEFT || key == Canvas.KEY_NUM4) {
     if (imgX + step <=0)
      imgX +=step;
   } else if (gameAction == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
     // The lowest allowed offset is screen width minus image width, e.g. 240 - 400 = -160, so at
     // -140 the image moves to -160 and no further.
     if (imgX - step >= v_Width - imgWidth)
      imgX -=step;
   } else if (gameAction == Canvas.DOWN || key == Canvas.KEY_NUM8) {
     if (imgY - step >= v_Height - imgHeight)
      imgY -=step;
   } else if (key == -5) {
     //Switch between Zoom in and Zoom out (select key)
     Zxy=-Zxy;
     // Only relabels the MIDlet's command; the image is resized when that command calls zoom().
     zoomModeChanged();
   }

   //repaint the screen
   repaint();
   // Forces the pending paint to finish before the key handler returns.
   serviceRepaints();
  }
  //----------------------------------------------
  /**
   * Creates the image.
   * If the path starts with '/' then the image is taken from the resources.
   * Else if the path starts with "http:" then the image is requested from
   * an internet host.
   *
   * @param path path to the image resource, may not be <code>null</code>
   * @return the loaded image
   *
   * @throws IOException if the image could not be created
   */
  private Image createImage(String path) throws IOException {
    if (path.startsWith("/")) {
      // load from resources
      return Image.createImage(path);
    } else if (path.startsWith("http:")) {
      // request remote image from server
      HttpConnection c = null;
      DataInputStream inStream = null;

      try {
        c = (HttpConnection)Connector.open(path);

        // check the response
        int responseCode = c.getResponseCode();
        if (responseCode != HttpConnection.HTTP_OK) {
          throw new IOException("HTTP Response Code = "
                                + responseCode);
        }

        // look up content-length
        int dataLength = (int)c.getLength();
        String contentType = c.getType();

        // check content type
        if (!contentType.equals("image/png")
          && !contentType.equals("image/jpeg")) {
          throw new IOException("Expecting image, received "
                                + contentType);
        }

        // length must be specified for this situation
        if (dataLength <= 0) {
          throw new IOException("Content length is missing");
        }

        // read in image
        inStream = c.openDataInputStream();
        byte[] imgData = new byte[dataLength];
        // Blocks until exactly dataLength bytes have arrived, or throws if the stream ends sooner.
        inStream.readFully(imgData);
        return Image.createImage(imgData, 0, imgData.length);
      } finally {
        // cleanup
        if (inStream != null) inStream.close();
        if (c != null) c.close();
      }
    } else {
      throw new IOException("Unsupported media");
    }
  }
  //----------------------------------------------
  public Image zoomIn(Image image){
   int rgb[]=null;
   int iWidth=0, iHeight=0;
   try{
    iWidth=image.getWidth();
    iHeight=image.getHeight();
    int[] in_RGB=new int[iWidth*iHeight];
    rgb = new int[iWidth*iHeight];
    image.getRGB(in_RGB, 0, iWidth, 0, 0, iWidth, iHeight);
    
    int count=0;
    int[][] s = new int[iHeight][iWidth];
    for( int y = 0; y < iHeight; y++){
     for( int x = 0; x < iWidth; x++){
      s[y][x]=in_RGB[count++];
     }
    }
    
    int truong=0;
    // Writes the pixels column by column, so the result is the image transposed, with width and
    // height swapped at creation.
    for(int y=0; y < iWidth; y++){
     for(int x=0; x< iHeight; x++){
      rgb[truong]=s[x][y];
      truong++;
     }
    }
   } catch (Exception e) { }
    return Image.createRGBImage(rgb,iHeight,iWidth,true);
  }
  //----------------------------------------------
  public Image zoomOut(Image image){
   int rgb[]=null;
   int iWidth=0, iHeight=0;
   try{
    iWidth=image.getWidth();
    iHeight=image.getHeight();
    int[] in_RGB=new int[iWidth*iHeight];
    rgb = new int[(iWidth<<1)*(iHeight<<1)];
    image.getRGB(in_RGB, 0, iWidth, 0, 0, iWidth, iHeight);
    
    int count=0;
    // Each source pixel fills a 2x2 block, so the output is twice as wide and twice as high.
    for( int y = 0; y < iHeight<<1; y+=2){
     for( int x = 0; x < iWidth<<1; x+=2){
      rgb[y*(iWidth<<1)+x]=in_RGB[count];
      rgb[(y+1)*(iWidth<<1)+x]=in_RGB[count];
      rgb[y*(iWidth<<1)+x+1]=in_RGB[count];
      rgb[(y+1)*(iWidth<<1)+x+1]=in_RGB[count];
      count++;
     }
    }
   } catch (Exception e) { }
    return Image.createRGBImage(rgb,iWidth<<1 , iHeight<<1, true);
  }
  //----------------------------------------------
  private int[] reScaleArray(int[] ary, int oW, int oH, int nW, int nH){
    int[] dst = new int[nW*nH];
    for(int y=0; y < nH; y++){
      // Nearest-neighbour sampling with integer division, e.g. scaling 640 to 426 wide maps x=425
      // to 425*640/426 = 638.
      int y2 = (y*oH/nH);
      for(int x=0; x< nW; x++){
        int x2 = (x*oW/nW);
        dst[(y*nW+x)] = ary[(y2*oW+x2)];
      }
    }
    return dst;
  } 
  //----------------------------------------------
  private Image zoomImage(Image img, int w, int h){ 
   int[] raw_input_img = new int[ img.getWidth()*img.getHeight() ];
   img.getRGB(raw_input_img,0,img.getWidth(),0,0,img.getWidth(),img.getHeight());
   
   int[] raw_output_img = reScaleArray(raw_input_img,img.getWidth(),img.getHeight(),w,h);
   
   return Image.createRGBImage(raw_output_img, w, h, true);
  }
  //----------------------------------------------
  public void zoom(){
   int imgWidth=bigImage.getWidth();
   int imgHeight=bigImage.getHeight();
   // The height step follows the current aspect ratio, e.g. 426x320 with Zxy 40 adds 40*320/426 =
   // 30, giving 466x350; a step that would make either side zero or less is ignored.
   if (new_X+Zxy <= 0 || new_Y+Zxy*imgHeight/imgWidth <= 0) return;
   new_X +=Zxy;
   new_Y +=Zxy*imgHeight/imgWidth;
   
   //Zoom in or Zoom out the image
   bigImage=zoomImage(baseImage,new_X,new_Y);

   //repaint the screen
   repaint();
   serviceRepaints();
  }
  //----------------------------------------------
   public void zoomModeChanged(){
    midlet.switchZoomCommand();
  }
}
//==============================================
//                 END
//==============================================
